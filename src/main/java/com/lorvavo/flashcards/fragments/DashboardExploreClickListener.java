/*
 * Adapts a view click to onExploreClick on the fragment given at construction, passing the clicked
 * view unchanged; the fragment stays reachable for as long as the view keeps this listener.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment; a null fragment throws NullPointerException on click, not
 * here.
 */
final class DashboardExploreClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onExploreClick(v);
    }

    public DashboardExploreClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
