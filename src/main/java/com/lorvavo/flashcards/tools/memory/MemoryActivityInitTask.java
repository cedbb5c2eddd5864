/*
 * Lets MemoryActivity.initAfterLayout be handed around as a Runnable; each run calls it on the
 * activity given to the constructor.
 */
package com.lorvavo.flashcards.tools.memory;

/** Calls the activity's initAfterLayout method when run. */
final class MemoryActivityInitTask implements Runnable {
    private final MemoryActivity activity;

    private final  void invoke() {
        this.activity.initAfterLayout();
    }

    public MemoryActivityInitTask(MemoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
