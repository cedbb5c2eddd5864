package com.lorvavo.flashcards.database;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The field is typed Object and cast to EditText only on click, so a wrong type fails then, not at
 * construction.
 */
@SuppressWarnings("Convert2Lambda")
final class EditTextClickListener2 implements DialogInterface.OnClickListener {
   private final Object editText;
   private final void invoke(DialogInterface dialog, int which) {
      FlashcardsHelper.onEditTextDialogClick((EditText) editText, dialog, which);
   }

   public EditTextClickListener2(Object editText) {
      super();
      this.editText = editText;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
