package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class ReviewLongClickListenerA implements View.OnLongClickListener
{
  private final Object target;

  private final boolean invoke(View view) {
    return ((com.lorvavo.flashcards.tools.review.ReviewActivity)this.target).onReviewLongClickA(view); }

  public ReviewLongClickListenerA(Object target)
  {
    this.target = target;
  }

  @Override
  public final boolean onLongClick(View view) {
    return invoke(view);
  }
}
