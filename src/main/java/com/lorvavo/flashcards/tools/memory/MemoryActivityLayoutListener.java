/*
 * Calls back into the memory activity so it can record the grid's size after every global layout
 * pass; the listener holds nothing but the activity reference.
 */
package com.lorvavo.flashcards.tools.memory;

import android.view.ViewTreeObserver;

final class MemoryActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final MemoryActivity activity;

    private final  void invoke() {
        this.activity.captureGridSize();
    }

    public MemoryActivityLayoutListener(MemoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final  void onGlobalLayout() {
        invoke();
    }
}
