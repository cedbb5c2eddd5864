package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * Fires when the dialog is shown; the captured activity and view are cast to Activity and View
 * only then.
 */
@SuppressWarnings("Convert2Lambda")
final class DialogShowListener8 implements DialogInterface.OnShowListener {
   private final Object activity;
   private final Object view;
   private final void invoke(DialogInterface dialog) {
      FlashcardsHelper.onDialogShow((Activity) activity, (View) view, dialog);
   }

   public DialogShowListener8(Object activity, Object view) {
      super();
      this.activity = activity;
      this.view = view;
   }

   @Override
   public final void onShow(DialogInterface dialog) {
      this.invoke(dialog);
   }
}
