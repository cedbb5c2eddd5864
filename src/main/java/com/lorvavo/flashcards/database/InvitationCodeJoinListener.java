/*
 * Routes a dialog button press to the static FlashcardsHelper.onInvitationCodeJoin. The EditText
 * itself is held, not its text, so the code is whatever the field holds when the handler reads it.
 */
package com.lorvavo.flashcards.database;

import android.content.DialogInterface;
import android.widget.EditText;

/** Hands the invitation code's EditText on at each click. */
@SuppressWarnings("Convert2Lambda")
final class InvitationCodeJoinListener implements DialogInterface.OnClickListener {
   private final EditText editText;
   private final void invoke(DialogInterface dialog, int which) {
      FlashcardsHelper.onInvitationCodeJoin(editText, dialog, which);
   }

   public InvitationCodeJoinListener(EditText editText) {
      super();
      this.editText = editText;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
