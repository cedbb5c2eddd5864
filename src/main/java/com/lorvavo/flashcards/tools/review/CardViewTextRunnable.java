package com.lorvavo.flashcards.tools.review;

final class CardViewTextRunnable implements Runnable
{
  private final Object target;
  private final Object text;

  private final void invoke() { ((com.lorvavo.flashcards.tools.review.CardViewFragment)this.target).playSound((String)this.text); }

  public CardViewTextRunnable(Object target, Object text)
  {
    this.target = target;
    this.text = text;
  }

  @Override
  public final void run() {
    invoke();
  }
}
