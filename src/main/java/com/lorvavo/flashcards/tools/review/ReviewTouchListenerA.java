package com.lorvavo.flashcards.tools.review;

import android.view.MotionEvent;
import android.view.View;

final class ReviewTouchListenerA implements View.OnTouchListener
{
  private final Object target;

  private final boolean invoke(View view, MotionEvent event)
  {
    return ((com.lorvavo.flashcards.tools.review.ReviewActivity)this.target).onReviewTouchA(view, event);
  }

  public ReviewTouchListenerA(Object target)
  {
    this.target = target;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    return invoke(view, event);
  }
}
