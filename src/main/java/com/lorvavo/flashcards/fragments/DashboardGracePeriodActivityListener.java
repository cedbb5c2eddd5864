/*
 * Adapts a dialog button press to the fragment's onGracePeriodActivityOk, putting the captured
 * bundle and class name ahead of dialog and which. The Bundle is held by reference, so the handler
 * receives anything put into it after construction.
 */
package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;
import android.os.Bundle;

final class DashboardGracePeriodActivityListener implements DialogInterface.OnClickListener {
    private final DashboardFragment fragment;
    private final Bundle bundle;
    private final String className;

    private final void invoke(DialogInterface dialog, int which) {
        this.fragment.onGracePeriodActivityOk(this.bundle, this.className, dialog, which);
    }

    /** The bundle and the class name are captured now and handed on at each press. */
    public DashboardGracePeriodActivityListener(DashboardFragment fragment, Bundle bundle, String className) {
        this.fragment = fragment;
        this.bundle = bundle;
        this.className = className;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
