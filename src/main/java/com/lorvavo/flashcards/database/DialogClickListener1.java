package com.lorvavo.flashcards.database;

import android.content.DialogInterface;

/**
 * Stateless; forwards every click with dialog and which unchanged to the static
 * FlashcardsHelper.onDialogClick.
 */
@SuppressWarnings("Convert2Lambda")
final class DialogClickListener1 implements DialogInterface.OnClickListener {
   private final void invoke(DialogInterface dialog, int which) {
     FlashcardsHelper.onDialogClick(dialog, which);
   }

   public DialogClickListener1() {
      super();
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
