package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the MainViewFragment; the cast runs per click, so a wrong type fails
 * late.
 */
final class MainViewLambda1 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((MainViewFragment) this.fragment).onMainViewClick1(v);
    }

    public MainViewLambda1(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
