package com.lorvavo.flashcards.fragments;

import android.view.View;

final class DashboardLambda21 implements View.OnClickListener {
    private final int index;
    private final Object fragment;
    private final Object text;

    private final void invoke(View v) {
        ((DashboardFragment) this.fragment).onDashboardViewClick21(this.index, (String) this.text, v);
    }

    /**
     * Index and text are fixed here, so every click reports the same index; a non-String text
     * fails at click time.
     */
    public DashboardLambda21(int index, Object fragment, Object text) {
        this.index = index;
        this.fragment = fragment;
        this.text = text;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
