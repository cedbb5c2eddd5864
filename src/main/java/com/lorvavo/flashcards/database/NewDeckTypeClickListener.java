/*
 * Bridges a dialog click to helper.onNewDeckTypeClick, adding the parent id and activity. which is
 * passed unchanged, so for a list dialog it is the index of the chosen item.
 */
package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Calls an instance method on helper, unlike the static forwarders. parentId is copied at
 * construction, so the click sees that value.
 */
@SuppressWarnings("Convert2Lambda")
final class NewDeckTypeClickListener implements DialogInterface.OnClickListener {
   private final long parentId;
   /**
    * A null helper throws NullPointerException only when a click arrives, not here.
    */
   private final FlashcardsHelper helper;
   private final Activity activity;
   private final void invoke(DialogInterface dialog, int which) {
      helper.onNewDeckTypeClick(parentId, activity, dialog, which);
   }

   public NewDeckTypeClickListener(long parentId, FlashcardsHelper helper, Activity activity) {
      super();
      this.parentId = parentId;
      this.helper = helper;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
