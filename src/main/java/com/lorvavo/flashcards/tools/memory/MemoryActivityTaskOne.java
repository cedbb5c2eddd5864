package com.lorvavo.flashcards.tools.memory;

/**
 * Calls the activity's initAfterLayout method when run. The MemoryActivity cast fails only at that
 * point.
 */
final class MemoryActivityTaskOne implements Runnable {
    private final Object activity;

    private final  void invoke() {
        ((MemoryActivity) this.activity).initAfterLayout();
    }

    public MemoryActivityTaskOne(Object o) {
        this.activity = o;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
