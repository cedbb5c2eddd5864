/*
 * Captures a position, a web view and a card so that ImageAdapter.drawBackSide can be called later
 * as a plain Runnable; run makes that one call and nothing more.
 */
package com.lorvavo.flashcards.tools.memory;

import com.lorvavo.flashcards.tools.cardview.CardView;
import com.lorvavo.flashcards.tools.cardview.SideWebView;

final class ImageAdapterBackSideTask implements Runnable {
    private final ImageAdapter adapter;
    private final SideWebView webView;
    private final CardView card;
    private final int position;

    /**
     * The arguments are read from final fields at run time, so they are always the ones captured
     * at construction.
     */
    private final  void invoke() {
        this.adapter.drawBackSide(this.position, this.webView, this.card);
    }

    /**
     * The constructor takes position, adapter, web view, card. invoke passes position, web view,
     * card, so keep the two orders in step when editing.
     */
    public ImageAdapterBackSideTask(int position, ImageAdapter adapter, SideWebView webView, CardView card) {
        this.position = position;
        this.adapter = adapter;
        this.webView = webView;
        this.card = card;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
