package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class CardViewClickListenerC implements View.OnClickListener
{
  private final Object target;

  private final void invoke(View view) { ((com.lorvavo.flashcards.tools.review.CardViewFragment)this.target).onFlipClick(view); }

  public CardViewClickListenerC(Object target)
  {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    invoke(view);
  }
}
