/*
 * Adapts a view click to the fragment's onLockedToolClick, passing the title resource id and
 * message captured at construction ahead of the clicked view. The message is passed as given, null
 * included.
 */
package com.lorvavo.flashcards.fragments;

import android.view.View;

final class DashboardLockedToolClickListener implements View.OnClickListener {
    private final int titleId;
    private final DashboardFragment fragment;
    private final String message;

    private final void invoke(View v) {
        this.fragment.onLockedToolClick(this.titleId, this.message, v);
    }

    /** The title and message are fixed here, so every click shows the same dialog. */
    public DashboardLockedToolClickListener(int titleId, DashboardFragment fragment, String message) {
        this.titleId = titleId;
        this.fragment = fragment;
        this.message = message;
    }

    @Override public final void onClick(View view) {
        invoke(view);
    }
}
