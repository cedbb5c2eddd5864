package com.lorvavo.flashcards.tools.review;

import android.widget.TextView;

final class ReviewRunnable implements Runnable
{
  private final Object activity;
  private final Object textView;
  private final Object fragment;

  private final void invoke() { ((com.lorvavo.flashcards.tools.review.ReviewActivity)this.activity).onReviewRun((TextView) this.textView, (com.lorvavo.flashcards.tools.review.CardViewFragment)this.fragment); }

  public ReviewRunnable(Object activity, Object textView, Object fragment)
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
