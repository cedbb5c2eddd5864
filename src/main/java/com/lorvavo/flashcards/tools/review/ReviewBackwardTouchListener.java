package com.lorvavo.flashcards.tools.review;

import android.view.MotionEvent;
import android.view.View;

final class ReviewBackwardTouchListener implements View.OnTouchListener
{
  private final ReviewActivity target;

  private final boolean invoke(View view, MotionEvent event)
  {
    return this.target.onBackwardTouch(view, event);
  }

  public ReviewBackwardTouchListener(ReviewActivity target)
  {
    this.target = target;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    return invoke(view, event);
  }
}
