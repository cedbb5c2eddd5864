/*
 * Packs a playSound call on CardViewFragment with a fixed file name into a Runnable, which repeats
 * the same call every time it runs.
 */
package com.lorvavo.flashcards.tools.review;

final class CardViewSoundRunnable implements Runnable
{
  private final CardViewFragment target;
  private final String fileName;

  private final void invoke() { this.target.playSound(this.fileName); }

  public CardViewSoundRunnable(CardViewFragment target, String fileName)
  {
    this.target = target;
    this.fileName = fileName;
  }

  @Override
  public final void run() {
    invoke();
  }
}
