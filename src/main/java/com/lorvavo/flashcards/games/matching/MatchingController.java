/*
 * Runs a matching round over one deck: up to five cards are drawn, their questions are shown in
 * slots 0-4 and their answers in shuffled slots 5-9, and the player pairs one of each. The single
 * shared instance must be fed in order: initDeck loads the cards, setFragmentActivity supplies the
 * activity and sounds, applyNewSet picks the cards, and drawSet binds the ten slot views on first
 * use and renders each card as HTML in a WebView. clickCard tracks the current selection in each
 * column, scores each attempt into card confidence, hides matched pairs and reports when the board
 * is empty.
 */
package com.lorvavo.flashcards.games.matching;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.games.SoundsPool;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.tools.cardview.SideWebChromeClient;
import com.lorvavo.flashcards.tts.TTSController;

import java.util.HashMap;
import java.util.Random;

public class MatchingController implements View.OnLongClickListener {
    /** Singleton instance of the class */
    @SuppressLint("StaticFieldLeak")
    private static MatchingController matchingController;

    private static final String LOG_TAG = MatchingController.class.getName();
    /** Card database helper */
    protected FlashcardsHelper flashcardsHelper;
    /** Can be the application or activity context */
    protected Context appContext;
    protected SQLiteDatabase database;
    protected Deck deck;
    private Card[] cards;
    private FragmentActivity fragmentActivity;
    private SoundsPool soundsPool;

    /**
     * Maps question slot 0..4 to an index into cards, or -1 when the slot is empty or already
     * matched; every put uses keys 0..4, so size() is always 5.
     */
    private LongSparseArray<Integer> frontSet = new LongSparseArray<>();
    /**
     * Maps answer slot 0..4 to the index of the card whose answer it shows, or -1; the same card
     * index appears in both maps while its pair is unmatched.
     */
    private LongSparseArray<Integer> backSet = new LongSparseArray<>();

    private int toggleQ = -1; //question toggle (позиция 0..4)
    private int toggleA = -1; //answer toggle (позиция 0..4)

    /**
     * Indices 0..4 hold the question-column views and 5..9 the answer-column views, matching the
     * tags frame0..frame9 looked up in setMainView.
     */
    private FrameLayout[] frameLayouts = new FrameLayout[]{null, null, null, null, null, null, null, null, null, null}; //[10]
    private ToggleButton[] toggleButtons = new ToggleButton[]{null, null, null, null, null, null, null, null, null, null}; //[10]
    protected View mainView;
    private WebView[] webViews = new WebView[]{null, null, null, null, null, null, null, null, null, null}; //[10]
    private int orientation;
    /**
     * Card size in density-independent pixels, computed by calculateWebViewSize and passed to
     * Card.getHtml.
     */
    private int viewWidth;
    private int viewHeight;

    private MatchingController(Context context){
        appContext = context;
        flashcardsHelper = FlashcardsHelper.getInstance(appContext);
        database = flashcardsHelper.getDatabase();

        initSets();
    }

    private void initSets(){
        // Every slot is reset to -1 (empty), so slots beyond the number of available cards stay
        // empty and are later drawn invisible.
        frontSet.clear();
        backSet.clear();

        for (int i=0;i<5;i++){
            frontSet.put(i, -1);
            backSet.put(i, -1);
        }
    }

    /**
     * The first context passed is kept for the life of the process; later calls return the same
     * instance whatever context they pass.
     */
    public static MatchingController getInstance(Context context){
        if (matchingController == null) {
            matchingController = new MatchingController(context);
        }

        return matchingController;
    }

    /**
     * Loads the deck with the given id from the database together with its cards.
     * @param deckId The ID of the deck to load.
     */
    void initDeck(long deckId) {
        deck = flashcardsHelper.getCurrentDeck(deckId);
        cards = deck.getCards();
    }

    /**
     * The frames are made visible and the toggles cleared before drawing because matched pairs
     * were hidden in the previous set; on the very first call mainView is still null and drawSet
     * binds it.
     */
    public void startNewSet(){
        matchingController.applyNewSet(fragmentActivity);
        if (mainView != null){
            setVisibleAllFrames(View.VISIBLE);
            checkAllToggles(false);
        }
        matchingController.drawSet(mainView);
    }

    void applyNewSet(FragmentActivity fragmentActivity) {
        Random rnd = new Random();
        // Uses at most five cards; for example, a deck of 3 cards gives max 3, leaving slots 3 and
        // 4 empty in both columns.
        int max = cards.length < frontSet.size() ? cards.length : frontSet.size();

        // An empty deck leaves nothing to match, so the screen is closed instead.
        if (max>0) {
            initSets();

            for (int i = 0; i < max; i++) {
                //front
                int randomQ;
                boolean taken;
                // Retries until the card is not already in frontSet, compared by value. This always
                // ends because max never exceeds cards.length.
                do {
                    randomQ = rnd.nextInt(cards.length);
                    taken = false;
                    for (int j = 0; j < i; j++) taken |= frontSet.get(j) == randomQ;
                } while (taken);


                frontSet.put(i, randomQ);

                //back
                int randomA;
                // Picks a random answer slot in 0..max-1 until a free one is found; exactly max
                // cards are placed into max slots, so a free slot always remains and the answer
                // order is shuffled.
                do {
                    randomA = rnd.nextInt(max);
                } while (backSet.get(randomA) > -1);

                backSet.put(randomA, randomQ);
            }
        } else {
            if (fragmentActivity != null) {
                fragmentActivity.onBackPressed();
            }
        }

        toggleQ = -1;
        toggleA = -1;
    }

    private void setVisibleAllFrames(int visibility){
        // frontSet always has 5 entries, so this covers all ten frames, question slot i and answer
        // slot i+5 together.
        for (int i=0;i<frontSet.size();i++){
            frameLayouts[i].setVisibility(visibility);
            frameLayouts[i + 5].setVisibility(visibility);
        }
    }

    private void checkAllToggles(boolean check){
        for (int i=0;i<frontSet.size();i++){
            toggleButtons[i].setChecked(check);
            toggleButtons[i + 5].setChecked(check);
        }
    }

    private void calculateWebViewSize(){
        orientation = fragmentActivity.getResources().getConfiguration().orientation;

        DisplayMetrics metrics = new DisplayMetrics();

        Display display = ((WindowManager) mainView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        //размер экрана
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;

        // Landscape lays the cards out as 2 rows of 5, portrait as 5 rows of 2. Example: a
        // 1080x1920 px portrait screen at density 3 is 360x640 dp, giving height 640/5-8-40 = 80
        // and width 360/2-8 = 172.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewHeight = (int) (height / metrics.density) / 2 - 8 - 40;
            viewWidth = (int) (width / metrics.density / 5) - 8;
        } else{
            viewHeight = (int) (height / metrics.density) / 5 - 8 - 40;
            viewWidth = (int) (width / metrics.density / 2) - 8;
        }
    }

    void drawSet(View mainView){
        // Only the first view passed is bound; later calls reuse the slot views found then.
        if (this.mainView == null){
            setMainView(mainView);
        }

        for (int i=0;i<frontSet.size();i++){
            final Integer id = frontSet.get(i);
            final WebView webView = webViews[i];
            final FrameLayout frame = frameLayouts[i];

            if (id < 0){//empty
                setWebViewContent(webView, "");
                frame.setVisibility(View.INVISIBLE);
            } else {
                final Card card = cards[id];

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The layout type passed to getHtml is 1 in landscape and 2 otherwise.
                        int type = orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                1 :
                                2;
                        String html = card.getHtml(type, deck.getFrontLanguage(), viewWidth, viewHeight, card.getQuestion(), card.getFrontImagePath(deck), false);
                        setWebViewContent(webView, html);
                    }
                });
                // run() is invoked directly, so the HTML is built and loaded on the calling thread
                // before the loop moves on.
                thread.run();
            }
        }

        for (int i=0;i<backSet.size();i++){
            final Integer id = backSet.get(i);
            final WebView webView = webViews[i + 5];
            final FrameLayout frame = frameLayouts[i + 5];

            if (id < 0){//empty
                setWebViewContent(webView, "");
                frame.setVisibility(View.INVISIBLE);
            } else {
                final Card card = cards[id];

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int type = orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                1 :
                                2;
                        // Answer slots render the answer side with the back language and back
                        // image, unlike question slots.
                        String html = card.getHtml(type, deck.getBackLanguage(), viewWidth, viewHeight, card.getAnswer(), card.getBackImagePath(deck), false);
                        setWebViewContent(webView, html);
                    }
                });
                thread.run();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewContent(WebView webView, String html){
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(false);
        // JavaScript is needed because SideWebViewClient calls page functions once each page has
        // loaded.
        webSettings.setJavaScriptEnabled(true);

        // Relative references in the card HTML resolve against the flashcards folder of the app
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/flashcards/", html, "text/html", "utf-8", null);
    }

    void setFragmentActivity(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        // A new SoundsPool, and so a fresh load of every effect, is created on each call.
        soundsPool = new SoundsPool(fragmentActivity);

    }

    public void setMainView(View mainView){
        this.mainView = mainView;

        // Fresh arrays are built so that no views from an earlier layout stay referenced.
        frameLayouts = new FrameLayout[]{null, null, null, null, null, null, null, null, null, null};
        toggleButtons = new ToggleButton[]{null, null, null, null, null, null, null, null, null, null};
        webViews = new WebView[]{null, null, null, null, null, null, null, null, null, null};

        for (int i=0;i<10;i++){
            frameLayouts[i] = (FrameLayout) mainView.findViewWithTag("frame" + i);

            toggleButtons[i] = (ToggleButton) mainView.findViewWithTag("ToggleButton" + i);
            toggleButtons[i].setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v){
                    final HashMap<String, String> myHashAlarm = new HashMap<>();
                    try {
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end of wakeup message ID");
                        TTSController controller = ((App)fragmentActivity.getApplication()).getTtsController();

                        String tag = v.getTag().toString();
                        // The last character of the tag (ToggleButton0..ToggleButton9) gives the
                        // slot index 0..9.
                        int id = Integer.valueOf(tag.substring(tag.length()-1));

                        // Question slots speak the question text with the front TTS engine and
                        // front locale; answer slots map index 5..9 back to answer slot 0..4 and
                        // speak the answer with the back engine and locale.
                        if (id<5) {
                            TextToSpeech tts = controller.getTtsFront();
                            tts.setLanguage(deck.getFrontLocale());
                            // A press while the engine is already speaking is ignored; otherwise
                            // QUEUE_FLUSH replaces anything queued, and Html.fromHtml turns the
                            // stored markup into plain text.
                            if (!tts.isSpeaking()) {
                                tts.speak(Html.fromHtml(deck.getCards()[frontSet.get(id)].getQuestion()).toString(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                            }
                        } else {
                            TextToSpeech tts = controller.getTtsBack();
                            tts.setLanguage(deck.getBackLocale());
                            if (!tts.isSpeaking()) {
                                tts.speak(Html.fromHtml(deck.getCards()[backSet.get(id-5)].getAnswer()).toString(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                        flashcardsHelper.sendToast(appContext.getString(R.string.WrongTTS));
                    }
                    return true;
                }
            });

            webViews[i] = (WebView) mainView.findViewWithTag("cardWebView" + i);
            webViews[i].setOnLongClickListener(this);
            webViews[i].setWebViewClient(new SideWebViewClient());
            webViews[i].setWebChromeClient(new SideWebChromeClient());
            webViews[i].setScrollbarFadingEnabled(true);
            webViews[i].setVerticalScrollBarEnabled(false);
            webViews[i].setHorizontalScrollBarEnabled(false);
        }

        // Requires fragmentActivity to be set first, since the orientation is read from its
        // resources.
        calculateWebViewSize();

        setVisibleAllFrames(View.VISIBLE);
        checkAllToggles(false);
    }

    /**
     * Class for handling changes to the WebView content.
     * @exclude
     *
     */
    public class SideWebViewClient extends WebViewClient {
        /**
         * After the page has loaded in the webview it injects some javascript
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // These calls go to functions that the loaded card page must define; they run only
            // after the page has finished loading.
            view.loadUrl("javascript:setIsiPad(" + isTablet() + ")");
            view.loadUrl("javascript:adjustCardHtmlSize()");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the requested URL itself.
            return false;
        }
    }

    /**
     * Is the device running a tablet or phone.
     *
     * @return True if device is a tablet.
     */
    private boolean isTablet() {
        if (fragmentActivity != null) {
            // SCREENLAYOUT_SIZE_MASK keeps only the size bits, and a size of large or above counts
            // as a tablet; without an activity the answer is false.
            int screenSize = fragmentActivity.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean tablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            return tablet;
        } else {
            return false;
        }
    }


    /**
     * index 0..4 selects a question slot and 5..9 an answer slot; selecting in a column unchecks
     * its previous choice. Returns 1 when every slot in both maps is -1 and 0 otherwise.
     */
    public int clickCard(int index) {
        if (index<5){//qw
            if (toggleQ>-1) {
                toggleButtons[toggleQ].setChecked(false);
            }
            toggleQ = index;
            toggleButtons[toggleQ].setChecked(true);
        }

        if (index>4){//aw
            if (toggleA>-1) {
                toggleButtons[toggleA+5].setChecked(false);
            }
            toggleA = index-5;
            toggleButtons[toggleA+5].setChecked(true);
        }

        if (toggleQ > -1 && toggleA >-1){
            Card card = cards[frontSet.get(toggleQ)];
            Card aCard = cards[backSet.get(toggleA)];

            // Two different cards also count as a match when their weak matching keys agree on
            // side 0 or on side 1, so duplicate questions or answers can pair with either card.
            boolean isEqual = card.weakMatchingKeyForSide(0).equals(aCard.weakMatchingKeyForSide(0));
            isEqual = isEqual ? true : card.weakMatchingKeyForSide(1).equals(aCard.weakMatchingKeyForSide(1));

            if (frontSet.get(toggleQ).equals(backSet.get(toggleA)) || isEqual){
                soundsPool.playRightBeep();
                // A correct pair credits only the question card, since both slots hold the same
                // card or one with an equal key.
                addConfidenceIndirectAnswer(frontSet.get(toggleQ),true);
                frontSet.put(toggleQ, -1);
                backSet.put(toggleA, -1);
                // Must run before toggleQ and toggleA are reset below, because it reads them to
                // find the slots to hide.
                hidePairedCards();
            } else {
                soundsPool.playFail();
                addConfidenceIndirectAnswer(frontSet.get(toggleQ),false);
                // A wrong pair records a wrong answer on both cards involved.
                addConfidenceIndirectAnswer(backSet.get(toggleA),false);
            }

            toggleQ = -1;
            toggleA = -1;

            checkAllToggles(false);
        }

        // Answer slots are checked too, although matches always clear one slot in each map at the
        // same time.
        int isFinish = 1;
        for (int i=0;i<frontSet.size();i++){
            if (frontSet.get(i) > -1 || backSet.get(i) > -1){
                isFinish = 0;
            }
        }

        return isFinish;
    }

    private void hidePairedCards(){
        setWebViewContent(webViews[toggleQ], "");
        setWebViewContent(webViews[toggleA+5], "");
        frameLayouts[toggleQ].setVisibility(View.INVISIBLE);
        frameLayouts[toggleA+5].setVisibility(View.INVISIBLE);
    }

    private void addConfidenceIndirectAnswer(Integer id, boolean isRight) {
        // id is an index into cards, taken from frontSet or backSet; the confidence change is
        // saved at once.
        Card card = cards[id];
        card.getConfidence().addIndirectAnswer(isRight, false);
        card.saveConfidence();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes every long press on the card WebViews, so they do no default
        // long-press handling.
        return true;
    }
}
