package com.lorvavo.flashcards.database;

import android.content.DialogInterface;

/**
 * Stateless; forwards every click with dialog and which unchanged to the static
 * FlashcardsHelper.onInvitationCodeCancel.
 */
@SuppressWarnings("Convert2Lambda")
final class InvitationCodeCancelListener implements DialogInterface.OnClickListener {
   private final void invoke(DialogInterface dialog, int which) {
     FlashcardsHelper.onInvitationCodeCancel(dialog, which);
   }

   public InvitationCodeCancelListener() {
      super();
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
