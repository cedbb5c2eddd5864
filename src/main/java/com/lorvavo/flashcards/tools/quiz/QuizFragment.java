/*
 * Runs one quiz screen on top of the application-wide QuizController. The fragment hands the
 * controller its inflated view, lets it start a full or mini set when no quiz is running, and asks
 * it to draw the current question. Taps on the four answer toggles reach the controller one second
 * later, and when no question is left the results screen opens. A zero deck id or a failed draw
 * sends the user back instead.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;

public class QuizFragment extends Fragment {

    private static final String LOG_TAG = QuizFragment.class.getName();
    private App app;
    private View mainView;
    private long id;
    private QuizController quizController;
    private QuizItem reviewItem;
    private Handler mHandler = new Handler();

    private boolean miniQuiz = false;
    private boolean review   = false;

    /**
     * Values go straight into fields rather than an arguments bundle, so they survive activity
     * recreation only through the retained instance set in onCreate.
     */
    public static QuizFragment newInstance(long id, QuizItem reviewItem, boolean miniQuiz, boolean review) {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "newInstance");
        QuizFragment fragment = new QuizFragment();
        fragment.id = id;
        fragment.reviewItem = reviewItem;
        fragment.miniQuiz = miniQuiz;
        fragment.review = review;
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

    @Override
    public void onStop() {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onStop");
        if (quizController != null) quizController.stopSpeak();
        super.onStop();
    }

    public  void init() {

        app = (App) getActivity().getApplication();
        quizController = app.getQuizController();
        // The controller is shared through App and outlives this fragment, so it must be pointed
        // at the new view before it sizes or draws anything.
        quizController.setMainView(mainView);

        quizController.calculateWebViewSize();

        // A set already in process is resumed, not restarted, for example after the view is
        // recreated. A review entry never starts a set; it only draws the given item.
        if (!quizController.isInProcess()) {
            quizController.setMiniQuiz(miniQuiz);
            if (!review) {
                if (miniQuiz) {
                    quizController.startMiniSet();
                } else {
                    quizController.startNewSet();
                }
            }
        }
        drawQuiz();
    }

    private void drawQuiz() {

        try {
            // A negative result means there is nothing to draw, so the screen is left the same way
            // as after an exception.
            if (quizController.drawQuiz(reviewItem, review) < 0) {
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().onBackPressed();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onCreateView");
        mainView = inflater.inflate(R.layout.quiz_fragment, container, false);

        // A zero id means no deck was given. The view is still returned so the framework gets a
        // layout while going back.
        if (id == 0) {
            getActivity().onBackPressed();
        } else {
            init();
            initToggles();
        }
        return mainView;
	}

    private  void initToggles() {
        // Buttons are looked up by the tags "ToggleButton0" to "ToggleButton3". A missing one is
        // skipped.
        for (int i = 0; i < 4; i++) {
            ToggleButton tb = (ToggleButton) mainView.findViewWithTag("ToggleButton" + i);
            if (tb != null) {
                tb.setOnClickListener(toggleOnClickListener);
            }
        }
    }

    private View.OnClickListener toggleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final QuizController quizController = app.getQuizController();
            // Toggles are disabled at once so taps during the one-second delay cannot submit a
            // second answer.
            quizController.disableToggles();
            final String tag = v.getTag().toString();
            // The index is the tag's last character, so "ToggleButton2" gives 2. This works only
            // for single-digit suffixes.
            final int answerIndex = Integer.valueOf(tag.substring(tag.length()-1));
            ToggleButton tb = (ToggleButton) v;

            //Always set it on to prevent awkward experience when user quickly clicks
            //same button many times. It will look like its skipping from 0 to 1/0 and not
            //from 0 to 1/1. 1/1 == clicked again - same answer.
            tb.setChecked(true);

            // With instagrade on, the chosen option is highlighted immediately, while the answer
            // itself is applied one second later.
            if (quizController.isInstagrade()) {
                quizController.hilightAnswer(answerIndex, false);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A negative result means no question is left, so the results are shown for
                    // the current activity.
                    if (quizController.clickAnswer(answerIndex) < 0) {
                        quizController.showResults((FlashcardsActivity)getActivity());
                    }
                }
            }, 1000L);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.game_quiz_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                ((FlashcardsActivity) getActivity()).back();
                return true;
            case R.id.action_prev:
                quizController.prevItem(false);
                // A null review item makes the controller draw whatever item it points at after
                // the move.
                quizController.drawQuiz(null, review);
                return true;
            case R.id.action_next:
                quizController.nextItem(false);
                quizController.drawQuiz(null, review);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
