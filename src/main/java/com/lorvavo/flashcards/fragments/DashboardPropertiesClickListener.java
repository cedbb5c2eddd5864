/*
 * Adapts a view click to the fragment's onPropertiesClick, passing the clicked view unchanged; the
 * listener keeps the fragment reachable for as long as the view holds it.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment; a null fragment throws NullPointerException only when
 * clicked.
 */
final class DashboardPropertiesClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onPropertiesClick(v);
    }

    public DashboardPropertiesClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
