/*
 * Routes a view's click to ReviewActivity.onPagerClick with the clicked view, for the activity
 * given to the constructor.
 */
package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class ReviewPagerClickListener implements View.OnClickListener
{
  private final ReviewActivity target;

  private final void invoke(View view) { this.target.onPagerClick(view); }

  public ReviewPagerClickListener(ReviewActivity target)
  {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    invoke(view);
  }
}
