package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

/**
 * Forwards dialog button presses to one fragment instance; a null fragment throws
 * NullPointerException on press.
 */
final class DashboardLambda3 implements DialogInterface.OnClickListener {
    private final Object fragment;

    private final void invoke(DialogInterface dialog, int which) {
        ((DashboardFragment) this.fragment).onDashboardDialogClick3(dialog, which);
    }

    public DashboardLambda3(Object fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
