package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Same shape as ImageAdapterCardTaskAlt, but it targets the flipToFront method. The two are not
 * interchangeable.
 */
final class ImageAdapterCardTask implements Runnable {
    private final Object adapter;
    private final Object card;

    private final  void invoke() {
        ((ImageAdapter) this.adapter).flipToFront((CardView) this.card);
    }

    public ImageAdapterCardTask(Object o, Object o2) {
        this.adapter = o;
        this.card = o2;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
