package com.lorvavo.flashcards;

/** Click listener bound to one FlashcardsActivity instance. */
final class FlashcardsLeaveClickListener implements android.content.DialogInterface.OnClickListener {

	private final FlashcardsActivity target;

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		target.onLeaveClick(dialog,which);
	}

	public FlashcardsLeaveClickListener(FlashcardsActivity target) {
		this.target = target;
	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
