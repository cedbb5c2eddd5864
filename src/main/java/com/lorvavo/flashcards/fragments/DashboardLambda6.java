package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Passes each view click to the fragment's handler; the stored Object is cast on every click.
 */
final class DashboardLambda6 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((DashboardFragment) this.fragment).onDashboardViewClick6(v);
    }

    public DashboardLambda6(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
