package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class ReviewClickListener implements View.OnClickListener
{
  private final Object target;

  private final void invoke(View view) { ((com.lorvavo.flashcards.tools.review.ReviewActivity)this.target).onReviewClick(view); }

  public ReviewClickListener(Object target)
  {
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    invoke(view);
  }
}
