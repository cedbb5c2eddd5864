package com.lorvavo.flashcards.tools.memory;

import android.view.ViewTreeObserver;

/**
 * Runs on every global layout pass until the listener is removed, so the forwarded method can run
 * many times.
 */
final class MemoryActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Object activity;

    private final  void invoke() {
        ((MemoryActivity) this.activity).captureGridSize();
    }

    public MemoryActivityLayoutListener(Object o) {
        this.activity = o;
    }

    @Override
    public final  void onGlobalLayout() {
        invoke();
    }
}
