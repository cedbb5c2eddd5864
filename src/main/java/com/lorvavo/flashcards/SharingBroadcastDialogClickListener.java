/*
 * Forwards each click on a dialog button, together with the dialog and button id, to the static
 * onAlertOk handler of FlashcardsActivity.SharingBroadcastReceiver.
 */
package com.lorvavo.flashcards;

final class SharingBroadcastDialogClickListener implements android.content.DialogInterface.OnClickListener {

	private final void dispatch(final android.content.DialogInterface dialog, final int which) {
		FlashcardsActivity.SharingBroadcastReceiver.onAlertOk(dialog,which);
	}

	public SharingBroadcastDialogClickListener() {

	}

	@Override
	public final void onClick(final android.content.DialogInterface dialog,final  int which) {
		dispatch(dialog,which);
	}

}
