package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Calls an instance method on helper, unlike the static forwarders. id is a primitive copied at
 * construction, so the click sees that value.
 */
@SuppressWarnings("Convert2Lambda")
final class LongActivityClickListener9 implements DialogInterface.OnClickListener {
   private final long id;
   private final Object helper;
   private final Object activity;
   private final void invoke(DialogInterface dialog, int which) {
      ((FlashcardsHelper)helper).onLongActivityDialogClick(id, (Activity) activity, dialog, which);
   }

   public LongActivityClickListener9(long id, Object helper, Object activity) {
      super();
      this.id = id;
      this.helper = helper;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
