package com.lorvavo.flashcards.tools.memory;

import android.view.View;

import com.lorvavo.flashcards.tools.cardview.CardView;

/**
 * Forwards the position fixed at construction, the stored card and the clicked view to the
 * adapter. The position is not looked up again on each click.
 */
final class ImageAdapterCardClickListener implements View.OnClickListener {
    private final Object adapter;
    private final int position;
    private final Object card;

    private final  void invoke(View view) {
        ((ImageAdapter) this.adapter).onCardClicked(this.position, (CardView) this.card, view);
    }

    /**
     * The parameter order here (position, adapter, card) differs from the field declaration order.
     */
    public ImageAdapterCardClickListener(int i, Object obj, Object obj2) {
        this.position = i;
        this.adapter = obj;
        this.card = obj2;
    }

    @Override
    public final  void onClick(View view) {
        invoke(view);
    }
}
