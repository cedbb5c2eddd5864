/*
 * Forwards the show event to the static FlashcardsHelper.onFolderNameShow, together with the
 * activity and view fixed at construction. Every show of a dialog using this listener passes the
 * same two objects.
 */
package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/** Fires when the dialog is shown. */
@SuppressWarnings("Convert2Lambda")
final class FolderNameShowListener implements DialogInterface.OnShowListener {
   private final Activity activity;
   private final View view;
   private final void invoke(DialogInterface dialog) {
      FlashcardsHelper.onFolderNameShow(activity, view, dialog);
   }

   public FolderNameShowListener(Activity activity, View view) {
      super();
      this.activity = activity;
      this.view = view;
   }

   @Override
   public final void onShow(DialogInterface dialog) {
      this.invoke(dialog);
   }
}
