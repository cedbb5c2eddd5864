package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Forwards the stored card to the adapter's _lambda$_..._14756 method. Both casts happen only in
 * run, so a wrong type fails there and not when the task is built.
 */
final class ImageAdapterCardTaskAlt implements Runnable {
    private final Object adapter;
    private final Object card;

    private final  void invoke() {
        ((ImageAdapter) this.adapter)._lambda$_com_lorvavo_flashcards_tools_memory_ImageAdapter_14756((CardView) this.card);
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
