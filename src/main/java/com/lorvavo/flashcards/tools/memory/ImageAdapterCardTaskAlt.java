package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Forwards the stored card to the adapter's flipToBack method. Both casts happen only in
 * run, so a wrong type fails there and not when the task is built.
 */
final class ImageAdapterCardTaskAlt implements Runnable {
    private final Object adapter;
    private final Object card;

    private final  void invoke() {
        ((ImageAdapter) this.adapter).flipToBack((CardView) this.card);
    }

    public ImageAdapterCardTaskAlt(Object o, Object o2) {
        this.adapter = o;
        this.card = o2;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
