/*
 * Adapts a dialog button press to onCleanUpConfirm on the fragment given at construction. dialog
 * and which pass through unchanged, so the handler itself has to tell the buttons apart.
 */
package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

/**
 * Forwards dialog button presses to one fragment instance; a null fragment throws
 * NullPointerException on press.
 */
final class DashboardCleanUpConfirmListener implements DialogInterface.OnClickListener {
    private final DashboardFragment fragment;

    private final void invoke(DialogInterface dialog, int which) {
        this.fragment.onCleanUpConfirm(dialog, which);
    }

    public DashboardCleanUpConfirmListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
