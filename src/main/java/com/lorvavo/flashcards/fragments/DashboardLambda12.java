package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Passes each view click straight through to the fragment's handler; the fragment is cast on every
 * click.
 */
final class DashboardLambda12 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((DashboardFragment) this.fragment).onDashboardViewClick12(v);
    }

    public DashboardLambda12(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
