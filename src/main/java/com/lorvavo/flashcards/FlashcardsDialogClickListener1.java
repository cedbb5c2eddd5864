package com.lorvavo.flashcards;

/**
 * Stateless click listener that hands the dialog and button to a static FlashcardsActivity method.
 */
final class FlashcardsDialogClickListener1 implements android.content.DialogInterface.OnClickListener {

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		FlashcardsActivity._lambda$_com_lorvavo_flashcards_FlashcardsActivity_14858(dialog,which);
	}

	public FlashcardsDialogClickListener1() {

	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
