/*
 * Routes a dialog button press to the static FlashcardsHelper.onLogInPromptYes with the activity
 * fixed at construction. The listener keeps that activity reachable for as long as the dialog
 * holds it.
 */
package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.content.DialogInterface;

/** Hands the activity on at each click. */
@SuppressWarnings("Convert2Lambda")
final class LogInPromptYesListener implements DialogInterface.OnClickListener {
   private final Activity activity;
   private final void invoke(DialogInterface dialog, int which) {
      FlashcardsHelper.onLogInPromptYes(activity, dialog, which);
   }

   public LogInPromptYesListener(Activity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
