/*
 * Adapts a dialog button press to the static DashboardFragment.onCloneOk with no extra arguments.
 * The handler gets only dialog and which, and no fragment is kept alive through this listener.
 */
package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

/**
 * Holds no state and forwards every dialog button press to a static DashboardFragment handler, so
 * any instance behaves the same.
 */
final class DashboardCloneOkListener implements DialogInterface.OnClickListener {
    private final void invoke(DialogInterface dialog, int which) {
        DashboardFragment.onCloneOk(dialog, which);
    }

    public DashboardCloneOkListener() {}

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
