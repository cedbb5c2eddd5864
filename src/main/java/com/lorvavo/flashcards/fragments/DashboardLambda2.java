package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

/**
 * Holds no state and forwards every dialog button press to a static DashboardFragment handler; any
 * instance serves.
 */
final class DashboardLambda2 implements DialogInterface.OnClickListener {
    private final void invoke(DialogInterface dialog, int which) {
        DashboardFragment.onDashboardDialogClick2(dialog, which);
    }

    public DashboardLambda2() {}

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
