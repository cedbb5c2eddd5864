/*
 * Adapts View.OnClickListener to onQuizClick on the fragment given at construction; the fragment
 * stays reachable while the view holds this listener.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Forwards view clicks to the fragment's handler. */
final class DashboardQuizClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onQuizClick(v);
    }

    public DashboardQuizClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
