package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

final class DashboardLambda20 implements DialogInterface.OnClickListener {
    private final long value;
    private final Object fragment;

    private final void invoke(DialogInterface dialog, int which) {
        ((DashboardFragment) this.fragment).onDashboardDialogClick20(this.value, dialog, which);
    }

    /**
     * The long value is fixed at construction and passed unchanged to the handler on every dialog
     * button press.
     */
    public DashboardLambda20(long value, Object fragment) {
        this.value = value;
        this.fragment = fragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
