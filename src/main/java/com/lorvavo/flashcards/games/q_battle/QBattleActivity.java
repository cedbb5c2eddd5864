/*
 * Runs a two-player quiz on one screen, where a blue side and a red side each see a card's
 * question and pick the right answer among three cards shown in WebViews. onCreate reads the deck
 * id, and startGame builds a shuffled list of question items from the deck (initSet), resets the
 * ready labels (init) and finds the WebViews (initWebViews). Once both sides have tapped their
 * ready label, a four-second countdown runs. Then each side gets its first item and a 60-second
 * game clock starts. Both sides walk the same shared item list with their own cursor, and the
 * score gap colours and shifts the timer label. The game ends when time runs out or one side leads
 * by ten, and showResult shows the winner and lets a tap start again.
 */
package com.lorvavo.flashcards.games.q_battle;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.games.SoundsPool;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class QBattleActivity extends Activity {


    private static final String LOG_TAG = QBattleActivity.class.getName();

    Bundle intentExtras;
    private View mainView;
    private Deck deck;
    private long id;
    TextView tv_timer;
    TextView tv_timerBlue;
    TextView tv_timerRed;
    private FlashcardsHelper flashcardsHelper;
    private Handler mHandler = new Handler();
    /**
     * Play order for both sides; each side reads it with its own cursor (currentBlueItem,
     * currentRedItem). Entries are only appended, by initSet, both at startGame and when a side
     * reaches the last item.
     */
    private List<QBattleItem> qBattleItemSparseArray = new ArrayList<QBattleItem>();
    private int currentBlueItem = 0;
    private int currentRedItem = 0;
    /**
     * Correct-answer counts per side; their difference sets the timer colour and margin and
     * triggers the early end of the game.
     */
    private int answeredBlue = 0;
    private int answeredRed = 0;
    LinearLayout linearLayoutBlue;
    LinearLayout linearLayoutRed;
    SoundsPool soundsPool;

    /**
     * initWebViews fills slots 0..2 from views tagged webViewBlue0..webViewBlue2 and slot 3 from
     * the view tagged webViewBlue; an answer slot number is also the answer index that
     * QBattleItem.checkRight compares.
     */
    private WebView [] webViewBlues = { null, null, null, null}; // 3 answer fields and 1 question field
    private WebView [] webViewReds  = { null, null, null, null}; // 3 answer fields and 1 question field
    public static final int VARIANTS_COUNT = 3;
    /**
     * Measured by the layout listener set up in init; calculateWebViewSize keeps polling until
     * both are non-zero.
     */
    private int timerWidthPixels;
    private int timerHeightPixels;
    /**
     * Card content size derived from the screen in calculateWebViewSize and passed to
     * Card.getHtml; question views get twice these values.
     */
    private int viewHeight;
    private int viewWidth;


    @Override
    public void onStart() {
        super.onStart();
        makeFullScreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        makeNormalScreen();
    }

    /**
     * Hides the status bar and action bar while the game is visible; onStop reverses this through
     * makeNormalScreen.
     */
    private void makeFullScreen(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN );
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void makeNormalScreen(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }



    /**
     * Resets the pre-game screen: answer panels hidden, both ready labels showing Ready and
     * clickable, the centre timer white at zero, and scores and cursors back to zero. Each ready
     * label disables itself when tapped. The tap that finds the other label already disabled
     * starts the countdown; otherwise the tapped label just hides until the other side is ready.
     */
    public void init() {
        linearLayoutBlue = (LinearLayout)mainView.findViewById(R.id.linearLayoutBlue);
        linearLayoutRed = (LinearLayout)mainView.findViewById(R.id.linearLayoutRed);
        linearLayoutBlue.setVisibility(View.GONE);
        linearLayoutRed.setVisibility(View.GONE);
        tv_timerBlue = (TextView)mainView.findViewById(R.id.tv_timerBlue);
        tv_timerBlue.setEnabled(true);
        tv_timerBlue.setText(R.string.Ready);
        tv_timerBlue.setClickable(true);
        tv_timerBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    soundsPool.playRightBeep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tv_timerBlue.setEnabled(false);
                // The other side tapped first, so its hidden label is shown again and both sides
                // can see the countdown digits.
                if( ! tv_timerRed.isEnabled()) {
                    tv_timerRed.setText(R.string.empty_string);
                    tv_timerRed.setVisibility(View.VISIBLE);
                    tv_timerBlue.setText(R.string.empty_string);
                    countDownTimer.start();
                } else {
                    tv_timerBlue.setVisibility(View.GONE);
                }
            }
        });
        tv_timerRed = (TextView)mainView.findViewById(R.id.tv_timerRed);
        tv_timerRed.setEnabled(true);
        tv_timerRed.setText(R.string.Ready);
        tv_timerRed.setClickable(true);
        tv_timerRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    soundsPool.playRightBeep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tv_timerRed.setEnabled(false);
                if( ! tv_timerBlue.isEnabled()) {
                    tv_timerBlue.setText(R.string.empty_string);
                    tv_timerBlue.setVisibility(View.VISIBLE);
                    tv_timerRed.setText(R.string.empty_string);
                    countDownTimer.start();
                } else {
                    tv_timerRed.setVisibility(View.GONE);
                }
            }
        });
        tv_timer = (TextView)mainView.findViewById(R.id.tv_timer);
        tv_timer.setBackgroundResource(R.drawable.rounded_rectangle_white_wide_border);
        tv_timer.setText(R.string.zero);
        tv_timer.setVisibility(View.VISIBLE);
        ViewTreeObserver vto = tv_timer.getViewTreeObserver();
        // A view's size is only known after layout, so it is captured here; calculateWebViewSize
        // waits for these values before sizing the cards.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                timerWidthPixels = tv_timer.getWidth();
                timerHeightPixels = tv_timer.getHeight();
            }
        });

        // Both cursors restart at the first entry of qBattleItemSparseArray.
        answeredBlue = 0;
        answeredRed = 0;
        currentBlueItem = 0;
        currentRedItem = 0;
    }
    /**
     * Left margin computed from the screen width and the timer label's height in
     * calculateWebViewSize; it is the neutral position that clickAnswer offsets by the score gap.
     */
    private int timerMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intentExtras = getIntent().getExtras();

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.q_battle_fragment);
        mainView = findViewById(android.R.id.content);
        flashcardsHelper = ((App) this.getApplication()).getFlashcardsHelper();
        soundsPool = new SoundsPool(this);


        // getLong returns 0 when deck_id is absent, so a missing id leaves the activity without
        // starting a game.
        id = intentExtras.getLong("deck_id");
        if(id == 0) {
            this.onBackPressed();
        } else {
            startGame();
        }
    }


    /**
     * The order matters. Items must exist before anything is drawn, and init must find tv_timer
     * and register its layout listener before initWebViews calls calculateWebViewSize, which waits
     * on that listener. showResult's tap handler also calls this to play again.
     */
    private void startGame() {
        initSet();
        init();
        initWebViews();
    }

    /**
     * Looks up each answer view by tag suffix 0..VARIANTS_COUNT-1 and gives it its side's touch
     * listener, which parses that suffix back into the answer index. Both question views consume
     * every touch, so they can't be tapped or scrolled.
     */
    private void initWebViews() {
        for (int i = 0; i < VARIANTS_COUNT; i++ ) {
            webViewBlues[i] = (WebView) mainView.findViewWithTag("webViewBlue" + i);
            webViewBlues[i].setWebViewClient(new SideWebViewClient());
            webViewBlues[i].setWebChromeClient(new SideWebChromeClient());
            if(webViewBlues[i] != null) {
                webViewBlues[i].setOnTouchListener(blueOnTouchListener);
            }

            webViewReds [i] = (WebView) mainView.findViewWithTag("webViewRed" + i);
            webViewReds[i].setWebViewClient(new SideWebViewClient());
            webViewReds[i].setWebChromeClient(new SideWebChromeClient());
            if(webViewReds[i] != null) {
                webViewReds[i].setOnTouchListener(redOnTouchListener);
            }
        };

        WebView webView = (WebView) mainView.findViewWithTag("webViewBlue");
        webView.setWebViewClient(new SideWebViewClient());
        webView.setWebChromeClient(new SideWebChromeClient());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        webViewBlues[3] = webView;


        webView = (WebView) mainView.findViewWithTag("webViewRed");
        webView.setWebViewClient(new SideWebViewClient());
        webView.setWebChromeClient(new SideWebChromeClient());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        webViewReds[3] = webView;

        calculateWebViewSize();
    }

    @Override
    public void onBackPressed() {
        // Cancels the game clock so its onFinish can't call showResult after the activity has
        // gone.
        gameCountDownTimer.cancel();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops both timers and drops pending draw and hide runnables, so none of them touches
        // views after destruction.
        countDownTimer.cancel();
        gameCountDownTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Builds one item per deck card, with the card as the question and three distinct answer
     * cards, and appends the items in random order. putQBattleItem gives each item a distinct
     * random key in 0..length-1, and SparseArray iterates in ascending key order, so reading keyAt
     * in order gives a shuffle. For a 5-card deck with keys 3,0,4,1,2 drawn for cards 0..4, the
     * items for cards 1,3,4,0,2 are appended in that order.
     */
    public void initSet() {
        if(Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "initSet()");
        }
        Random random = new Random();

        if(id < 0) {
            onBackPressed();
        }
        deck = flashcardsHelper.getCurrentDeck(id);
        if(deck == null) {
            onBackPressed();
            return;
        }
        Card [] cards = deck.getCards();
        final int length = cards.length;
        // Each item offers VARIANTS_COUNT distinct cards, so a smaller deck can't be played.
        if(length < VARIANTS_COUNT) {
            onBackPressed();
            return;
        }


        // This local SparseArray shadows the list field of the same name; the loop below copies
        // into the field through this.
        SparseArray<QBattleItem> qBattleItemSparseArray = new SparseArray<QBattleItem>();
        for(int i=0; i<length; i++) {
            final QBattleItem qBattleItem = getQBattleItem(random, cards, length, i);
            putQBattleItem(random, length, qBattleItem, qBattleItemSparseArray);
        }

        for(int i=0; i< qBattleItemSparseArray.size(); i++) {
            this.qBattleItemSparseArray.add(qBattleItemSparseArray.get(qBattleItemSparseArray.keyAt(i)));
        }

    }

    /**
     * Puts the correct card in a random slot 0..2, then fills the other two slots with other
     * cards.
     */
    private QBattleItem getQBattleItem(Random random, Card[] cards, int length, int cardIndex) {
        QBattleItem qBattleItem = new QBattleItem();
        qBattleItem.setCard(cards[cardIndex]);
        int rightIndex = random.nextInt(VARIANTS_COUNT);
        qBattleItem.setRightAnswerIndex(rightIndex);
        SparseArray <Card> answersHashMap  = new SparseArray<Card>();
        fillQBattleItemAnswers(random, cards, length, cardIndex, rightIndex, answersHashMap);
        qBattleItem.setAnswersHashMap(answersHashMap);
        return qBattleItem;
    }

    /**
     * The retry loops end because initSet only gets here with at least VARIANTS_COUNT cards.
     */
    private void fillQBattleItemAnswers(Random random, Card[] cards, int length, int cardIndex, int rightIndex, SparseArray<Card> answersHashMap) {
        // The correct card takes its slot first, so the free-slot search below never overwrites
        // it.
        answersHashMap.put(rightIndex, cards[cardIndex]);

        // Each pass adds one wrong answer: a card that is not the question card and not already
        // offered, where indexOfValue compares by reference, placed in a free slot. After both
        // passes keys 0, 1 and 2 are all present.
        for (int i=0; i<VARIANTS_COUNT-1; i++) {
            int anotherIndex;
            do{
                anotherIndex = random.nextInt(length);
            } while(anotherIndex == cardIndex || (answersHashMap.indexOfValue(cards[anotherIndex])>-1));

            // One slot is taken on the first pass and two on the second, so a free slot always
            // remains.
            int answerPosition;
            do{
                answerPosition = random.nextInt(VARIANTS_COUNT);
            } while(answersHashMap.indexOfKey(answerPosition)>-1);
            answersHashMap.put(answerPosition, cards[anotherIndex]);
        }

    }

    /**
     * Draws random keys until it finds an unused one. Since one item is placed per card, the keys
     * end up as a permutation of 0..length-1, and the last items may take many draws when few keys
     * are left.
     */
    private void putQBattleItem(Random random, int length, QBattleItem qBattleItem, SparseArray<QBattleItem> qBattleItemSparseArray) {
        int anotherIndex;
        do{
            anotherIndex = random.nextInt(length);
        } while(qBattleItemSparseArray.indexOfKey(anotherIndex)>-1);
        qBattleItem.setIndex(anotherIndex);
        qBattleItemSparseArray.put(anotherIndex, qBattleItem);
    }


    /**
     * Shows the item at position on one side: the question card's front in slot 3 and the back of
     * the card stored under key i in answer slot i. Any color other than "Red" means the blue
     * side, and a negative position draws nothing.
     */
    public void drawQBattle(int position, String color) {

        if(position<0) {
            return;
        }
        // clickAnswer keeps position in range by appending another round through initSet before
        // the cursor passes the last item.
        QBattleItem qBattleItem = qBattleItemSparseArray.get(position);
        final SparseArray<Card> answersHashMap = qBattleItem.getAnswersHashMap();
        final Card card = qBattleItem.getCard();
        WebView[] webViews;
        if("Red".equals(color)) {
            webViews = webViewReds;
        } else {
            webViews = webViewBlues;
        }

        // load questionWebView
        WebView questionWebView = webViews[3];
        loadWebViewInThread(questionWebView, card, true);


        for(int i=0; i<VARIANTS_COUNT; i++) {
            Card c = answersHashMap.get(i);
                WebView webView = webViews[i];
                loadWebViewInThread(webView, c, false);
        }
    }

    /**
     * Builds HTML for one side of a card and loads it into webView. Questions use the deck's front
     * language, the front image and the question text at twice the answer size; answers use the
     * back side at viewWidth by viewHeight. A null card or deck leaves the view unchanged.
     */
    void loadWebViewInThread(WebView webView,  Card c, boolean isQuestion) {
        if(c == null) {
            return;
        }
        if(deck == null) {
            return;
        }
        final String html;
        if(isQuestion) {
            String language = deck.getFrontLanguage();
            String imagePath = c.getFrontImagePath(deck);
            String cardContent = c.getQuestion();
            html = c.getHtml(2, language, viewWidth*2, viewHeight*2, cardContent, imagePath, false);
        } else {
            String language = deck.getBackLanguage();
            String imagePath = c.getBackImagePath(deck);
            String cardContent = c.getAnswer();
            html = c.getHtml(2, language, viewWidth, viewHeight, cardContent, imagePath, false);
        }

        setWebViewContent(webView, html);

    }

    /**
     * Polls every 8 ms until the timer size is known, then derives the card size from the screen.
     * For a 1080x1920 px screen at density 3: viewHeight = (int)(1920/2/3)/3 - 9 = 320/3 - 9 = 97,
     * and viewWidth = (int)(1080/3/2) - 6 = 174.
     */
    private void calculateWebViewSize() {
        // wait until the timer view has been laid out
        if(timerWidthPixels == 0 || timerHeightPixels == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    calculateWebViewSize();
                }
            }, 8);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) mainView.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;
            int screenWidth = size.x;
            viewHeight = (int) (screenHeight / 2 / metrics.density) / 3 - 9;
            viewWidth = (int) (((screenWidth) / metrics.density) / 2) - 6;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_timer.getLayoutParams();
            // For example, a 1080 px wide screen with a 120 px tall timer label gives (1080 - 120)
            // / 2 = 480 px.
            timerMargin = (screenWidth-timerHeightPixels) /2 ;
            layoutParams.setMargins(timerMargin, 0, 0, 0);
            tv_timer.setLayoutParams(layoutParams);
        }
    }

    /**
     * JavaScript is enabled because SideWebViewClient calls setIsiPad and adjustCardHtmlSize in
     * each page after it loads. The asset base URL lets the HTML resolve relative paths under
     * android_asset/flashcards.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setWebViewContent(WebView webView, String html) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL("file:///android_asset/flashcards/", html, "text/html", "utf-8", null);
    }


    /**
     * Acts only on ACTION_UP, so one tap gives one answer. The last character of the tag
     * (webViewRed0..webViewRed2) is the answer slot. Returning true consumes every event, so the
     * page never handles the touch itself.
     */
    private View.OnTouchListener redOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                String tag = v.getTag().toString();
                if(Installation.IS_DEBUG) {
                    Log.d(LOG_TAG, "redOnTouchListener : " + tag);
                }
                int i = Integer.valueOf(tag.substring(tag.length()-1));
                currentRedItem = clickAnswer(i, currentRedItem, "Red");
            }
            return true;
        }
    };

    /**
     * Works like the red listener but advances currentBlueItem.
     */
    private View.OnTouchListener blueOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                String tag = v.getTag().toString();
                if(Installation.IS_DEBUG) {
                    Log.d(LOG_TAG, "blueOnTouchListener : " + tag);
                }
                int i = Integer.valueOf(tag.substring(tag.length()-1));
                currentBlueItem = clickAnswer(i, currentBlueItem, "Blue");
            }
            return true;
        }
    };

    /**
     * Scores answer slot i against the side's current item and returns the next cursor value,
     * which the touch listener stores. The next item is drawn after 20 ms on a right answer and
     * after 2 s on a wrong one; in both cases the cursor moves on, so a missed item is not asked
     * again on that pass.
     */
    public int clickAnswer(int i, int currentItem, final String color) {
        if(Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "clickAnswer() : color = " + color);
        }
        WebView [] webViews;
        if("Red".equals(color)) {
            webViews = webViewReds;
        } else {
            webViews = webViewBlues;
        }
        if(currentItem<0) {
            return 0;
        }
        QBattleItem qBattleItem = qBattleItemSparseArray.get(currentItem);
        // When the current item is the last one, initSet appends another shuffled round first, so
        // the delayed drawQBattle(finalIndex) stays in range.
        final int finalIndex = currentItem+1;
        if(qBattleItemSparseArray.size() == finalIndex) {
            initSet();
        }
        if(Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "clickAnswer() : qBattleItem.getRightAnswerIndex() = " + qBattleItem.getRightAnswerIndex());
        }
        if(Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "clickAnswer() : answerIndex = " + i);
        }
        if(qBattleItem.checkRight(i)) {
            if("Red".equals(color)) {
                answeredRed++;
            } else {
                answeredBlue++;
            }

            if(answeredBlue == answeredRed) {
                tv_timer.setBackgroundResource(R.drawable.rounded_rectangle_white_wide_border);
            } else if(answeredBlue > answeredRed) {
                tv_timer.setBackgroundResource(R.drawable.rounded_rectangle_blue_wide_border);
                // A gap greater than 9 ends the game early, at a ten-point lead.
                if(answeredBlue-answeredRed > 9) {
                    gameCountDownTimer.cancel();
                    showResult();
                }
            } else {
                tv_timer.setBackgroundResource(R.drawable.rounded_rectangle_red_wide_border);
                if(answeredRed - answeredBlue > 9) {
                    gameCountDownTimer.cancel();
                    showResult();
                }
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_timer.getLayoutParams();
            // Each point of gap moves the timer by a tenth of timerMargin, and a red lead moves it
            // right. With timerMargin 480 and red 3, blue 1: 48 * (10 + 3 - 1) = 576. A blue lead
            // of ten gives 48 * 0 = 0, and a red lead of ten gives 960.
            int margin = timerMargin/10 * (10 + answeredRed - answeredBlue);
            layoutParams.setMargins(margin, 0, 0, 0);
            tv_timer.setLayoutParams(layoutParams);

            try {
                soundsPool.playRightBeep();
                soundsPool.playNoise();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawQBattle(finalIndex, color);
                }
            }, 20);
        } else {
            try {
                soundsPool.playFail();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final WebView[] finalWebViews = webViews;
            // Only the answer views are disabled and dimmed, because the loop starts at length-2 and
            // skips the question slot. The 2-second delay before the next item is the penalty for a wrong
            // answer.
            for(int index = finalWebViews.length-2; index>-1; index--) {
                finalWebViews[index].setEnabled(false);
                finalWebViews[index].setAlpha(0.5f);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawQBattle(finalIndex, color);
                    // This loop starts at length-1, so it also re-enables the question slot; every
                    // view ends at 0.9 alpha.
                    for(int index = finalWebViews.length-1; index>-1; index--) {
                        finalWebViews[index].setEnabled(true);
                        finalWebViews[index].setAlpha(0.9f);
                    }
                }
            }, 2000);
        }
        return finalIndex;
    }

    /**
     * True for large and xlarge screen layouts; the result is passed to the page's setIsiPad in
     * SideWebViewClient.
     */
    private boolean isTablet() {
        boolean xlarge = false;
        try {
            xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= 3 /** Configuration.SCREENLAYOUT_SIZE_LARGE*/);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return xlarge;
    }


    /**
     * Sixty-second game clock that writes whole seconds to tv_timer on each tick; integer division
     * turns 59999 ms into 59. The pre-game countdown starts it, and an early win, a back press or
     * destroy cancels it.
     */
    private CountDownTimer gameCountDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_timer.setText(String.format(Locale.US, "%d", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            showResult();
        }
    };

    /**
     * Four-second pre-game countdown shown on both ready labels, with a noise on each tick. When
     * it finishes, both labels show GO for one second. Then the labels hide, both panels appear,
     * each side draws its current item and the game clock starts.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_timerBlue.setText(String.format(Locale.US, "%d", millisUntilFinished / 1000));
            tv_timerRed.setText(String.format(Locale.US, "%d", millisUntilFinished / 1000));
            try {
                soundsPool.playNoise();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            tv_timerBlue.setText(R.string.GO);
            tv_timerRed.setText(R.string.GO);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tv_timerRed.setText(R.string.empty_string);
                    tv_timerRed.setVisibility(View.GONE);
                    tv_timerBlue.setText(R.string.empty_string);
                    tv_timerBlue.setVisibility(View.GONE);
                    linearLayoutRed.setVisibility(View.VISIBLE);
                    linearLayoutBlue.setVisibility(View.VISIBLE);
                    drawQBattle(currentRedItem, "Red");
                    drawQBattle(currentBlueItem, "Blue");
                    // here is gameCountDownTimer starting
                    gameCountDownTimer.start();
                }
            }, 1000);

        }
    };


    /**
     * After each page load, calls the page's setIsiPad and adjustCardHtmlSize functions. Returning
     * false from shouldOverrideUrlLoading keeps any navigation inside the WebView.
     */
    public class SideWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // start calculating real width & height inside WebView
            view.loadUrl("javascript:setIsiPad(" + isTablet() + ")");
            view.loadUrl("javascript:adjustCardHtmlSize()");
            // end calculating real width & height inside WebView
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Shows a page's alert() message in a native dialog. Returning true marks the alert as
     * handled, and the page waits until OK calls result.confirm(). The dialog can't be cancelled,
     * so OK is the only way to dismiss it.
     */
    public class SideWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            boolean res = true;
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return res;
        }
    }

    /**
     * Hides the board and shows the result on both labels. A tie replaces the winner text chosen
     * first, so equal scores show DRAW; blue 7 and red 4 gives BLUE WINS with +3. Tapping either
     * label calls startGame, whose init puts the ready listeners back in place of these.
     */
    private void showResult() {
        tv_timer.setVisibility(View.GONE);
        linearLayoutRed.setVisibility(View.GONE);
        linearLayoutBlue.setVisibility(View.GONE);
        String resultText;
        if(answeredBlue > answeredRed) {
            resultText = "BLUE WINS !\n(+" + (answeredBlue - answeredRed) + " questions)";
        } else {
            resultText = "RED WINS !\n(+" + (answeredRed - answeredBlue) + " questions)";
        }
        if(answeredBlue == answeredRed) {
            resultText = "DRAW !";
        }
        tv_timerRed.setText(resultText);
        tv_timerRed.setVisibility(View.VISIBLE);
        tv_timerBlue.setText(resultText);
        tv_timerBlue.setVisibility(View.VISIBLE);
        View.OnClickListener oc = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        };
        tv_timerRed.setEnabled(true);
        tv_timerRed.setOnClickListener(oc);
        tv_timerBlue.setEnabled(true);
        tv_timerBlue.setOnClickListener(oc);
        try {
            soundsPool.playTaDa();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
