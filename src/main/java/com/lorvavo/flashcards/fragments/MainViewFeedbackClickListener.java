/*
 * Adapts MainViewFragment.onFeedbackClick to View.OnClickListener, so the fragment's method can be
 * set on any view; the clicked view reaches it unchanged.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Passes each view click to the MainViewFragment handler. */
final class MainViewFeedbackClickListener implements View.OnClickListener {
    private final MainViewFragment fragment;

    private final void invoke(View v) {
        this.fragment.onFeedbackClick(v);
    }

    public MainViewFeedbackClickListener(MainViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
