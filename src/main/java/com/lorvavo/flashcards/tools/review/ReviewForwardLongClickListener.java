/*
 * Sends a view's long click to ReviewActivity.onForwardLongClick; the activity's boolean result
 * decides whether the long click counts as consumed.
 */
package com.lorvavo.flashcards.tools.review;

import android.view.View;

final class ReviewForwardLongClickListener implements View.OnLongClickListener
{
  private final ReviewActivity target;

  private final boolean invoke(View view) {
    return this.target.onForwardLongClick(view); }

  public ReviewForwardLongClickListener(ReviewActivity target)
  {
    this.target = target;
  }

  @Override
  public final boolean onLongClick(View view) {
    return invoke(view);
  }
}
