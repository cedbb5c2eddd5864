/*
 * Lets a dialog button be wired to the static DashboardFragment.onDialogCancel without a fragment
 * reference, so this listener never keeps a fragment alive.
 */
package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

/**
 * Holds no state and forwards every dialog button press to a static DashboardFragment handler; any
 * instance serves.
 */
final class DashboardCancelListener implements DialogInterface.OnClickListener {
    private final void invoke(DialogInterface dialog, int which) {
        DashboardFragment.onDialogCancel(dialog, which);
    }

    public DashboardCancelListener() {}

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
