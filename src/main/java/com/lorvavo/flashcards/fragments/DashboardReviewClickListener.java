/*
 * Adapts a view click to the fragment's onPagerClick, passing the clicked view unchanged; a null
 * fragment throws NullPointerException only when a click arrives.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

/**
 * Forwards view clicks to the fragment; it keeps the fragment reference for as long as the
 * listener lives.
 */
final class DashboardReviewClickListener implements View.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(View v) {
        this.fragment.onPagerClick(v);
    }

    public DashboardReviewClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
