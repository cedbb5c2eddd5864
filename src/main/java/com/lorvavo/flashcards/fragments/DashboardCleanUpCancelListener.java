package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

/**
 * Holds no state and forwards every dialog button press to a static DashboardFragment handler; any
 * instance serves.
 */
final class DashboardCleanUpCancelListener implements DialogInterface.OnClickListener {
    private final void invoke(DialogInterface dialog, int which) {
        DashboardFragment.onCleanUpCancel(dialog, which);
    }

    public DashboardCleanUpCancelListener() {}

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
