/*
 * Routes a view's click to CardViewFragment.onFlipClick with the clicked view, for the one
 * fragment given to the constructor.
 */
package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class CardViewFlipClickListener implements View.OnClickListener
{
  private final CardViewFragment target;

  private final void invoke(View view) { this.target.onFlipClick(view); }

  public CardViewFlipClickListener(CardViewFragment target)
  {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    invoke(view);
  }
}
