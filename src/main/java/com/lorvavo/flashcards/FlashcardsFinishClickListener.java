/*
 * Routes dialog button presses to onFinishClick on the FlashcardsActivity given at construction.
 * onClick calls dispatch, which passes dialog and which through unchanged; a null target fails
 * only when pressed.
 */
package com.lorvavo.flashcards;

/** Click listener bound to one FlashcardsActivity instance. */
final class FlashcardsFinishClickListener implements android.content.DialogInterface.OnClickListener {

	private final FlashcardsActivity target;

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		target.onFinishClick(dialog,which);
	}

	public FlashcardsFinishClickListener(FlashcardsActivity target) {
		this.target = target;
	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
