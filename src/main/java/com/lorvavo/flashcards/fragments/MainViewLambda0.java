package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the MainViewFragment and keeps it reachable while the listener lives.
 */
final class MainViewLambda0 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((MainViewFragment) this.fragment).onMainViewClick0(v);
    }

    public MainViewLambda0(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
