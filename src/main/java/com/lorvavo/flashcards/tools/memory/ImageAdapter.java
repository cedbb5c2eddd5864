/*
 * Runs a memory pairs game on a grid, building one card view per slot from a shuffled array of
 * card sides and handling taps to open, compare, hide or remove pairs. initMemoryCards deals the
 * board, getView builds and caches the views, and onCardClicked drives play through the
 * openedFirst and openedSecond slots, a click lock and delayed tasks that call back into
 * confirmCards or hideCards. Matched pairs turn invisible and raise the checked count, and once
 * every view is checked a new board is dealt. Opening a card also plays its stored sound or speaks
 * its text through text-to-speech.
 */
package com.lorvavo.flashcards.tools.memory;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.games.SoundsPool;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.tools.cardview.CardView;
import com.lorvavo.flashcards.tools.cardview.SideWebChromeClient;
import com.lorvavo.flashcards.tools.cardview.SideWebView;
import com.lorvavo.flashcards.tools.cardview.SideWebViewClient;
import com.lorvavo.flashcards.tts.TTSController;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class ImageAdapter extends BaseAdapter {
    private final static String LOG_TAG = ImageAdapter.class.getName();
    private static final int LOCK_DELAY = 500;
    private static final int CHECKED_DELAY = 1000;
    /**
     * Length of each half of a flip animation, so a full flip takes about twice this.
     */
    private final int ANIMATE_DURATION = 100;
    private App app;
    /**
     * How long a mismatched pair stays open before the pending hide task flips it back.
     */
    private int delay_ms = 2000;
    private int rows = 4;
    private int columns = 4;
    private boolean different_colors = true;
    /**
     * Chooses which sides make sound when opened: 0 neither, 1 front only, 2 back only, 3 both
     * (see startSpeak).
     */
    private int play_sound = 3;
    private Context mContext;
    private Point cardViewSize = new Point(0, 0);
    /**
     * Grid positions of the open cards, or -1 when that slot is empty; both go back to -1 after a
     * pair is confirmed or hidden.
     */
    private int openedFirst = -1;
    private int openedSecond = -1;
    private boolean lockClick = false;
    /**
     * Time when the second card of a pair was opened; clicks are ignored until LOCK_DELAY, or
     * CHECKED_DELAY after a match, has passed.
     */
    private long lockClickTime;
    private boolean checkedCard = false;
    private MemoryCard[] memoryCards = new MemoryCard[0];
    /**
     * View cache indexed by grid position, cleared whenever a board is dealt or replaced.
     */
    private ArrayList<CardView> items = new ArrayList<>();
    /**
     * Count of cards taken off the board; when it reaches items.size() the board is complete.
     */
    private int checkedItems = 0;
    private Runnable lockedRunnable;
    private Handler lockedHandler = new Handler();
    private Deck deck;
    private GridView gridView;
    private SoundsPool soundsPool;
    private TextToSpeech ttsFront;
    private TextToSpeech ttsBack;
    private MediaPlayer mediaPlayer;

    ImageAdapter(Context c, App app) {
        this.app = app;
        mContext = c;
    }

    /**
     * Reads the current engines from the controller each time, so speech uses whatever instances
     * it holds now.
     */
    private void initTTS() {
        Log.d(LOG_TAG, "initTTS()");
        TTSController ttsController = app.getTtsController();
        ttsFront = ttsController.getTtsFront();
        ttsBack = ttsController.getTtsBack();
    }

    public int getCount() {
        return rows * columns;
    }

    public Object getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Every item shares id 0.
     */
    public long getItemId(int position) {
        return 0;
    }


    void setSoundsPool(SoundsPool soundsPool) {
        this.soundsPool = soundsPool;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(LOG_TAG, "getView() : " + position);

        initTTS();
        CardView cardView;
        // Views are cached in items and built only once, so a null convertView for a position
        // already built returns the cached view.
        if (convertView == null) {
            if (items.size() > position) {
                return items.get(position);
            }
            cardView = new CardView(mContext);
            cardView.setLayoutParams(new AbsListView.LayoutParams(
                    cardViewSize.x, cardViewSize.y));
            // Inserting at the position keeps items indexed by grid slot while views are requested
            // in ascending order.
            items.add(position, cardView);

            initFrontSide(memoryCards[position], cardView);

            initBackSide(position, cardView);

            initToggleButton(position, cardView);
        } else {
            cardView = (CardView) convertView;
        }
        return cardView;
    }

    private void initToggleButton(final int position, final CardView cardView) {
        Button button = cardView.findViewById(R.id.button);
        button.setOnClickListener(new ImageAdapterCardClickListener(position, this, cardView));
    }

    /**
     * Clicks on a card that is already open are ignored, as are clicks within the lock delay after
     * a pair was opened. If a mismatched pair is still waiting to flip back, its pending hide is
     * cancelled and both cards are hidden at once, so play can go on without waiting for delay_ms.
     */
    void onCardClicked(final int position, CardView cardView, View view) {
        if (position == openedSecond) {
            return;
        } else if (position == openedFirst) {
            return;
        }
        long time = Calendar.getInstance().getTimeInMillis();
        if (time - lockClickTime < (checkedCard ? CHECKED_DELAY : LOCK_DELAY)) {
            return;
        }
        if (lockClick) {
            lockedHandler.removeCallbacks(lockedRunnable);
            CardView cardView1 = (CardView) getItem(openedFirst);
            CardView cardView2 = (CardView) getItem(openedSecond);
            hideCards(cardView2, cardView1);
        }
        checkedCard = false;
        soundsPool.playFlip();
        showCard(cardView);
        // The first open card only speaks; the second one completes a pair, starts the lock and
        // schedules either confirmation or hiding.
        if (openedFirst < 0) {
            openedFirst = position;
            startSpeak(openedFirst);
        } else {
            openedSecond = position;
            stopSpeak();
            startSpeak(openedSecond);
            lockClick = true;
            lockClickTime = Calendar.getInstance().getTimeInMillis();

            final CardView cardView2 = (CardView) getItem(openedFirst);
            // A match schedules removal after CHECKED_DELAY; a mismatch schedules hiding after
            // delay_ms on lockedHandler, so a later click can cancel it.
            if (compareItems(openedSecond, openedFirst)) {
                checkedCard = true;
                // capture the positions now, the fields may change before the delayed run
                final int pSecond = openedSecond;
                final int pFirst = openedFirst;
                new Handler().postDelayed(new ImageAdapterConfirmPairTask(pSecond, pFirst, this, cardView, cardView2), CHECKED_DELAY);
            } else {
                lockedRunnable = new ImageAdapterHidePairTask(this, cardView, cardView2);
                lockedHandler.postDelayed(lockedRunnable, delay_ms);
            }
        }
    }

    /**
     * Package-level entry point for the delayed pair task, which cannot call the private method.
     */
    void runConfirmCards(Integer p, CardView cardView3, int position, CardView cardView2) {
        confirmCards(p, cardView3, position, cardView2);
    }

    void runHideCards(CardView cardView2, CardView cardView1) {
        hideCards(cardView2, cardView1);
    }

    /**
     * Records a right answer, marks both sides as shown so a restored board hides them, and takes
     * both views off the board. With 16 slots the eighth matched pair brings checkedItems to 16
     * and a fresh board is dealt before the open slots are reset.
     */
    private void confirmCards(Integer p, CardView cardView3, int position, CardView cardView2) {
        soundsPool.playRight();
        addConfidenceIndirectAnswer(p);
        memoryCards[p].setIsShown(1);
        memoryCards[position].setIsShown(1);
        cardView2.setVisibility(View.INVISIBLE);
        cardView3.setVisibility(View.INVISIBLE);
        stopSpeak();
        checkedItems += 2;
        if (checkedItems == items.size()) {
            Log.d(LOG_TAG, "checkedItems: " + checkedItems);
            soundsPool.playLevelUp();
            initMemoryCards(deck, false);
        }
        lockClick = false;
        lockClickTime = 0;
        openedFirst = -1;
        openedSecond = -1;
    }
    private void hideCards(CardView cardView2, CardView cardView1) {
        soundsPool.playFlip();
        hideCard(cardView2);
        hideCard(cardView1);
        lockClick = false;
        lockClickTime = 0;
        openedFirst = -1;
        openedSecond = -1;
    }

    /**
     * The switch returns early when play_sound excludes this side: with play_sound 2, side 0
     * returns and side 1 speaks; with 3 both sides speak. A stored sound file wins over speech;
     * otherwise the front speaks the question and the back the answer, with HTML stripped,
     * flushing any speech already queued.
     */
    private void startSpeak(int pos) {
        Log.d(LOG_TAG, "startSpeak() : " + pos);
        HashMap<String, String> myHashAlarm = new HashMap<>();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end of wakeup message ID");
        Card card = memoryCards[pos].getCard();
        int side = memoryCards[pos].getSide();
        switch (side) {
            case 0:
                if (play_sound != 0 && play_sound != 2) {
                    break;
                }
                return;
            case 1:
                if (play_sound != 0 && play_sound != 1) {
                    break;
                }
                return;
        }

        initTTS();
        Media sideSound = card.getSideSound(side);
        if (sideSound != null) {
            String path = sideSound.getIsStored();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            new Thread(new ImageAdapterSoundTask(this, path)).run();
        } else if (side == 0) {
            if (ttsFront != null) {
                String question = Html.fromHtml(card.getQuestion()).toString();
                ttsFront.speak(question, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            }
        } else {
            if (ttsBack != null) {
                String answer = Html.fromHtml(card.getAnswer()).toString();
                ttsBack.speak(answer, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            }
        }
    }

    /**
     * The first six characters of the stored path are dropped before opening the file. The player
     * must have been created in startSpeak; errors are only printed, so the card simply stays
     * silent.
     */
    void playSound(String path) {
        try {
            FileInputStream is = new FileInputStream(path.substring(6));
            FileDescriptor fd = is.getFD();
            mediaPlayer.setDataSource(fd);
            mediaPlayer.prepare();
            mediaPlayer.start();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void initBackSide(int position, CardView cardView) {
        SideWebView webViewBack = cardView.findViewById(R.id.webViewBack);
        new Thread(new ImageAdapterBackSideTask(position, this, webViewBack, cardView)).run();
    }

    /**
     * A card already marked shown, for example on a board restored through setMemoryCards, is
     * hidden at once and counted in checkedItems, so completion still needs only the remaining
     * pairs.
     */
    void drawBackSide(int position, SideWebView webViewBack, CardView cardView) {
        MemoryCard memoryCard = memoryCards[position];
        drawWebViewBack(webViewBack, memoryCard);

        if (memoryCard.getIsShown() > 0) {
            cardView.setVisibility(View.INVISIBLE);
            checkedItems++;
        }
    }

    /**
     * With different_colors on, side-0 cards get the front colors and side-1 cards the back
     * colors, so question and answer tiles look different; with it off every tile uses the back
     * colors.
     */
    private void initFrontSide(MemoryCard memoryCard, CardView cardView) {
        RelativeLayout relativeLayout = cardView.findViewById(R.id.relative_layout);
        SideWebView webViewFront = cardView.findViewById(R.id.webViewFront);

        if (memoryCard.getSide() == 0) {
            if (different_colors) {
                relativeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_rectangle_memory_front));
                webViewFront.setBackgroundColor(mContext.getResources().getColor(R.color.memory_front));
            } else {
                relativeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_rectangle_memory_back));
                webViewFront.setBackgroundColor(mContext.getResources().getColor(R.color.memory_back));
            }
        } else {
            relativeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_rectangle_memory_back));
            webViewFront.setBackgroundColor(mContext.getResources().getColor(R.color.memory_back));
        }
    }

    private void drawWebViewBack(SideWebView html, MemoryCard memoryCard) {
        html.setScrollbarFadingEnabled(true);
        html.setInitialScale(100);
        html.setVerticalScrollBarEnabled(false);
        html.setHorizontalScrollBarEnabled(false);
        html.setScrollContainer(false);
        html.setOnClickListener(null);

        WebSettings webSettings = html.getSettings();
        initWebSettings(webSettings);

        SideWebViewClient webViewClient = new SideWebViewClient();
        html.setWebViewClient(webViewClient);

        SideWebChromeClient webChromeClient = new SideWebChromeClient();
        html.setWebChromeClient(webChromeClient);

        // The content gets 85 percent of the card size, for example a 200 by 300 card gives 170 by
        // 255.
        int imgW = (int) (cardViewSize.x * 0.85);
        int imgH = (int) (cardViewSize.y * 0.85);

        int orientation = html.getResources().getConfiguration().orientation;
        String content = getHtml(memoryCard, orientation, imgW, imgH);

        // The asset base URL lets relative references in the generated HTML resolve against the
        // bundled flashcards assets.
        html.loadDataWithBaseURL("file:///android_asset/flashcards/", content, "text/html", "utf-8", null);
    }

    /**
     * Side 1 shows the answer with the back language and image; any other side shows the question
     * with the front language and image.
     */
    public String getHtml(MemoryCard memoryCard, int orientation, int imgW, int imgH) {
        Card card = memoryCard.getCard();
        Deck deck = memoryCard.getDeck();

        String lang;
        String strText;
        String imgPath;

        if (memoryCard.getSide() == 1) {
            lang = deck.getBackLanguage();
            strText = card.getAnswer();
            imgPath = card.getBackImagePath(deck);
        } else {
            lang = deck.getFrontLanguage();
            strText = card.getQuestion();
            imgPath = card.getFrontImagePath(deck);
        }

        return card.getHtml(orientation, lang, imgW, imgH, strText, imgPath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Two cards match only if they show different sides and their weak matching keys agree, first
     * compared for A's side and, failing that, for B's side. Two tiles of the same side never
     * match, even for the same card.
     */
    private boolean compareItems(int a, int b) {
        MemoryCard memoryCardA = memoryCards[a];
        MemoryCard memoryCardB = memoryCards[b];
        Card cardA = memoryCardA.getCard();
        Card cardB = memoryCardB.getCard();

        if (memoryCardA.getSide() != memoryCardB.getSide()) {
            String strB = cardB.weakMatchingKeyForSide(memoryCardA.getSide());
            String strA = cardA.weakMatchingKeyForSide(memoryCardA.getSide());
            if (!strB.equals(strA)) {
                strB = cardB.weakMatchingKeyForSide(memoryCardB.getSide());
                strA = cardA.weakMatchingKeyForSide(memoryCardB.getSide());
                if (!strB.equals(strA)) {
                    return false;
                }
                return true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The flip is posted with a short delay instead of running directly, so it starts on a later
     * pass of the main loop.
     */
    private void showCard(final CardView cardView) {
        Log.d(LOG_TAG, "showCard() : " + cardView.getId());
        new Handler().postDelayed(new ImageAdapterFlipToBackTask(this, cardView), 10);
    }

    /**
     * Squashes the card to zero height, swaps the visible web view at that midpoint, then
     * stretches it back, so the content changes while the card is edge-on.
     */
    void flipToBack(CardView cardView) {
        final SideWebView webViewFront = cardView.findViewById(R.id.webViewFront);
        final SideWebView webViewBack = cardView.findViewById(R.id.webViewBack);
        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(cardView, "scaleY", 1f, 0f);
        visToInvis.setDuration(ANIMATE_DURATION);
        visToInvis.setInterpolator(new AccelerateInterpolator());
        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(cardView, "scaleY", 0f, 1f);
        invisToVis.setDuration(ANIMATE_DURATION);
        invisToVis.setInterpolator(new DecelerateInterpolator());
        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                webViewFront.setVisibility(View.INVISIBLE);
                webViewBack.setVisibility(View.VISIBLE);
                invisToVis.start();
            }
        });
        visToInvis.start();
    }

    /**
     * Releases the media player and clears the field, so a later startSpeak must create a new one;
     * speech is stopped only when an engine is speaking.
     */
    private void stopSpeak() {
        Log.d(LOG_TAG, "stopSpeak()");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ttsBack != null && ttsBack.isSpeaking()) {
            ttsBack.stop();
        }
        if (ttsFront != null && ttsFront.isSpeaking()) {
            ttsFront.stop();
        }
    }

    private void hideCard(final CardView cardView) {
        Log.d(LOG_TAG, "hideCard() : "+cardView.getId());
        stopSpeak();
        new Handler().postDelayed(new ImageAdapterFlipToFrontTask(this, cardView), 10);
    }

    /**
     * Same two-step scale animation as flipToBack, with the web views swapped back so the front
     * shows again.
     */
    void flipToFront(final CardView cardView) {
        final SideWebView webViewFront = cardView.findViewById(R.id.webViewFront);
        final SideWebView webViewBack = cardView.findViewById(R.id.webViewBack);
        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(cardView, "scaleY", 1f, 0f);
        visToInvis.setDuration(ANIMATE_DURATION);
        visToInvis.setInterpolator(new AccelerateInterpolator());
        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(cardView, "scaleY", 0f, 1f);
        invisToVis.setDuration(ANIMATE_DURATION);
        invisToVis.setInterpolator(new DecelerateInterpolator());
        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                webViewFront.setVisibility(View.VISIBLE);
                webViewBack.setVisibility(View.INVISIBLE);
                invisToVis.start();
            }
        });
        visToInvis.start();
    }

    void setCardViewSize(Point cardViewSize) {
        this.cardViewSize = cardViewSize;
    }

    /**
     * With reuse true the current memoryCards are kept and only the views and count are reset.
     * Otherwise a fresh board is dealt, and setGridView must have been called first since the
     * adapter is attached to it at the end.
     */
    void initMemoryCards(Deck deck, boolean reuse) {
        this.deck = deck;
        Card[] cardArray;
        ArrayList<Card> cardArrayList;
        Card card;
        Random rand = new Random();
        int itemsNumber = columns * rows;

        items.clear();
        checkedItems = 0;

        if (!reuse) {
            memoryCards = new MemoryCard[itemsNumber];
            cardArray = deck.getCards();
            cardArrayList = new ArrayList<>(Arrays.asList(cardArray));

            cardArrayList = shuffleCards(cardArrayList);

            // Each pass fills two slots, one per side of a card, and the extra i++ makes i step 0,
            // 2, 4 and so on. For a 4 by 4 board i/2 picks cards 0 to 7, giving eight pairs over
            // sixteen slots.
            for (int i = 0; i < memoryCards.length; i++) {
                // A deck with fewer cards than pairs needed draws random cards from the deck
                // instead of walking the shuffled list.
                if (cardArrayList.size() < itemsNumber / 2) {
                    card = deck.getRandomCardWithProbabilityTbS();
                } else {
                    card = cardArrayList.get(i == 0 ? i : i / 2);
                }

                int side = 0;
                int coord = rand.nextInt(itemsNumber);

                // Random slots are retried until an empty one turns up, so each slot receives
                // exactly one side.
                while (memoryCards[coord] != null) {
                    coord = rand.nextInt(itemsNumber);
                }

                memoryCards[coord] = new MemoryCard(deck, card, side, 0);

                side = 1;
                coord = rand.nextInt(itemsNumber);

                while (memoryCards[coord] != null) {
                    coord = rand.nextInt(itemsNumber);
                }

                memoryCards[coord] = new MemoryCard(deck, card, side, 0);
                i++;
            }
        }

        notifyDataSetChanged();
        gridView.setAdapter(this);
    }

    /**
     * Fisher-Yates shuffle on a copy, so the caller's list keeps its order.
     */
    private static ArrayList<Card> shuffleCards(ArrayList<Card> list) {
        ArrayList<Card> newList = new ArrayList<>(list);
        for (int i = newList.size()-1; i>0; i--) {
            Collections.swap(newList, i, new Random().nextInt(i+1));
        }
        return newList;
    }


    void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

    /**
     * Adds a right indirect answer to the confidence of the card at that position and saves it.
     */
    private void addConfidenceIndirectAnswer(Integer pSecond) {
        MemoryCard memoryCard = memoryCards[pSecond];
        Card card = memoryCard.getCard();
        card.getConfidence().addIndirectAnswer(true, true);
        card.saveConfidence();
    }
    /**
     * Replaces the board without reshuffling; the views are rebuilt by getView and already matched
     * cards are counted again in drawBackSide.
     */
    void setMemoryCards(MemoryCard[] memoryCards) {
        this.memoryCards = memoryCards;
        items.clear();
        checkedItems = 0;
    }
    MemoryCard[] getMemoryCards() {
        return memoryCards;
    }
    void setRows(int rows) {
        this.rows = rows;
    }
    void setColumns(int columns) {
        this.columns = columns;
    }
    void setDelay_ms(int delay_ms) {
        this.delay_ms = delay_ms;
    }
    void setDifferent_colors(boolean different_colors) {
        this.different_colors = different_colors;
    }
    void setPlay_sound(int play_sound) {
        this.play_sound = play_sound;
    }
}
