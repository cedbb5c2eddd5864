/*
 * Adapts a view click to onMatchingClick on the fragment given at construction, passing the
 * clicked view unchanged; a null fragment throws NullPointerException on click.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Forwards view clicks to the fragment. */
final class DashboardMatchingClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onMatchingClick(v);
    }

    public DashboardMatchingClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
