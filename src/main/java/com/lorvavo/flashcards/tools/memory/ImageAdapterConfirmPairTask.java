/*
 * Holds two cards and their positions so ImageAdapter.runConfirmCards can run later as a Runnable;
 * each run makes the same call with the same captured values.
 */
package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

final class ImageAdapterConfirmPairTask implements Runnable {
    private final ImageAdapter adapter;
    private final int position;
    private final CardView card;
    private final int otherPosition;
    private final CardView otherCard;

    private final  void invoke() {
        // Each position travels beside its own card, so swapping the constructor's first two
        // arguments pairs a card with the wrong position.
        this.adapter.runConfirmCards(this.position, this.card, this.otherPosition, this.otherCard);
    }

    /**
     * Both positions come first (position with card, otherPosition with otherCard). invoke then
     * interleaves them as position, card, otherPosition, otherCard.
     */
    public ImageAdapterConfirmPairTask(int position, int otherPosition, ImageAdapter adapter, CardView card, CardView otherCard) {
        this.position = position;
        this.otherPosition = otherPosition;
        this.adapter = adapter;
        this.card = card;
        this.otherCard = otherCard;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
