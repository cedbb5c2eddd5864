/*
 * Captures an activity, a text view and a card fragment so ReviewActivity.showNextCard can run
 * later as a Runnable; each run calls it with those same three objects.
 */
package com.lorvavo.flashcards.tools.review;

import android.widget.TextView;

final class ReviewNextCardRunnable implements Runnable
{
  private final ReviewActivity activity;
  private final TextView textView;
  private final CardViewFragment fragment;

  private final void invoke() { this.activity.showNextCard(this.textView, this.fragment); }

  public ReviewNextCardRunnable(ReviewActivity activity, TextView textView, CardViewFragment fragment)
  {
    this.activity = activity;
    this.textView = textView;
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    invoke();
  }
}
