/*
 * Shows a matching game for the deck whose id newInstance stores, and leaves the game state to
 * MatchingController. onCreateView wires the controller to the activity, the deck and the freshly
 * inflated view. It deals a new set only on a first creation, and it always draws the current set
 * onto the view. The fragment is retained and clears the options menu, so Up is the only action
 * and it works as Back.
 */
package com.lorvavo.flashcards.games.matching;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;

/**
 * Matching screen for one deck: five questions and five answers. The toggles send their clicks to
 * the activity (android:onClick), which hands them to the MatchingController.
 */
public class MatchingFragment extends Fragment {

    private long id;

    /**
     * The id lives in a field rather than in arguments, so only this same retained instance keeps
     * it.
     */
    public static MatchingFragment newInstance(long id) {
        MatchingFragment fragment = new MatchingFragment();
        fragment.id = id;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.matching_fragment, container, false);
        // An id of 0, the field's default, means newInstance never set one, so the screen closes
        // instead of loading a deck.
        if (id == 0) {
            getActivity().onBackPressed();
            return mainView;
        }
        MatchingController matchingController = ((App) getActivity().getApplication()).getMatchingController();
        matchingController.setFragmentActivity(getActivity());
        matchingController.initDeck(id);
        matchingController.setMainView(mainView);
        // A recreated view of the retained fragment redraws the set in play.
        if (savedInstanceState == null) {
            matchingController.applyNewSet(getActivity());
        }
        matchingController.drawSet(mainView);
        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
