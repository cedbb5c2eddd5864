/*
 * Adapts a dialog button press to the static FlashcardsActivity.onDialogCancel. onClick goes
 * through the private dispatch and passes dialog and which unchanged, so one instance can serve
 * any number of dialogs.
 */
package com.lorvavo.flashcards;

/**
 * Stateless click listener that hands the dialog and button to a static FlashcardsActivity method.
 */
final class FlashcardsCancelListener implements android.content.DialogInterface.OnClickListener {

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		FlashcardsActivity.onDialogCancel(dialog,which);
	}

	public FlashcardsCancelListener() {

	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
