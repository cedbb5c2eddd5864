package com.lorvavo.flashcards.tools.memory;

/**
 * Calls the activity's initAfterDelay method when run.
 */
final class MemoryActivityTaskTwo implements Runnable {
    private final Object activity;

    private final  void invoke() {
        ((MemoryActivity) this.activity).initAfterDelay();
    }

    public MemoryActivityTaskTwo(Object o) {
        this.activity = o;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
