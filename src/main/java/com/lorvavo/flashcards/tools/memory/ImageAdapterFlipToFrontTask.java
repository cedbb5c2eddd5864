/*
 * Defers ImageAdapter.flipToFront for one card into a Runnable, with the adapter and the card
 * fixed at construction, so each run repeats the call on the same card.
 */
package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Same shape as ImageAdapterFlipToBackTask, but it targets the flipToFront method. The two are not
 * interchangeable.
 */
final class ImageAdapterFlipToFrontTask implements Runnable {
    private final ImageAdapter adapter;
    private final CardView card;

    private final  void invoke() {
        this.adapter.flipToFront(this.card);
    }

    public ImageAdapterFlipToFrontTask(ImageAdapter adapter, CardView card) {
        this.adapter = adapter;
        this.card = card;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
