/*
 * Shows the outcome of a full or mini quiz. The action bar gets the share of right answers, and
 * every QuizItem of the chosen set goes into an expandable list with all groups expanded. Tapping
 * a row pushes a QuizFragment in review mode for that item, and home pops the results together
 * with the screen beneath them. If nothing was answered, or building the list throws, the screen
 * goes back at once.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;

import java.util.ArrayList;
import java.util.Locale;

/// Show results of the quiz - all the questions and what user answered

public class QuizResultFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	/**
	 * The controller and flags live only in fields and outlast recreation through
	 * setRetainInstance in onCreate.
	 */
	public static QuizResultFragment newInstance(QuizSetController quizSetController, boolean miniQuiz, long deck_id ) {
		
		QuizResultFragment qrf = new QuizResultFragment();
		qrf.quizSetController = quizSetController;
		qrf.miniQuiz = miniQuiz;
        qrf.deck_id = deck_id;

		return qrf;
	}
	
	Card []   mCards;
	Deck      mDeck;
    long deck_id;
	ExpandableListView elvResults;	
	View mainView;
	
    // Database
    FlashcardsHelper flashcardsHelper;
 	
    QuizExpandableListAdapter sAdapter;

    Bundle mSavedInstanceState;

    boolean miniQuiz = false;
    QuizSetController quizSetController;

    int firstVisiblePosition = 0;

	static final String LOG_TAG = QuizResultFragment.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mSavedInstanceState = savedInstanceState;
		
		// Get FlashcardsHelper
		flashcardsHelper = FlashcardsHelper.getInstance(getActivity().getApplicationContext());  
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		mainView = inflater.inflate(R.layout.flashcards_deck_item_list, container, false);
		
		try {
			initUI();
		    setCardsInListView();
		} catch (Exception e) {
			e.printStackTrace();

            // The message is checked first because Log.e needs a non-null message string.
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }

            getActivity().onBackPressed();
		}
		
		return mainView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	/**
	 * Counts items graded right, with unanswered null items not counted, and divides by the same
	 * set's item count. For example, 3 right of 8 gives "37.5%". Locale.US keeps a dot as the
	 * decimal separator.
	 */
	private String getPercent() {

        int mItemsCount = quizSetController.getItemsCount(miniQuiz);
        int points = 0;
	    QuizItem[] quizItems = quizSetController.getQuizItems(miniQuiz);
	    for (QuizItem quizItem :quizItems) {
	        Boolean bTmp = quizItem.isRight();
	        if (bTmp != null) {
	            if (bTmp) {
	               points++;
	            }
	        }
	    }
	    return String.format(Locale.US, "%.1f%%",  points * 100.0F / mItemsCount);
	}

	protected void initUI() {
		
		ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Rate : " + getPercent());
        }

		elvResults =  (ExpandableListView) mainView.findViewById(R.id.elv_decks);

	}

	private void  setCardsInListView() {
		
		mDeck = flashcardsHelper.getCurrentDeck(deck_id);
		mCards = mDeck.getCards();


		// Create adapter
		sAdapter = new QuizExpandableListAdapter(getActivity(),
				new ArrayList<>(), new ArrayList<>());

		elvResults = (ExpandableListView) mainView.findViewById(R.id.elv_decks);
        elvResults.setOnChildClickListener(this);
        elvResults.setAdapter(sAdapter);

		// The flag turns false at the first item with a result, but every item is still added to
		// the adapter.
		boolean isNoQuestionsAnswered = true;

		for (QuizItem item: quizSetController.getQuizItems(miniQuiz)) {
			if (isNoQuestionsAnswered) {
				if (item.isRight() != null) {
					isNoQuestionsAnswered = false;
				}
			}
			sAdapter.addItem(item, "quizItem");
		}

		// With no answered question there is nothing to review, so the screen is left even though
		// the list was filled.
		if (isNoQuestionsAnswered) {
			getActivity().onBackPressed();
		}

		sAdapter.notifyDataSetChanged();

		// Every group is expanded so each question's details show without a tap.
		for (int i=0; i < sAdapter.getGroupCount(); i++) {
			elvResults.expandGroup(i);
		}

        elvResults.setSelectionFromTop(firstVisiblePosition, 0);
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
            	
                // Responding to the home button: the results and the quiz screen beneath them are
                // left in one step, so the finished quiz is not started again on the way back.
                flashcardsHelper.initBuiltinDecks();
                // Pops the entry second from the top and all entries above it, which needs at
                // least two entries on the back stack.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            	// initUI set the title to the rate, so it is put back to the app name here.
            	getActivity().getActionBar().setTitle(R.string.app_name);

                return true;
            
            default:
                return super.onOptionsItemSelected(item);
        } 
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears items added by other fragments, leaving this screen with no actions of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The child id is used as the position in getQuizItems, whose order is the set's keys 0 to
        // n-1.
        final QuizItem quizItem = quizSetController.getQuizItems(miniQuiz)[(int)id];
        final FlashcardsActivity activity = (FlashcardsActivity) getActivity();
        // Passing deck_id keeps the review fragment off its zero-id exit path. review true stops
        // it from starting a new set.
        QuizFragment qf = QuizFragment.newInstance(deck_id, quizItem, miniQuiz, true);
        activity.addFragmentToStack(qf);

        return true;
	}

}
