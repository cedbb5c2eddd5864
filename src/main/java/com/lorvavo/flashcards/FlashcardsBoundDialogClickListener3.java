package com.lorvavo.flashcards;

/**
 * Click listener bound to one FlashcardsActivity instance; a target of another type throws
 * ClassCastException on click.
 */
final class FlashcardsBoundDialogClickListener3 implements android.content.DialogInterface.OnClickListener {

	private final Object target;

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		((FlashcardsActivity)target)._lambda$_com_lorvavo_flashcards_FlashcardsActivity_14777(dialog,which);
	}

	public FlashcardsBoundDialogClickListener3(Object _target) {
		target=_target;
	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
