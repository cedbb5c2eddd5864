/*
 * Adapts a view click to the fragment's onDeleteClick, passing the clicked view unchanged; a null
 * fragment fails with NullPointerException only when a click arrives.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment and keeps the fragment reachable while the listener lives.
 */
final class DashboardDeleteClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onDeleteClick(v);
    }

    public DashboardDeleteClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
