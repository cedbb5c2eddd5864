package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the MainViewFragment; another type throws ClassCastException on click,
 * not here.
 */
final class MainViewLambda4 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((MainViewFragment) this.fragment).onMainViewClick4(v);
    }

    public MainViewLambda4(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
