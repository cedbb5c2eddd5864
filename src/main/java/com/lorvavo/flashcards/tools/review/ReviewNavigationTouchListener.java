/*
 * Hands each touch event on a view to ReviewActivity.onNavigationTouch; a true result there marks
 * the event consumed, and false lets the view handle it as well.
 */
package com.lorvavo.flashcards.tools.review;

import android.view.MotionEvent;
import android.view.View;

final class ReviewNavigationTouchListener implements View.OnTouchListener
{
  private final ReviewActivity target;

  private final boolean invoke(View view, MotionEvent event)
  {
    return this.target.onNavigationTouch(view, event);
  }

  public ReviewNavigationTouchListener(ReviewActivity target)
  {
    this.target = target;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    return invoke(view, event);
  }
}
