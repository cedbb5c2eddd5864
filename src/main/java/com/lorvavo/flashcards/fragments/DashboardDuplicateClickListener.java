/*
 * Adapts View.OnClickListener to the fragment's onDuplicateClick. The listener holds the fragment
 * reference, and a null fragment surfaces as NullPointerException only on click.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Passes each view click to the fragment's handler. */
final class DashboardDuplicateClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onDuplicateClick(v);
    }

    public DashboardDuplicateClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
