package com.lorvavo.flashcards.tools.listen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.DeckReviewController;
import com.lorvavo.flashcards.pojos.ListenSettings;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.tools.cardview.SideWebChromeClient;
import com.lorvavo.flashcards.tools.cardview.SideWebView;
import com.lorvavo.flashcards.tools.cardview.SideWebViewClient;
import com.lorvavo.flashcards.tools.explore.CardController;
import com.lorvavo.flashcards.tts.TTSController;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Plays a deck's cards aloud in a loop: speak the front, wait the side pause, flip and speak the
 * back, wait the card pause, move to the next card and start over, wrapping after the last card.
 */
public class ListenFragment extends Fragment {
    private static final String LOG_TAG = ListenFragment.class.getName();

    long id;
	Deck deck;
    Bundle bundle;
	FlashcardsHelper flashcardsHelper;
    View mainView;
    Context context;
    private App app;
	
	private int widthPixels, heightPixels;
    private int cardWidth, cardHeight;
    private boolean isFirstCard = true;

    ListenSettings listenSettings;
    private ArrayList<CardController> items = new ArrayList<CardController>();
    private ViewFlipper viewFlipper;
    private TextView tv_1st_side_play;
    private TextView tv_2nd_side_play;
    private TextView tv_index;
    private TextView tv_star;
    private TextView tv_play;
    private TextToSpeech ttsFront;
    private TextToSpeech ttsBack;
    private TTSController ttsController;
    private CardMediaPlayer mediaPlayer = new CardMediaPlayer();
    private SideWebView cwv_front;
    private SideWebView cwv_back;
    private boolean isPlaying = false;
    private int currentCard = 0;


    /**
     * Creates a new ListenFragment for the given Deck.
     *
     * @param id	The id of the Deck we are practicing.
     * @return 		The Fragment to put inside a FragmentActivity.
     */
    public static ListenFragment newInstance(long id) {
    	ListenFragment fragment = new ListenFragment();
    	fragment.id = id;
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so id, items, currentCard and isPlaying are
        // kept while onCreateView runs again on a new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        bundle = savedInstanceState;
        context = getActivity();
        app = (App) getActivity().getApplication();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mainView = inflater.inflate(R.layout.listen, container, false);
    	flashcardsHelper = FlashcardsHelper.getInstance(getActivity().getApplicationContext());
    	
    	// The id is restored from the bundle only when the field does not already hold a
    	// deck id; a recreated fragment starts with 0.
    	if (savedInstanceState != null && id <= 0) { // if rotating
        	id = savedInstanceState.getLong("deck_id", -1);
            isPlaying = savedInstanceState.getBoolean("isPlaying", false);
    	}
    	deck = flashcardsHelper.getCurrentDeck(id);
        if (deck == null) getActivity().onBackPressed();

	    viewFlipper = (ViewFlipper) mainView.findViewById(R.id.viewFlipper);
    	// Must wait until UI displayed before it can determine width/height.
    	ViewTreeObserver vto = mainView.getViewTreeObserver();
        // Records the measured size on every layout pass; init() polls these fields until both are
        // non-zero.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
				widthPixels = mainView.getWidth();
		    	heightPixels = mainView.getHeight();
            }
        });

        return mainView;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Zeroing the size makes init() wait for the next view to be measured instead of using the
    	// old size.
    	widthPixels = 0;
    	heightPixels = 0;
    	stopListen();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Restarts speech on the side now shown so playback continues after the configuration
    	// change.
    	if (isPlaying) startListen();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	isFirstCard = true;
        listenSettings = deck.getListenSettings();
        // Seconds are converted to milliseconds and truncated, e.g. 1.5 becomes 1500 and 0.0004
        // becomes 0.
        listenFlip = (int) (listenSettings.getSide_pause() * 1000.0);
        listenInterval = (int) (listenSettings.getCard_pause() * 1000.0);
    	// While playing, the loop is already running with the existing views, so setup is skipped.
    	if (!isPlaying) init();
    }

    /**
     * Flip the CardView.
     */
    public void flipCard(){
        // The first flip after resume redraws the current card before showing the other side.
        if (isFirstCard) {drawCard(items.get(currentCard), deck, cwv_front, cwv_back); isFirstCard = false;}
        // The flipper has two children: 0 is the front (side 1) and 1 is the back (side 2).
        if (viewFlipper.getDisplayedChild() == 0) {
        	viewFlipper.showNext();
        } else {viewFlipper.showPrevious();}
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// Saves the current card so the next visit to this deck resumes at it.
		setSharedPreferences();
	}
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items already in the menu from appearing twice.
		menu.clear();
		inflater.inflate(R.menu.listen_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onOptionsItemSelected(" + item.getItemId() + ", " + item.getTitle() + ")");
    	
    	switch (item.getItemId()) {
    	case R.id.action_listen_settings:
    		stopListen();
            // listen settings page
    		ListenSettingsFragment listenSettingsFragment = ListenSettingsFragment.newInstance(id);
            ((FlashcardsActivity) getActivity()).addFragmentToStack(listenSettingsFragment);
    		break;
    	// Playback is stopped before leaving so speech does not continue after the screen closes.
    	case android.R.id.home:
    		stopListen();
    		getActivity().onBackPressed();
			return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

    /**
     * A Handler created here posts to the looper of the thread that constructs the fragment.
     */
    private final Handler listenHandler = new Handler();

    public void stopListen() {
        isPlaying = false;
        tv_play.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_media_play, 0, 0);
        stopSpeak();
        // Drops any queued poll so the loop cannot advance after stopping.
        listenHandler.removeCallbacks(listenerRunnable);
    }

    private void tryListen(){
        listenHandler.postDelayed(listenerRunnable, LISTEN_DELAY);
    }

    private static final int LISTEN_DELAY = 100;
    private int listenFlip;
    private int listenInterval;
	private long silentTime = 0;

    private void init() {
    	// retry until the layout has been measured
    	if (widthPixels == 0 || heightPixels == 0) {
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				init();
    			}
    		}, 8);
    		return;
    	}
        TextView tv_1st_side_lang = (TextView)mainView.findViewById(R.id.tv_1st_side_lang);
        tv_1st_side_play = (TextView)mainView.findViewById(R.id.tv_1st_side_play);
        TextView tv_2nd_side_lang = (TextView)mainView.findViewById(R.id.tv_2nd_side_lang);
        tv_2nd_side_play = (TextView)mainView.findViewById(R.id.tv_2nd_side_play);
        tv_index = (TextView)mainView.findViewById(R.id.tv_index);
        tv_star = (TextView)mainView.findViewById(R.id.tv_star);
        TextView tv_prev = (TextView)mainView.findViewById(R.id.tv_prev);
        TextView tv_next = (TextView)mainView.findViewById(R.id.tv_next);

        tv_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bookmark toggles between 0 and 1 and is saved immediately.
                Card card = items.get(currentCard).getCard();
                if (card.getBookmark() == 0) {
                    card.setBookmark(1);
                } else {
                    card.setBookmark(0);
                }
                card.saveToDatabase(context,deck.isInClass(),true);

                drawBookmark(card);
            }
        });

        // locale of first side of card
        Locale locale_1stSide = deck.getFrontLocale();

        // check if locale of first side of card is displayable
        if (locale_1stSide == null) {
            tv_1st_side_lang.setText(R.string.NA);
            tv_1st_side_play.setEnabled(false);
        } else {
            tv_1st_side_lang.setText(locale_1stSide.getDisplayLanguage());
        }

        // get 2nd side stuff
        // check if locale of second side of card is displayable
        Locale locale_2ndSide = deck.getBackLocale();
        if (locale_2ndSide == null) {
            tv_2nd_side_lang.setText(R.string.NA);
            tv_2nd_side_play.setEnabled(false);
        } else {
            tv_2nd_side_lang.setText(locale_2ndSide.getDisplayLanguage());
        }

        // set on-click listeners
        tv_1st_side_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the automatic loop so a manual replay is not followed by an automatic
                // advance.
                if (isPlaying) stopListen();
                // If something is sounding, this tap only stops it; a further tap speaks the side.
                if (canStartSpeak()) {
                    startSpeak(1, items.get(currentCard).getCard());
                }
            }
        });

        tv_2nd_side_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying) stopListen();
                if (canStartSpeak()) {
                    startSpeak(2, items.get(currentCard).getCard());
                }
            }
        });

        tv_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSpeak();
                prev();
                if (isPlaying) {
                    // prev() and next() always return the flipper to the front, so side is 1 here.
                    int side = viewFlipper.getDisplayedChild() + 1;
                    startSpeak(side, items.get(currentCard).getCard());
                    tryListen();
                }
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSpeak();
                next();
                if (isPlaying) {
                    int side = viewFlipper.getDisplayedChild() + 1;
                    startSpeak(side, items.get(currentCard).getCard());
                    tryListen();
                }
            }
        });

        tv_play = (TextView)mainView.findViewById(R.id.tv_play);
        tv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying) stopListen();
                else startListen();
            }
        });

        //flipCard button
        Button btn = (Button) mainView.findViewById(R.id.button_flip);
        btn.setOnClickListener(onClickListener);

        initListen();
     }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            flipCard();
        }
    };

    /**
     * Polls every LISTEN_DELAY ms while playing. While anything is still sounding it only
     * reschedules. Once quiet, it waits listenFlip ms after the first side of the saved order or
     * listenInterval ms after its last side, then advances. Example: a side pause of 2.0 s gives
     * 2000 ms, and because checks run every 100 ms the real wait ends on the first poll after
     * 2000 ms.
     */
    private Runnable listenerRunnable = new Runnable() {
        @Override
        public void run() {
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "listenerRunnable() : isPlaying=" + isPlaying);
            if (isPlaying) { // first is sound available else tts.
                if (mediaPlayer.isPlaying() || (ttsBack != null && ttsBack.isSpeaking()) || (ttsFront != null && ttsFront.isSpeaking())) {
                    // still speaking, check again later.
                    tryListen();
                } else {
                    // first check for set amount of time pause for listening to daydream
                    if (silentTime == 0) silentTime = Calendar.getInstance().getTimeInMillis();
                    int side = viewFlipper.getDisplayedChild() + 1;
                    // The first side of the order is followed by the other side when the order
                    // has both; after the last side the next card starts at the first side.
                    if (side == firstSide() && bothSides()) {
                        long current = Calendar.getInstance().getTimeInMillis();
                        if (current - silentTime > listenFlip) {
                            flipCard();
                            startSpeak(3 - side, items.get(currentCard).getCard());
                            silentTime = 0;
                        }
                    } else {
                        long current = Calendar.getInstance().getTimeInMillis();
                        if (current - silentTime > listenInterval) {
                            next();
                            if (firstSide() == 2) flipCard();
                            startSpeak(firstSide(), items.get(currentCard).getCard());
                            silentTime = 0;
                        }
                    }
                    tryListen();
                }
            } else {
                // The loop has been stopped, so silence anything still playing and do not
                // reschedule.
                stopSpeak();
            }
        }
    };

    /** The side the saved order speaks first: 1, or 2 for the orders 2-1 and 2 only. */
    private int firstSide() {
        int order = listenSettings.getSide();
        return order == ListenSettingsFragment.SIDE_2ND || order == ListenSettingsFragment.SIDE_2ND_ONLY ? 2 : 1;
    }

    private boolean bothSides() {
        int order = listenSettings.getSide();
        return order == ListenSettingsFragment.SIDE_1ST || order == ListenSettingsFragment.SIDE_2ND;
    }

    public void startListen() {
        stopSpeak();
        isPlaying = true;
        if (viewFlipper.getDisplayedChild() + 1 != firstSide()) flipCard();
        tv_play.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_media_pause, 0, 0);
        startSpeak(viewFlipper.getDisplayedChild() + 1, items.get(currentCard).getCard());
        tryListen();
    }

    private void initListen() {
        // Any setup exception is logged here and leaves the screen without playback. This includes
        // a deck with no cards, where items.get(currentCard) throws.
        try {
        	initDataArray();
        	initViewFlipper();
        	drawCard(items.get(currentCard), deck, cwv_front, cwv_back);
        	initTTS();
            if (isPlaying) startListen();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Computes the card size from the view size and looks up the card side views.
     */
    private void initViewFlipper() {
        // The card takes 54% of the view height, e.g. 1000 px gives 540 px. The width is the view
        // width minus one padding dimension.
        cardHeight = (int) (heightPixels*5.4/10);
        cardWidth = widthPixels - context.getResources().getDimensionPixelSize(R.dimen.preferenceVerticalPadding);

        cwv_front = (SideWebView) mainView.findViewById(R.id.cwv_front);
        cwv_back = (SideWebView) mainView.findViewById(R.id.cwv_back);
    }

    /**
     * Sets the data, bookmark then displays the cardView.
     *
     * @param controller 	The controller that holds the card.
     * @param deck			The Deck the card belongs to.
     * @param cwv_front		The CardView Window.
     * @param cwv_back		The CardView Window.
     */
    private void drawCard(CardController controller, Deck deck, SideWebView cwv_front, SideWebView cwv_back) {
        int width, height;
        Card card = controller.getCard();

        // draw front side (side 1) in webview.
        width = (int) (cardWidth * .94);
        height = (int) (cardHeight * .96);
        String content = card.getQuestion();
        String imagePath = card.getFrontImagePath(deck);
        String language = deck.getFrontLanguage();
        loadCardSide(card, cwv_front, language, content, imagePath, width, height, 2);

        // draw back side (side 2) in webview.
        width = (int) (cardWidth * .94);
        height = (int) (cardHeight * .96);
        content = card.getAnswer();
        imagePath = card.getBackImagePath(deck);
        language = deck.getBackLanguage();
        loadCardSide(card, cwv_back, language, content, imagePath, width, height, 2);

        drawBookmark(card);

        // With no shared id, the index shows the 1-based position in the list.
        if (card.getShared_id() == 0) {
            tv_index.setText(String.format("%s", currentCard + 1));
        } else {
            tv_index.setText(String.format("%s", card.getShared_id()));
        }
    }

    private void drawBookmark(Card card) {

        // draw bookmark
        if (card.getBookmark() == 0L) {
            tv_star.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fc_star_0, 0, 0, 0);
        } else { // if book marked
            tv_star.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fc_star_1, 0, 0, 0);
        }
    }

    /**
     * index of current card becomes next card in array , looping back to zero if past end.
     *  sets up the data, bookmark, then display the cardView.
     */
    private void next() {
        int get_index;

        get_index = currentCard + 1;
        // Wraps to the first card, e.g. with 5 items, card 4 is followed by card 0.
        if (get_index == items.size()) {
            currentCard = 0;
        } else {
            currentCard++;
        }

        // next() returns to the front before drawing; prev() draws first and then returns to the
        // front.
        if (viewFlipper.getDisplayedChild() == 1) viewFlipper.showPrevious();

        drawCard(items.get(currentCard), deck, cwv_front, cwv_back);
    }

    /**
     *  index of current card becomes previous card in array , looping back to end if past start of array.
     *  sets up the data, bookmark, then display the cardView.
     */
    private void prev() {
        int get_index;
        
        get_index = currentCard - 1;
        // Wraps from the first card to the last one.
        if (get_index < 0)
            currentCard = items.size() - 1;
        else
            currentCard--;
        
        cwv_front.clearView();
        cwv_back.clearView();
    	
        drawCard(items.get(currentCard), deck, cwv_front, cwv_back);

        if (viewFlipper.getDisplayedChild() == 1) viewFlipper.showPrevious();
    }

    /**
     * Creates data array list for study cards from Deck, shuffled if the listen settings ask for it.
     */
    private void initDataArray() {

        deck.setCards(null); // Just make sure it is null
        Card[] study_cards = deck.getCards();

        // if random sequence add cards then shuffle cards
        if (ListenSettingsFragment.SEQUENCE_SHUFFLE == listenSettings.getSequence()) {
            ArrayList<Card> mArrayList = new ArrayList<Card>();
            Collections.addAll(mArrayList, study_cards);
            study_cards = DeckReviewController.shuffleCards(mArrayList, null).toArray(study_cards);
        }

        items.clear();
        for (int i=0; i<study_cards.length; i++) {
        	CardController controller = new CardController(study_cards[i], deck);
        	// The array index matches the controller's position in items.
        	controller.setArrayIndex(i);
            items.add(i, controller);
        }
        // This must run after items is filled, because the saved card is looked up in items.
        getSharedPreferences(); // retrieve current position in stack.
    }
    
    /**
     * Loads the card up to displayed in the CardView.
     *
     * @param card			The card being displayed.
     * @param cwv			The CardView Window
     * @param language		The language of the card text.
     * @param content		The card text to display.
     * @param imagePath		The path of the image.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadCardSide(Card card, SideWebView cwv, String language, String content, String imagePath, int width, int height, int mode) {
        cwv.setScrollbarFadingEnabled(true); // set to blend into UI
        cwv.setInitialScale(100); // force to full 100% if page is larger than display
        cwv.setVerticalScrollBarEnabled(false);
        cwv.setHorizontalScrollBarEnabled(false);
        cwv.setScrollContainer(false);
        cwv.setOnClickListener(null);
        cwv.setOnTouchListener(null);
        WebSettings cws = cwv.getSettings();
        cws.setJavaScriptEnabled(true);
        cws.setDomStorageEnabled(true);
        cws.setUseWideViewPort(true);
        cws.setLoadWithOverviewMode(true);

        // Load up the data into an HTML template
        String html = card.getHtml(mode, language, width, height, content, imagePath, false);

        cwv.setWebViewClient(new SideWebViewClient());
        cwv.setWebChromeClient(new SideWebChromeClient());

        final String URL_FILE = "file:///android_asset/flashcards/";
        final String MIME_TYPE = "text/html";
        final String UTF8 = "utf-8";
        // The base URL makes relative references in the HTML resolve against the bundled
        // flashcards assets folder.
        cwv.loadDataWithBaseURL(URL_FILE, html, MIME_TYPE, UTF8, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // Read back in onCreateView when the view is recreated.
       outState.putLong("deck_id", id);
       outState.putBoolean("isPlaying", isPlaying);
    }

    private void initTTS() {
        ttsController = app.getTtsController();
        // run() executes the body on the calling thread, so ttsFront and ttsBack are assigned
        // before initTTS returns and initListen goes on to startListen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ttsFront = ttsController.getTtsFront();
                    Locale locale = deck.getFrontLocale();
                    int ret = ttsFront.setLanguage(locale);
                    if (Installation.IS_DEBUG) Log.d(LOG_TAG, String.format("ttsFront.setLanguage(%s) = %s", locale, ret));
                    ttsController.setProgressListener(ttsFront, tv_1st_side_play, getActivity(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
                    // On failure the engine field can stay null; startSpeak and stopSpeak check
                    // for that before using it.
                    flashcardsHelper.sendToast(getString(R.string.WrongTTS));
                }
            }
        }).run();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ttsBack = ttsController.getTtsBack();
                    Locale locale = deck.getBackLocale();
                    int ret = ttsBack.setLanguage(locale);
                    if (Installation.IS_DEBUG) Log.d(LOG_TAG, String.format("ttsBack.setLanguage(%s) = %s", locale, ret));
                    ttsController.setProgressListener(ttsBack, tv_2nd_side_play, getActivity(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
                    flashcardsHelper.sendToast(getString(R.string.WrongTTS));
                }
            }
        }).run();
    }

    /**
     * Reads the word/phrase from the card from the given side.
     *
     * @param side	1 for first side, 2 for second side.
     */
    private void startSpeak(final int side, Card card) {
        // Make sure that onDone() is called so that we can update the UI afterwards
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end of wakeup message ID");
        String isStored;
        // Sides are 1-based here but sound indexes are 0-based: side 1 uses index 0.
        Media sound = card.getSideSound(side-1);
        // A recorded sound for the side takes priority over text-to-speech.
        if (sound != null) {   // put into a friendly format
            isStored = sound.getIsStored();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            final String url = isStored;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The stored value is opened as a file path after dropping its first six
                        // characters.
                        FileInputStream fis = new FileInputStream(url.substring(6));
                        FileDescriptor fileDescriptor = fis.getFD();
                        startMediaPlayer(fileDescriptor, side);
                        // MediaPlayer allows the descriptor to be closed once setDataSource has
                        // returned.
                        fis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
                    }
                }
            }).run();
        } else {
            if (side==1){
                if (ttsFront!=null) {
                    // A side that is already speaking is not restarted; QUEUE_FLUSH drops anything
                    // still queued on that engine.
                    if (!ttsFront.isSpeaking()) {
                        // Markup is stripped so tags are not read aloud.
                        String questionPlain = Html.fromHtml(card.getQuestion()).toString();
                        ttsFront.speak(questionPlain, TextToSpeech.QUEUE_FLUSH, params);
                    }
                }
            } else {
                if (ttsBack!=null) {
                    if (!ttsBack.isSpeaking()) {
                        String answerPlain = Html.fromHtml(card.getAnswer()).toString();
                        ttsBack.speak(answerPlain, TextToSpeech.QUEUE_FLUSH, params);
                    }
                }
            }
        }
    }

    private void startMediaPlayer(FileDescriptor fileDescriptor, int side) throws IOException {
        final TextView indicator;
        if (side == 1) {
            indicator = tv_1st_side_play;
        } else {
            indicator = tv_2nd_side_play;
        }
        // reset changes our MediaPlayer back to the uninitialized state.
        mediaPlayer.reset();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restores the idle sound icon on this side's indicator when playback ends.
                indicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound, 0, 0, 0);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                indicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound, 0, 0, 0);
                // Returning false makes MediaPlayer also call the completion listener.
                return false;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only the player this fragment owns is started.
                if (mp == mediaPlayer) {
                    mediaPlayer.start();
                }
            }
        });
        mediaPlayer.setFragmentActivity(getActivity());
        mediaPlayer.setProgressIndicator(indicator);
        mediaPlayer.setDataSource(fileDescriptor);
        mediaPlayer.prepare();
    }

    /**
     * Stop all text-to-speech (TTS) and MediaPlayer if they are talking/playing.
     */
    public void stopSpeak() {
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        if (ttsFront != null) { // stop text-to-speech (TTS) if they are talking
            if (ttsFront.isSpeaking()) ttsFront.stop();
        }
        if (ttsBack != null) { // stop text-to-speech (TTS) if they are talking
            if (ttsBack.isSpeaking()) ttsBack.stop();
        }
    }

    /**
     * Controls whether we should stop current speaker before proceeding.
     * @return true if nothing is speaking else false.
     */
    private boolean canStartSpeak(){
        // Stops whatever is playing on any channel and reports whether anything was.
        boolean canStart = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            canStart = false;
        }
        if (ttsFront != null) {
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "canStartSpeak() : ttsFront.isSpeaking() = " + ttsFront.isSpeaking());
            if  (ttsFront.isSpeaking()) {
                ttsFront.stop();
                canStart = false;
            }
        }
        if (ttsBack != null) {
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "canStartSpeak() : ttsBack.isSpeaking() = " + ttsBack.isSpeaking());
            if (ttsBack.isSpeaking()) {
                ttsBack.stop();
                canStart = false;
            }
        }
       return canStart;
    }

    /**
     * Retrieves the shared preferences which tells us where we were working.
     * Matching item must already be in items or else it cannot be found.
     */
	protected void getSharedPreferences() {
		SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
    	// Keyed by the deck id as a string and holding the card id; 0 means nothing has been
    	// saved.
    	long card_id = sp.getLong(String.valueOf(deck.getId()), 0); // current card id
        // If there is no saved id, or the card is no longer in the deck, currentCard stays as it
        // is.
        if (card_id > 0) { // if a match found in items array
        	for (int i=0; i<items.size(); i++) {
        		if (items.get(i).getCard().getID() == card_id) {
        			currentCard = i;
        			return;
        		}
        	}
        }
	}
	
	/**
	 *  Sets the shared preferences so that the next time we enter our position in the stack
	 *  will be displayed.
	 */
	protected void setSharedPreferences() {
		if (items.isEmpty()) return;
		SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		CardController controller =  items.get(currentCard);
		Card card = controller.getCard();
    	// One entry per deck, so each deck resumes at its own card.
    	spe.putLong(String.valueOf(deck.getId()), card.getID()); // current card id
		spe.apply();
	}
}
