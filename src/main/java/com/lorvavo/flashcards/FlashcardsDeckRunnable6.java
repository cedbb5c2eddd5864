package com.lorvavo.flashcards;

import com.lorvavo.flashcards.pojos.Deck;

/**
 * Passes the stored Deck to a FlashcardsActivity instance. The casts are checked only when run()
 * executes.
 */
final class FlashcardsDeckRunnable6 implements java.lang.Runnable {

	private final Object target;
	private final Object deck;

	private final void dispatch() {
		((FlashcardsActivity)target)._lambda$_com_lorvavo_flashcards_FlashcardsActivity_18691((Deck)deck);
	}

	public FlashcardsDeckRunnable6(Object _target, Object _deck) {
		target=_target;
		deck=_deck;
	}

	@Override
	public final void run() {
		dispatch();
	}

}
