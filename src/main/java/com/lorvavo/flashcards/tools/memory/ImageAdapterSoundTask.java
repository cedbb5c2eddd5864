/*
 * Wraps a playSound call for one file name as a Runnable, so the adapter plays that sound whenever
 * the task runs; the name is fixed at construction.
 */
package com.lorvavo.flashcards.tools.memory;

/** Forwards the stored file name to the adapter's playSound method. */
final class ImageAdapterSoundTask implements Runnable {
    private final ImageAdapter adapter;
    private final String fileName;

    private final  void invoke() {
        this.adapter.playSound(this.fileName);
    }

    public ImageAdapterSoundTask(ImageAdapter adapter, String fileName) {
        this.adapter = adapter;
        this.fileName = fileName;
    }

    @Override
    public final  void run() {
        invoke();
    }
}
