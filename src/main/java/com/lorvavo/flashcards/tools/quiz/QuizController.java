/*
 * Drives one multiple-choice quiz screen as a single shared instance: it loads a deck, builds a
 * QuizSetController for it, and renders the current QuizItem into five WebViews, slot 4 for the
 * prompt and slots 0–3 for the answer choices. The activity must be set before the main view, and
 * a deck must be loaded by then, because speech setup reads both the activity and the deck's
 * locales. A tap goes through clickAnswer, which grades the item, advances the set and redraws
 * through drawQuiz; drawQuiz also colors the right and chosen answers and updates the counter.
 * Prompt audio comes from a stored clip when that side has one, otherwise from the TTS engine for
 * the active side. showResults keeps the best scores per deck in preferences and opens the results
 * fragment.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.games.SoundsPool;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.tts.TTSController;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizController {
    private FlashcardsHelper flashcardsHelper;
    private static final String LOG_TAG = QuizController.class.getName();
    @SuppressLint("StaticFieldLeak")
    private static QuizController quizController;
    /**
     * When true the back side is the prompt and front sides are the choices; it also selects the
     * back TTS engine and locale.
     */
    private boolean switch_sides = false;
    /**
     * When true, every drawn item that has an answer is colored at once instead of just showing
     * the chosen toggle as checked.
     */
    private boolean instagrade = true;
    /**
     * Set by clickAnswer and cleared when a new set or mini set starts or results are shown.
     */
    private boolean inProcess = false;
    /**
     * Passed to every QuizSetController call to choose which item list is stepped through and
     * counted.
     */
    private boolean miniQuiz = false;
    /**
     * Last flag given to drawQuiz; in review, highlighting plays no sound and unanswered items get
     * disabled toggles.
     */
    private boolean review = false;

    private TextView fc_speak;
    private Context appContext;
    /**
     * These three arrays hold five slots each: indexes 0–3 are answer choices and index 4 is the
     * prompt.
     */
    private ToggleButton[] toggleButtons;
    private WebView[] webViews;
    private FrameLayout[] frameLayouts;

    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;
    private Deck deck;
    private QuizSetController quizSetController;
    private View mainView;
    private FlashcardsActivity fragmentActivity;
    private SoundsPool soundsPool;

    /**
     * Static so getViewWidth and getViewHeight work without an instance; filled in dp by
     * calculateWebViewSize.
     */
    private static int viewWidth, viewHeight;
    private QuizItem quizItem;
    /**
     * Fixed value passed to card HTML and the TTS progress listener whatever the device
     * orientation.
     */
    final static int cardOrientation = Configuration.ORIENTATION_LANDSCAPE;

    private QuizController(Context context) {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "QuizController");
        appContext = context;
        flashcardsHelper = FlashcardsHelper.getInstance(context);

    }

    public static QuizController getInstance(Context context) {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getInstance");
        if (quizController == null) {
            quizController = new QuizController(context);
        }
        return quizController;
    }

    /**
     * Each call also creates a fresh SoundsPool for the right and fail sounds.
     */
    void setFragmentActivity(FragmentActivity fragmentActivity) {
        this.fragmentActivity = (FlashcardsActivity)fragmentActivity;

        soundsPool = new SoundsPool(appContext);
        return;
    }

    /**
     * Reloads only when no deck is loaded yet or createNew is set; it then resets grading and side
     * options and starts a new set so an item is ready before the view is drawn.
     */
    void initDeck(long deckId, boolean createNew) {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "initDeck(id:" + deckId + ", startNew:" + createNew + ")");
        if (deck == null || createNew) {
            deck = flashcardsHelper.getCurrentDeck(deckId);
            instagrade = true;
            switch_sides = false;
            startNewSet();
        }
        return;
    }

    public View getMainView() {
        return mainView;
    }

    /**
     * Binds views by tag: "frame0".."frame3" and matching toggles and web views form the choice
     * slots, the untagged-number set forms the prompt slot.
     */
    public void setMainView(View view) {
        mainView = view;

        frameLayouts = new FrameLayout[] {null, null, null, null, null};
        toggleButtons = new ToggleButton[] {null, null, null, null, null};
        webViews = new WebView[] {null, null, null, null, null};
        for (int j = 0; j < 4; j++) {
            frameLayouts[j] = mainView.findViewWithTag("frame" + j);
            toggleButtons[j] = mainView.findViewWithTag("ToggleButton" + j);
            webViews[j] = mainView.findViewWithTag("cardWebView" + j);
            webViews[j].setOnLongClickListener(null);
            webViews[j].setWebViewClient(new SideWebViewClient());
            webViews[j].setWebChromeClient(new SideWebChromeClient());
        }
        frameLayouts[4] = mainView.findViewWithTag("frame");
        toggleButtons[4] = mainView.findViewWithTag("ToggleButton");
        webViews[4] = mainView.findViewWithTag("cardWebView");
        webViews[4].setOnLongClickListener(null);
        webViews[4].setWebViewClient(new SideWebViewClient());
        webViews[4].setWebChromeClient(new SideWebChromeClient());

        fc_speak = (TextView)mainView.findViewById(R.id.fc_speak);
        // Needs fragmentActivity and deck already set, since it reads the application's TTS
        // controller and the deck locales.
        initTTS();
    }

    private void initTTS() {
        TTSController ttsController = ((App)fragmentActivity.getApplication()).getTtsController();
        try {
            int result;
            Locale locale = null;
            // The prompt side decides the engine: back engine and back locale when sides are
            // switched, front ones otherwise; the setLanguage result is only logged.
            if (switch_sides) {
                textToSpeech = ttsController.getTtsBack();
                locale = deck.getBackLocale();
                result = textToSpeech.setLanguage(locale);
            }
            else {
                textToSpeech = ttsController.getTtsFront();
                locale = deck.getFrontLocale();
                result = textToSpeech.setLanguage(locale);
            }
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, String.format("textToSpeech.setLanguage(%s) = %s", locale, result));
            ttsController.setProgressListener(textToSpeech, fc_speak, fragmentActivity, cardOrientation);
            fc_speak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onClick");
                    // A tap starts speech only when neither the engine is speaking nor a clip is
                    // held; otherwise it stops both.
                    if (!textToSpeech.isSpeaking() && mediaPlayer == null)
                        startSpeak();
                    else
                        stopSpeak();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e(LOG_TAG, e.getMessage());
            fc_speak.setVisibility(View.GONE);
            flashcardsHelper.sendToast(appContext.getString(R.string.WrongTTS));
        }
        // disable TTS for Chrome OS
        if (App.isChromeOS()) {
            fc_speak.setVisibility(View.GONE);
        }
    }

    /**
     * Speaks the current prompt side, preferring the card's stored sound for that side over TTS.
     */
    private void startSpeak() {
        final Card card = quizItem.getCard();
        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
        // The utterance id lets the progress listener set on this engine recognize when this
        // utterance ends.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end of wakeup message ID");

        // Side sound index 1 is the back, 0 the front, matching the side shown as prompt.
        final Media sound = switch_sides ? card.getSideSound(1) : card.getSideSound(0);
        // play audio clip instead of TTS
        if (sound != null) {
            final String url = sound.getIsStored();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    fc_speak.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound, 0);
                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The stored value's first six characters are dropped and the rest is
                        // opened as a file path.
                        FileInputStream fileInputStream = new FileInputStream(url.substring(6));
                        FileDescriptor fileDescriptor = fileInputStream.getFD();
                        mediaPlayer.setDataSource(fileDescriptor);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        fc_speak.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound_speak, 0);
                        // Close the input streams
                        fileInputStream.close();

                    } catch (IOException e) {
                        // On failure only the trace is printed; mediaPlayer stays non-null, so the
                        // next tap goes to stopSpeak and releases it.
                        e.printStackTrace();
                    }

                }
            });
            // run() executes the runnable on the calling thread, so opening, preparing and
            // starting playback all finish before startSpeak returns.
            t.run();
        }
        // use TTS
        else loop: {
            if (textToSpeech.isSpeaking()) break loop;
            if (switch_sides) {
                // Card text is HTML, so it is reduced to plain text first; QUEUE_FLUSH drops
                // anything still queued.
                textToSpeech.speak(Html.fromHtml(card.getAnswer()).toString(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            } else {
                textToSpeech.speak(Html.fromHtml(card.getQuestion()).toString(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            }
        }

    }

    /**
     * The null checks matter because initDeck reaches this through nextItem before setMainView has
     * bound fc_speak or chosen an engine.
     */
    void stopSpeak() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Clearing the field is what tells the speak button handler that no clip is playing.
            mediaPlayer = null;
        }
        if (textToSpeech != null && textToSpeech.isSpeaking())
            textToSpeech.stop();
        if (fc_speak != null)
            fc_speak.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound, 0);
    }

    /**
     * Asks the set controller to build the mini set for the current side, then moves to its first
     * item.
     */
    void startMiniSet() {
        quizSetController.initMiniSet(switch_sides);
        nextItem(false);
        inProcess = false;
        return;
    }

    void startNewSet() {
            // Replaces the set controller, dropping all progress, then loads the first item.
            applyNewSet();
            nextItem(false);
            inProcess = false;
            return;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewContent(WebView webView, String html) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        // The asset base URL lets relative paths in the card HTML resolve from the flashcards
        // asset folder; JavaScript is enabled for the calls made in onPageFinished.
        webView.loadDataWithBaseURL("file:///android_asset/flashcards/", html, "text/html", "utf-8", null);
        return;
    }

    private void applyNewSet() {
        quizSetController = new QuizSetController(deck, switch_sides);
        return;
    }

    /**
     * Returns -1 when there is neither a new item nor a current one, else 0; a null argument
     * redraws the current item, a non-null one becomes current and the set controller is moved to
     * it.
     */
    int drawQuiz(QuizItem quizItem, boolean _review) {
        review = _review;
        if (quizItem == null) {
            if (this.quizItem == null)
                return -1;
        }
        else {
            this.quizItem = quizItem;
            quizSetController.setCurrentByItem(this.quizItem, miniQuiz);
        }
        // All four slots are first reset to clickable, unchecked and framed before content and
        // highlighting are applied.
        enableToggles();
        SparseArray<Card> answersSparseArray = this.quizItem.getAnswersHashMap();
        SparseArray<String> answersHtmlSparseArray = this.quizItem.getAnswersHtmlHashMap();

        Card card = this.quizItem.getCard();
        loadWebViewInThread(webViews[4], card, true);

        for (int i = 0; i < 4; i++) {
            Card answerCard = null;
            // A slot hidden for an earlier question with fewer answers is shown again.
            toggleButtons[i].setVisibility(View.VISIBLE);
            // Items without prebuilt answer HTML render each choice from its card; otherwise the
            // HTML strings are used, and a slot with no entry is hidden.
            if (answersHtmlSparseArray.size() == 0) {
                answerCard = answersSparseArray.get(i, null);
                if (answerCard == null)
                    hideToggle(i);
                else
                    loadWebViewInThread(webViews[i], answerCard, false);
            }
            else {
                String answerHtml = answersHtmlSparseArray.get(i, null);
                if (answerHtml == null)
                    hideToggle(i);
                else
                    loadHtml(webViews[i], answerHtml);
            }
            // An answer index of -1 means the item is not answered yet.
            int rightAnswerIndex = this.quizItem.getAnswerIndex();
            if (rightAnswerIndex > -1) {
                // quizItem here is the argument, so an item passed in directly is always
                // highlighted; clickAnswer passes null, so then only instagrade or review
                // highlights, otherwise the chosen toggle is just checked.
                if (instagrade || quizItem != null || review) {
                    hilightAnswer(rightAnswerIndex, review);
                }
                else {
                    toggleButtons[rightAnswerIndex].setChecked(true);
                }
            } else {
                // In review, unanswered items stay unclickable.
                if (review) disableToggles();
                else enableToggles();
            }
        }
        // The controller's index is zero-based, so index 0 of 10 shows "1/10".
        int current = quizSetController.getCurrentItem() + 1;
        int total = quizSetController.getItemsCount(miniQuiz);
        TextView tv_counter = ((TextView)mainView.findViewById(R.id.tv_counter));
        tv_counter.setText(String.format(Locale.getDefault(), "%d/%d", current, total));

        return 0;
    }

    /**
     * The prompt is rendered at twice the stored size, choices at the stored size; switch_sides
     * decides which side each shows. run() executes on the calling thread, so the page load is
     * requested before this returns.
     */
    private void loadWebViewInThread(final WebView webView, final Card card, final boolean question) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (question) {
                    if (switch_sides) {
                        setWebViewContent(webView, card.getHtml(cardOrientation, deck.getBackLanguage(), viewWidth * 2, viewHeight*2, card.getAnswer(), card.getBackImagePath(deck), false));
                    }
                    else {
                        setWebViewContent(webView, card.getHtml(cardOrientation, deck.getFrontLanguage(), viewWidth * 2, viewHeight*2, card.getQuestion(), card.getFrontImagePath(deck), false));
                    }
                }
                else {
                    if (switch_sides) {
                        setWebViewContent(webView, card.getHtml(cardOrientation, deck.getFrontLanguage(), viewWidth, viewHeight, card.getQuestion(), card.getFrontImagePath(deck), false));
                    } else {
                        setWebViewContent(webView, card.getHtml(cardOrientation, deck.getBackLanguage(), viewWidth, viewHeight, card.getAnswer(), card.getBackImagePath(deck), false));
                    }
                }
            }
        });
        t.run();
    }

    private void loadHtml(WebView webView, String html) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                setWebViewContent(webView, html);
            }
        });
        t.run();
    }

    /**
     * Computes per-slot size in dp: four rows and two columns. Example: a 1080x1920 portrait
     * display at density 3 gives height 1920/3/4 - 56 = 104 and width 1080/3/2 - 8 = 172; both
     * orientation branches apply the same formula.
     */
    void calculateWebViewSize() {
        int currentOrientation = fragmentActivity.getResources().getConfiguration().orientation;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ( (WindowManager) mainView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (height / metrics.density) / 4 - 16 - 40;
            width = (int) (width / metrics.density / 2) - 8;
        } else {
            height = (int) (height / metrics.density) / 4 - 16 - 40;
            width = (int) ((width / metrics.density)/2) - 8 ;
        }
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Stops any audio, then takes the next item; the result can be null, which later makes
     * drawQuiz return -1.
     */
    void nextItem(boolean dbPerform) {
        stopSpeak();
        quizItem = quizSetController.getNextItem(dbPerform, miniQuiz);
        return;
    }

    void prevItem(boolean dbPerform) {
        stopSpeak();
        quizItem = quizSetController.getPrevItem(dbPerform, miniQuiz);
        return;
    }

    /**
     * Records the choice, grades it against the item's right index, stores wrong items with the
     * set controller, then advances with persistence and draws the next item.
     */
    int clickAnswer(int chosenIndex) {
        stopSpeak();
        inProcess = true;
        quizItem.setAnswerIndex(chosenIndex);
        quizItem.setRight(quizItem.getRightAnswerIndex() == chosenIndex);

        if (!quizItem.isRight())
            quizSetController.putWrongItem(quizItem);

        // The chosen toggle is unchecked before redraw so it doesn't carry over into the next
        // item.
        toggleButtons[chosenIndex].setChecked(false);

        nextItem(true);

        // Returns -1 when there was no next item, since the current item is then null.
        return drawQuiz(null, review);
    }

    public void showResults(FlashcardsActivity fragmentActivity) {
        // Scores are saved before the results fragment is shown; the passed activity replaces the
        // stored one.
        saveQuizScores(fragmentActivity);
        inProcess = false;
        this.fragmentActivity = fragmentActivity;
        QuizResultFragment quizResultFragment = QuizResultFragment.newInstance(quizSetController, miniQuiz, deck.getId());
        this.fragmentActivity.addFragmentToStack(quizResultFragment);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveQuizScores(FlashcardsActivity fragmentActivity) {
        SharedPreferences settings = fragmentActivity.getPreferences(Context.MODE_PRIVATE) ;
        try {
            // Scores are one JSON object per deck under "quiz" plus the deck id; field names come
            // from string resources.
            String key = "quiz"+deck.getId();
            String stringJSON = settings.getString(key, "{}");
            JSONObject scoresObject = new JSONObject(stringJSON);

            double lastScore  = quizSetController.getScore();
            scoresObject.put(fragmentActivity.getString(R.string.lastScore), lastScore);
            double score;
            long date;

            Date now = new Date();
            date = now.getTime();
            scoresObject.put(fragmentActivity.getString(R.string.lastScoreDate), date);

            date = 0;
            if (scoresObject.has(fragmentActivity.getString(R.string.todayScoreDate))) {
                date = scoresObject.getLong(fragmentActivity.getString(R.string.todayScoreDate));
            }
            // Today's best is replaced only when the new score beats it; a stored date from
            // another day compares against 0. Example: today 0.6 stored, new 0.8 saves; yesterday
            // 0.9 stored, new 0.5 saves; new 0 never saves.
            boolean saveTodayResults = lastScore > (DateUtils.isToday(date) && scoresObject.has(fragmentActivity.getString(R.string.todayScore)) ? scoresObject.getDouble(fragmentActivity.getString(R.string.todayScore)) : 0);
            if (saveTodayResults) {
                scoresObject.put(fragmentActivity.getString(R.string.todayScore), lastScore);
                scoresObject.put(fragmentActivity.getString(R.string.todayScoreDate), now.getTime());
            }

            score = 0;
            if (scoresObject.has(fragmentActivity.getString(R.string.totalScore))) {
                score = scoresObject.getDouble(fragmentActivity.getString(R.string.totalScore));
            }
            // The total best is kept across days and replaced only by a strictly higher score.
            boolean saveTotalResult = lastScore > score;
            if (saveTotalResult) {
                scoresObject.put(fragmentActivity.getString(R.string.totalScore), lastScore);
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, scoresObject.toString());
            // apply() writes to disk in the background without reporting errors.
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void disableToggles() {
        for (int i = 0; i < 4; i++) {
            disableToggle(i);
        }
    }

    /**
     * Clears any highlight color, and leaves the slot unchecked and not clickable.
     */
    private void disableToggle(int i) {
        webViews[i].setBackgroundColor(Color.TRANSPARENT);
        toggleButtons[i].setClickable(false);
        toggleButtons[i].setChecked(false);
    }

    private void enableToggles() {
        for (int i = 0; i < 4; i++) {
            enableToggle(i);
        }
    }

    private void hideToggle(int i) {
        // INVISIBLE keeps the slot's space, so the grid layout does not shift when an item has
        // fewer answers.
        toggleButtons[i].setVisibility(View.INVISIBLE);
    }

    private void enableToggle(int i) {
        webViews[i].setBackgroundColor(Color.TRANSPARENT);
        ToggleButton toggleButton = toggleButtons[i];
        toggleButton.setChecked(false);
        toggleButton.setClickable(true);
        // Restores the framed background on the slot container.
        frameLayouts[i].setBackground(appContext.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
    }

    boolean isSwitch_sides() {
        return switch_sides;
    }

    /**
     * Changing the side rebuilds the whole set, since items were built for the old prompt side.
     */
    void setSwitch_sides(boolean switch_sides) {
        this.switch_sides = switch_sides;
        startNewSet();
    }

    boolean isInstagrade() {
        return instagrade;
    }

    void setInstagrade(boolean instagrade) {
        this.instagrade = instagrade;
    }

    /**
     * Keeps links inside the card views and calls page scripts once each page loads.
     */
    public class SideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Let the WebView load every URL itself.
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // setIsiPad and adjustCardHtmlSize are script functions of the loaded card page; they
            // receive the tablet flag and resize the content.
            view.loadUrl("javascript:setIsiPad(" + isTablet() + ")");
            view.loadUrl("javascript:adjustCardHtmlSize()");
        }
    }

    /**
     * The index passed in is compared with the item's right index. Example: right 0, passed 2
     * gives slot 0 green, slot 2 red and the fail sound unless notSound is set.
     */
    void hilightAnswer(int correctChoice, boolean notSound) {
        disableToggles();
        if (quizItem.getRightAnswerIndex() == correctChoice) {
            webViews[correctChoice].setBackgroundColor(Color.GREEN);
            if (!notSound) soundsPool.playRightBeep();
        }
        else {
            webViews[quizItem.getRightAnswerIndex()].setBackgroundColor(Color.GREEN);
            webViews[correctChoice].setBackgroundColor(Color.RED);
            if (!notSound) soundsPool.playFail();
        }
    }

    /**
     * Shows page alerts as native dialogs.
     */
    public class SideWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext()).
                    setMessage(message).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).
                    setCancelable(false).create().show();
            // Returning true marks the alert as handled; the page stays blocked until OK calls
            // confirm, and the dialog can't be dismissed otherwise.
            return true;
        }
    }

    public boolean isInProcess() {
        return inProcess;
    }

    void setMiniQuiz(boolean miniQuiz) {
        this.miniQuiz = miniQuiz;
    }

    /**
     * A quiz counts as valid only with at least two items in the chosen list.
     */
    boolean isValidQuiz(boolean originalSet) {
        return quizSetController.getItemsCount(originalSet) > 1;
    }

    private boolean isTablet() {
        if (fragmentActivity != null) {
            // Large and extra-large screen layouts count as tablets.
            return (fragmentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return false;
    }

    static int getViewHeight() {
        return viewHeight;
    }

    static int getViewWidth() {
        return viewWidth;
    }
}
