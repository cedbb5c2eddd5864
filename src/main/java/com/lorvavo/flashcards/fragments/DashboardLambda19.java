package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;
import android.os.Bundle;

final class DashboardLambda19 implements DialogInterface.OnClickListener {
    private final Object fragment;
    private final Object bundle;
    private final Object text;

    private final void invoke(DialogInterface dialog, int which) {
        ((DashboardFragment) this.fragment).onDashboardDialogClick19((Bundle) this.bundle, (String) this.text, dialog, which);
    }

    /**
     * Bundle and text are captured now and cast on each press; a value of another type fails only
     * when a dialog button is pressed.
     */
    public DashboardLambda19(Object fragment, Object bundle, Object text) {
        this.fragment = fragment;
        this.bundle = bundle;
        this.text = text;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
