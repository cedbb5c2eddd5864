package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment; the cast runs on each click, so a wrong type fails late.
 */
final class DashboardLambda4 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((DashboardFragment) this.fragment).onDashboardViewClick4(v);
    }

    public DashboardLambda4(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
