/*
 * Wraps MemoryActivity.initAfterDelay as a Runnable tied to one activity, so each run repeats that
 * call on the activity fixed at construction.
 */
package com.lorvavo.flashcards.tools.memory;

/**
 * Calls the activity's initAfterDelay method when run.
 */
final class MemoryActivityRetryInitTask implements Runnable {
    private final MemoryActivity activity;

    private final  void invoke() {
        this.activity.initAfterDelay();
    }

    public MemoryActivityRetryInitTask(MemoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
