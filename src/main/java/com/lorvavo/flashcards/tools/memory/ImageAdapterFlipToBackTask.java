/*
 * Defers ImageAdapter.flipToBack for one card into a Runnable; the adapter and the card are fixed
 * when it is built, so every run flips that same card.
 */
package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/** Forwards the stored card to the adapter's flipToBack method. */
final class ImageAdapterFlipToBackTask implements Runnable {
    private final ImageAdapter adapter;
    private final CardView card;

    private final  void invoke() {
        this.adapter.flipToBack(this.card);
    }

    public ImageAdapterFlipToBackTask(ImageAdapter adapter, CardView card) {
        this.adapter = adapter;
        this.card = card;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
