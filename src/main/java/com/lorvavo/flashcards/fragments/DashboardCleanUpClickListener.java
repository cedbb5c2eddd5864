/*
 * Adapts View.OnClickListener to the fragment's onCleanUpClick, passing the clicked view
 * unchanged; the fragment stays reachable while the view holds the listener.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Forwards view clicks to the fragment. */
final class DashboardCleanUpClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onCleanUpClick(v);
    }

    public DashboardCleanUpClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
