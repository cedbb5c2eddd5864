package com.lorvavo.flashcards.tools.memory;

/**
 * Forwards the stored string to the adapter's playSound method. The casts are deferred to run, so
 * a wrong type fails only then.
 */
final class ImageAdapterTextTask implements Runnable {
    private final Object adapter;
    private final Object text;

    private final  void invoke() {
        ((ImageAdapter) this.adapter).playSound((String) this.text);
    }

    public ImageAdapterTextTask(Object o, Object o2) {
        this.adapter = o;
        this.text = o2;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
