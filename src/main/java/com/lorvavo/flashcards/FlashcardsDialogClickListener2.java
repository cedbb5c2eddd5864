package com.lorvavo.flashcards;

/**
 * Stateless click listener that hands the dialog and button to a static FlashcardsActivity method.
 */
final class FlashcardsDialogClickListener2 implements android.content.DialogInterface.OnClickListener {

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		FlashcardsActivity._lambda$_com_lorvavo_flashcards_FlashcardsActivity_16538(dialog,which);
	}

	public FlashcardsDialogClickListener2() {

	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
