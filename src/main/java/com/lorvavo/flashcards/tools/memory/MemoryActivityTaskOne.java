package com.lorvavo.flashcards.tools.memory;

/**
 * Calls the activity's _mthref_1 method when run. The MemoryActivity cast fails only at that
 * point.
 */
final class MemoryActivityTaskOne implements Runnable {
    private final Object activity;

    private final  void invoke() {
        ((MemoryActivity) this.activity)._com_lorvavo_flashcards_tools_memory_MemoryActivity_mthref_1();
    }

    public MemoryActivityTaskOne(Object o) {
        this.activity = o;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
