package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Passes each view click to the MainViewFragment handler, casting the stored Object every time.
 */
final class MainViewLambda3 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((MainViewFragment) this.fragment).onMainViewClick3(v);
    }

    public MainViewLambda3(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
