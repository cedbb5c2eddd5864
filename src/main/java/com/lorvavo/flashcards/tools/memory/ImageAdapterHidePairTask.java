/*
 * Bundles a pair of cards for ImageAdapter.runHideCards so the hiding can run later as a Runnable;
 * run makes exactly that call with the pair given to the constructor.
 */
package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Passes two CardView objects to the adapter's runHideCards method, in constructor order: card
 * first, then otherCard. Swapping them changes which card is which.
 */
final class ImageAdapterHidePairTask implements Runnable {
    private final ImageAdapter adapter;
    private final CardView card;
    private final CardView otherCard;

    private final  void invoke() {
        this.adapter.runHideCards(this.card, this.otherCard);
    }

    public ImageAdapterHidePairTask(ImageAdapter adapter, CardView card, CardView otherCard) {
        this.adapter = adapter;
        this.card = card;
        this.otherCard = otherCard;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
