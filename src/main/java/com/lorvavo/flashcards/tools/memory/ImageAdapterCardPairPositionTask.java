package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;

final class ImageAdapterCardPairPositionTask implements Runnable {
    private final Object adapter;
    private final int position;
    private final Object card;
    private final int otherPosition;
    private final Object pos1;

    private final  void invoke() {
        ((ImageAdapter) this.adapter).runConfirmCards(this.position, (CardView) this.card, this.otherPosition, (CardView) this.pos1);
    }

    /**
     * Both ints come first (i with obj2, i1 with obj3). invoke then interleaves them as position,
     * card, otherPosition, pos1.
     */
    public ImageAdapterCardPairPositionTask(int i, int i1, Object obj, Object obj2, Object obj3) {
        this.position = i;
        this.otherPosition = i1;
        this.adapter = obj;
        this.card = obj2;
        this.pos1 = obj3;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
