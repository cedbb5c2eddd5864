package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Passes two CardView objects to the adapter's runHideCards method, in constructor order: o2 first,
 * then o3. Swapping them changes which card is which.
 */
final class ImageAdapterCardPairTask implements Runnable {
    private final Object adapter;
    private final Object card;
    private final Object pos1;

    private final  void invoke() {
        ((ImageAdapter) this.adapter).runHideCards((CardView) this.card, (CardView) this.pos1);
    }

    public ImageAdapterCardPairTask(Object o, Object o2, Object o3) {
        this.adapter = o;
        this.card = o2;
        this.pos1 = o3;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
