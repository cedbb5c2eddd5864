/*
 * Runnable that casts its stored helper to FlashcardsHelper and calls firstRun; a helper of
 * another type fails only when run executes.
 */
package com.lorvavo.flashcards.database;

@SuppressWarnings("Convert2Lambda")
final class FirstRunnable implements Runnable {
   private final Object helper;

   @Override
   public final void run() {
      this.invoke();
   }

   private void invoke() {
      ((FlashcardsHelper)helper).firstRun();
   }

   public FirstRunnable(Object helper) {
      super();
      this.helper = helper;
   }
}
