package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the MainViewFragment; a null fragment throws NullPointerException when
 * clicked.
 */
final class MainViewLambda2 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((MainViewFragment) this.fragment).onMainViewClick2(v);
    }

    public MainViewLambda2(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
