/*
 * Adapts a dialog button press to the fragment's onGracePeriodFragmentOk, passing the
 * support-library Fragment captured at construction ahead of dialog and which. That Fragment is
 * held, not created here, so every press hands over the same object.
 */
package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

final class DashboardGracePeriodFragmentListener implements DialogInterface.OnClickListener {
    private final DashboardFragment fragment;
    private final Fragment targetFragment;

    private final void invoke(DialogInterface dialog, int which) {
        this.fragment.onGracePeriodFragmentOk(this.targetFragment, dialog, which);
    }

    /** The fragment to open is captured now and handed on at each press. */
    public DashboardGracePeriodFragmentListener(DashboardFragment fragment, Fragment targetFragment) {
        this.fragment = fragment;
        this.targetFragment = targetFragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
