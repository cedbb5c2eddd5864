package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class ReviewLongClickListenerB implements View.OnLongClickListener
{
  private final Object target;

  private final boolean invoke(View view) {
    return ((com.lorvavo.flashcards.tools.review.ReviewActivity)this.target).onReviewLongClickB(view); }

  public ReviewLongClickListenerB(Object target)
  {
    this.target = target;
  }

  @Override
  public final boolean onLongClick(View view) {
    return invoke(view);
  }
}
