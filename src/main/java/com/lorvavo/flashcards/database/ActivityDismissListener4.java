package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Called on every dismiss. The stored Object is cast to Activity at that point, so it must be one.
 */
@SuppressWarnings("Convert2Lambda")
final class ActivityDismissListener4 implements DialogInterface.OnDismissListener {
   private final Object activity;
   private final void invoke(DialogInterface dialog) {
      FlashcardsHelper.onActivityDismiss((Activity) activity, dialog);
   }

   public ActivityDismissListener4(Object activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      this.invoke(dialog);
   }
}
