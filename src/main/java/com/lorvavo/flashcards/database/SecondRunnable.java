/*
 * Runnable that casts its stored helper to FlashcardsHelper and calls secondRun; a helper of
 * another type fails only when run executes.
 */
package com.lorvavo.flashcards.database;

@SuppressWarnings("Convert2Lambda")
final class SecondRunnable implements Runnable {
   private final Object helper;

   @Override
   public final void run() {
      this.invoke();
   }

   private void invoke() {
      ((FlashcardsHelper)helper).secondRun();
   }

   public SecondRunnable(Object helper) {
      super();
      this.helper = helper;
   }
}
