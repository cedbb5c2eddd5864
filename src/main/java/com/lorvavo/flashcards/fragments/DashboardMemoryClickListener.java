/*
 * Wraps onMemoryClick of the fragment given at construction as a View.OnClickListener; the view
 * keeps that fragment reachable for as long as it holds the listener.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Passes each view click straight through to the fragment's handler. */
final class DashboardMemoryClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onMemoryClick(v);
    }

    public DashboardMemoryClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
