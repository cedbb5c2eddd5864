/*
 * Routes a view's click to CardViewFragment.onSpeakClick with the clicked view, bound to the
 * fragment given at construction.
 */
package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class CardViewSpeakClickListener implements View.OnClickListener
{
  private final CardViewFragment target;

  private final void invoke(View view) { this.target.onSpeakClick(view); }

  public CardViewSpeakClickListener(CardViewFragment target)
  {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    invoke(view);
  }
}
