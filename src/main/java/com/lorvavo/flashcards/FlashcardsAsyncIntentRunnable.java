package com.lorvavo.flashcards;

/**
 * Passes the stored exception to an AsyncIntentFDK instance. Both casts happen only at run, so
 * wrong types fail there.
 */
final class FlashcardsAsyncIntentRunnable implements java.lang.Runnable {

	private final Object target;
	private final Object exception;

	private final void dispatch() {
		((FlashcardsActivity.AsyncIntentFDK)target)._lambda$_com_lorvavo_flashcards_FlashcardsActivity$AsyncIntentFDK_40187((Exception)exception);
	}

	public FlashcardsAsyncIntentRunnable(Object _target, Object _exception) {
		target=_target;
		exception=_exception;
	}

	@Override
	public final void run() {
		dispatch();
	}

}
