package com.lorvavo.flashcards.tools.memory;

/**
 * Calls _mthref_0 despite the "Two" in its name.
 */
final class MemoryActivityTaskTwo implements Runnable {
    private final Object activity;

    private final  void invoke() {
        ((MemoryActivity) this.activity)._com_lorvavo_flashcards_tools_memory_MemoryActivity_mthref_0();
    }

    public MemoryActivityTaskTwo(Object o) {
        this.activity = o;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
