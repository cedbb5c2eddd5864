/*
 * Shows a deck's quiz landing screen. It binds the app-wide quiz controller to the deck and offers
 * two buttons that push a quiz fragment onto the activity's stack. It also displays the total,
 * today's and last scores, read from per-deck JSON in the activity's preferences. A toolbar menu
 * toggles the controller's instagrade and switch-sides flags. newInstance must supply a nonzero
 * deck id, or creation backs out.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Quiz extends Fragment {
	private static final String LOG_TAG = Quiz.class.getName();

	private View mainView;
	private QuizController quizController;
	private long deck_id;
	private QuizItem reviewItem = null;

	/**
	 * The values are set straight on the fields rather than through fragment arguments, so they
	 * survive only because onCreate retains the instance.
	 */
	public static Quiz newInstance(long deck_id, QuizItem reviewItem) {
		if (Installation.IS_DEBUG) {
			Log.d(LOG_TAG, "newInstance");
		}
		Quiz f = new Quiz();
		f.deck_id = deck_id;
		f.reviewItem = reviewItem;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Installation.IS_DEBUG) {
			Log.d(LOG_TAG, "onCreate");
		}
		super.onCreate(savedInstanceState);
		// Retention keeps deck_id and reviewItem across configuration changes; a fragment
		// recreated by the system without newInstance has deck_id 0 and is backed out of below.
		setRetainInstance(true);
		if (deck_id == 0)
			getActivity().onBackPressed();
		else
			init();
		setHasOptionsMenu(true);
	}

	public void init() {
		if (Installation.IS_DEBUG) {
			Log.d(LOG_TAG, "init() : deck_id = " + deck_id);
		}
		try {
			quizController = ((App) getActivity().getApplication())
					.getQuizController();
			quizController.setFragmentActivity(getActivity());
			// A null reviewItem passes true here, the same condition that later enables the
			// options menu.
			quizController.initDeck(deck_id, reviewItem == null);
			setRetainInstance(true);
			setHasOptionsMenu(true);
		} catch (NullPointerException e) {
			e.printStackTrace();
			if (e.getMessage() != null)
				Log.e(LOG_TAG, e.getMessage());
			getActivity().onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Installation.IS_DEBUG) {
			Log.d(LOG_TAG, "onCreateView");
		}
		mainView = inflater.inflate(R.layout.quiz, container, false);
		// Same deck guard as onCreate; the buttons are wired only when a real deck was given.
		if (deck_id == 0)
			getActivity().onBackPressed();
		else
			initNavigationButtons();
		return mainView;
	}

	public void initNavigationButtons() {
		((Button) mainView.findViewById(R.id.buttonStartLastQuiz))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The validity check and the third newInstance argument use the same flag:
						// false for this button, true for the mini quiz button.
						if (quizController.isValidQuiz(false)) {
							QuizFragment quiz = QuizFragment.newInstance(
									deck_id, null, false, false);
							((FlashcardsActivity) getActivity())
									.addFragmentToStack(quiz);
						}
					}
				});
		((Button) mainView.findViewById(R.id.buttonStartMiniQuiz))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (quizController.isValidQuiz(true)) {
							QuizFragment quiz = QuizFragment.newInstance(
									deck_id, null, true, false);
							((FlashcardsActivity) getActivity())
									.addFragmentToStack(quiz);
						}
					}
				});
	}

	public void initScores() {
		double totalScore;
		double todayScore;
		double lastScore;
		TextView total_score_view = (TextView) mainView
				.findViewById(R.id.totalScore);
		TextView today_score_view = (TextView) mainView
				.findViewById(R.id.todayScore);
		TextView last_score_view = (TextView) mainView
				.findViewById(R.id.lastScore);
		SharedPreferences quiz_summary_prefs = getActivity().getPreferences(
				Activity.MODE_PRIVATE);
		// For deck 42 the key is "quiz42"; if it is absent, "{}" parses to an empty object and all
		// three scores show 0.
		String key = "quiz" + deck_id;
		try {
			JSONObject jo = new JSONObject(quiz_summary_prefs.getString(key,
					"{}"));
			// Last and today scores count only if their stored date is today; a missing date
			// becomes 0 (the epoch), which isToday rejects, so the score falls back to 0.
			lastScore = DateUtils
					.isToday(jo.has(getActivity().getString(
							R.string.lastScoreDate)) ? jo.getLong(getActivity()
							.getString(R.string.lastScoreDate)) : 0) ? jo
					.has(getActivity().getString(R.string.lastScore)) ? jo
					.getDouble(getActivity().getString(R.string.lastScore))
					: 0 : 0;
			todayScore = DateUtils
					.isToday(jo.has(getActivity().getString(
							R.string.todayScoreDate)) ? jo.getLong(getActivity()
							.getString(R.string.todayScoreDate)) : 0) ? jo
					.has(getActivity().getString(R.string.todayScore)) ? jo
					.getDouble(getActivity().getString(R.string.todayScore))
					: 0 : 0;
			// The total score has no date check and stays until it is overwritten.
			totalScore = jo
					.has(getActivity().getString(R.string.totalScore)) ? jo
					.getDouble(getActivity().getString(R.string.totalScore)) : 0;

			// Locale.US keeps a dot separator regardless of device locale, e.g. 87.46 renders as
			// "87.5%".
			total_score_view.setText(String.format(Locale.US, "%.1f%%",
					totalScore));
			today_score_view.setText(String.format(Locale.US, "%.1f%%",
					todayScore));
			last_score_view.setText(String.format(Locale.US, "%.1f%%",
					lastScore));
		} catch (JSONException e) {
			// Malformed stored JSON only prints the trace; the three views keep their previous
			// text.
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads preferences on every resume so the displayed scores match whatever is stored
		// when the screen returns.
		initScores();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Existing items are removed first; in review mode nothing is added, so the menu stays
		// empty.
		menu.clear();
		if (reviewItem == null) {
			inflater.inflate(R.menu.quiz_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
			// Icons are set from the controller's current flags so they match state kept in the
			// app-wide controller.
			setInstagradeIcon(menu.findItem(R.id.action_instagrade),
					quizController.isInstagrade());
			setSwitchSideIcon(menu.findItem(R.id.action_switch_sides),
					quizController.isSwitch_sides());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		case R.id.action_switch_sides:
			switchSides(item);
			return true;
		case R.id.action_instagrade:
			changeInstagrade(item);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void changeInstagrade(MenuItem item) {
		// Flips the controller flag and passes the new value straight to the icon instead of
		// reading it back.
		boolean instagrade = !quizController.isInstagrade();
		quizController.setInstagrade(instagrade);
		setInstagradeIcon(item, instagrade);
	}

	private void setInstagradeIcon(MenuItem item, boolean instagrade) {
		if (instagrade)
			item.setIcon(R.drawable.tb_instagrade);
		else
			item.setIcon(R.drawable.tb_instagrade_off);
	}

	private void switchSides(MenuItem item) {
		boolean switch_sides = !quizController.isSwitch_sides();
		quizController.setSwitch_sides(switch_sides);
		setSwitchSideIcon(item, switch_sides);
	}

	private void setSwitchSideIcon(MenuItem item, boolean switch_sides) {
		if (switch_sides)
			item.setIcon(R.drawable.tb_switchsides2);
		else
			item.setIcon(R.drawable.tb_switchsides1);
	}

}
