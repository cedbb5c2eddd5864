package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment; a null fragment throws NullPointerException on click, not
 * here.
 */
final class DashboardLambda16 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((DashboardFragment) this.fragment).onDashboardViewClick16(v);
    }

    public DashboardLambda16(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
