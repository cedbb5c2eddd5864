/*
 * Adapts a dialog button press to the fragment's onDeleteConfirm, putting the captured id ahead of
 * dialog and which. Because the id cannot change, each id needs its own listener.
 */
package com.lorvavo.flashcards.fragments;

import android.content.DialogInterface;

final class DashboardDeleteConfirmListener implements DialogInterface.OnClickListener {
    private final long id;
    private final DashboardFragment fragment;

    private final void invoke(DialogInterface dialog, int which) {
        this.fragment.onDeleteConfirm(this.id, dialog, which);
    }

    /**
     * The long id is fixed at construction and passed unchanged to the handler on every dialog
     * button press.
     */
    public DashboardDeleteConfirmListener(long id, DashboardFragment fragment) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        invoke(dialog, which);
    }
}
