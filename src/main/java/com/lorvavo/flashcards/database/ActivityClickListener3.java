package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Activity is kept as Object and cast on each click; anything but an Activity throws
 * ClassCastException then, not when constructed.
 */
@SuppressWarnings("Convert2Lambda")
final class ActivityClickListener3 implements DialogInterface.OnClickListener {
   private final Object activity;
   private final void invoke(DialogInterface dialog, int which) {
      FlashcardsHelper.onActivityDialogClick((Activity) activity, dialog, which);
   }

   public ActivityClickListener3(Object activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
