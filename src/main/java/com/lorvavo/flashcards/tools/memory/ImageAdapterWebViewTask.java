package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;
import com.lorvavo.flashcards.tools.cardview.SideWebView;

final class ImageAdapterWebViewTask implements Runnable {
    private final Object adapter;
    private final Object v;
    private final Object card;
    private final int position;

    private final  void invoke() {
        ((ImageAdapter) this.adapter).drawBackSide(this.position, (SideWebView) this.v, (CardView) this.card);
    }

    /**
     * The constructor takes position, adapter, web view, card. invoke passes position, web view,
     * card, so keep the two orders in step when editing.
     */
    public ImageAdapterWebViewTask(int i, Object obj, Object obj2, Object obj3) {
        this.position = i;
        this.adapter = obj;
        this.v = obj2;
        this.card = obj3;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
