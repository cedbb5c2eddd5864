/*
 * Adapts a view click to onDecksClick on the MainViewFragment given at construction, passing the
 * view unchanged; a null fragment throws NullPointerException only on click.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the MainViewFragment and keeps it reachable while the listener lives.
 */
final class MainViewDecksClickListener implements View.OnClickListener {
    private final MainViewFragment fragment;

    private final void invoke(View v) {
        this.fragment.onDecksClick(v);
    }

    public MainViewDecksClickListener(MainViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
