package com.lorvavo.flashcards.tools.review;

import android.view.MotionEvent;
import android.view.View;

final class ReviewTouchListenerB implements View.OnTouchListener
{
  private final Object target;

  private final boolean invoke(View view, MotionEvent event)
  {
    return ((com.lorvavo.flashcards.tools.review.ReviewActivity)this.target).onReviewTouchB(view, event);
  }

  public ReviewTouchListenerB(Object target)
  {
    this.target = target;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    return invoke(view, event);
  }
}
