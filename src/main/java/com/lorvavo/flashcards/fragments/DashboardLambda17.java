package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment's handler, casting the stored Object on every click.
 */
final class DashboardLambda17 implements View.OnClickListener {
    private final Object fragment;

    private final void invoke(View v) {
        ((DashboardFragment) this.fragment).onDashboardViewClick17(v);
    }

    public DashboardLambda17(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
