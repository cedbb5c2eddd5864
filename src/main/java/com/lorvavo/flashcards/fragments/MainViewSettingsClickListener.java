/*
 * Turns a view click into a call to MainViewFragment.onSettingsClick with the clicked view; the
 * final fragment field binds each listener to one fragment for its lifetime.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/** Forwards view clicks to the MainViewFragment. */
final class MainViewSettingsClickListener implements View.OnClickListener {
    private final MainViewFragment fragment;

    private final void invoke(View v) {
        this.fragment.onSettingsClick(v);
    }

    public MainViewSettingsClickListener(MainViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
