/*
 * Keeps an AsyncIntentFDK target and an exception given at construction and, when run, passes that
 * exception to the target's showImportError method.
 */
package com.lorvavo.flashcards;

/** Passes the stored exception to an AsyncIntentFDK instance. */
final class FlashcardsAsyncIntentRunnable implements java.lang.Runnable {

	private final FlashcardsActivity.AsyncIntentFDK target;
	private final Exception exception;

	private final void dispatch() {
		target.showImportError(exception);
	}

	public FlashcardsAsyncIntentRunnable(FlashcardsActivity.AsyncIntentFDK target, Exception exception) {
		this.target = target;
		this.exception = exception;
	}

	@Override
	public final void run() {
		dispatch();
	}

}
