/*
 * Adapts a view click to onMoveClick on the fragment given at construction. The clicked view
 * passes unchanged, and a null fragment fails only when clicked.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Forwards view clicks to the fragment. */
final class DashboardMoveClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onMoveClick(v);
    }

    public DashboardMoveClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
