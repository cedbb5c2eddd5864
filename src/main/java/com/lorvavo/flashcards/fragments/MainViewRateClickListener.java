/*
 * Wraps MainViewFragment.onRateClick as a View.OnClickListener: onClick hands the view to invoke,
 * which calls the fragment stored by the constructor, so one listener serves one fragment.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the MainViewFragment; a null fragment throws NullPointerException when
 * clicked.
 */
final class MainViewRateClickListener implements View.OnClickListener {
    private final MainViewFragment fragment;

    private final void invoke(View v) {
        this.fragment.onRateClick(v);
    }

    public MainViewRateClickListener(MainViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
