/*
 * Defers a call to writeLocalMedias on the given activity, with the Deck fixed at construction,
 * until whatever thread or handler receives this Runnable calls run.
 */
package com.lorvavo.flashcards;

import com.lorvavo.flashcards.pojos.Deck;

/** Passes the stored Deck to a FlashcardsActivity instance. */
final class FlashcardsLocalMediaRunnable implements java.lang.Runnable {

	private final FlashcardsActivity target;
	private final Deck deck;

	private final void dispatch() {
		target.writeLocalMedias(deck);
	}

	public FlashcardsLocalMediaRunnable(FlashcardsActivity target, Deck deck) {
		this.target = target;
		this.deck = deck;
	}

	@Override
	public final void run() {
		dispatch();
	}

}
