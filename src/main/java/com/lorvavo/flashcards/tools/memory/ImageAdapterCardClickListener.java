/*
 * Forwards a click on one memory-game card to the adapter, passing the grid position and CardView
 * fixed at construction together with the view that was actually clicked.
 */
package com.lorvavo.flashcards.tools.memory;

import android.view.View;

import com.lorvavo.flashcards.tools.cardview.CardView;

final class ImageAdapterCardClickListener implements View.OnClickListener {
    private final ImageAdapter adapter;
    private final int position;
    private final CardView card;

    private final  void invoke(View view) {
        this.adapter.onCardClicked(this.position, this.card, view);
    }

    public ImageAdapterCardClickListener(int position, ImageAdapter adapter, CardView card) {
        this.position = position;
        this.adapter = adapter;
        this.card = card;
    }

    @Override
    public final  void onClick(View view) {
        invoke(view);
    }
}
