/*
 * Forwards each dialog dismiss, together with the activity given at construction, to the static
 * FlashcardsHelper.onFolderNameDismiss. A null activity is passed on as it is.
 */
package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;

/** Called on every dismiss. */
@SuppressWarnings("Convert2Lambda")
final class FolderNameDismissListener implements DialogInterface.OnDismissListener {
   private final Activity activity;
   private final void invoke(DialogInterface dialog) {
      FlashcardsHelper.onFolderNameDismiss(activity, dialog);
   }

   public FolderNameDismissListener(Activity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      this.invoke(dialog);
   }
}
