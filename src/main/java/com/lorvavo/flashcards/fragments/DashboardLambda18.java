package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

final class DashboardLambda18 implements DialogInterface.OnClickListener {
    private final Object fragment;
    private final Object targetFragment;

    private final void invoke(DialogInterface dialogInterface, int i) {
        ((DashboardFragment) this.fragment).onDashboardDialogClick18((Fragment) this.targetFragment, dialogInterface, i);
    }

    /**
     * Both references are stored as Object and cast on each click, so a wrong type throws
     * ClassCastException at press time, not here.
     */
    public DashboardLambda18(Object fragment, Object targetFragment) {
        this.fragment = fragment;
        this.targetFragment = targetFragment;
    }

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        invoke(dialogInterface, i);
    }
}
