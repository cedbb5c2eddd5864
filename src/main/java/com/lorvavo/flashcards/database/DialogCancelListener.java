/*
 * Dialog click handler with no fields, so one instance may be shared across dialogs; any context
 * the handler needs comes from dialog, which or static state.
 */
package com.lorvavo.flashcards.database;

import android.content.DialogInterface;

/**
 * Stateless; every click, whatever the button, goes with dialog and which unchanged to
 * FlashcardsHelper.onDialogCancel.
 */
@SuppressWarnings("Convert2Lambda")
final class DialogCancelListener implements DialogInterface.OnClickListener {
  private final void invoke(final DialogInterface dialog, final int which) {
    FlashcardsHelper.onDialogCancel(dialog, which);
  }

  public DialogCancelListener() {
     super();
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
     this.invoke(dialog, which);
  }
}
