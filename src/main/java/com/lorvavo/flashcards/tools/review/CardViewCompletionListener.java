package com.lorvavo.flashcards.tools.review;

import android.media.MediaPlayer;

final class CardViewCompletionListener implements MediaPlayer.OnCompletionListener
{
  private final Object target;

  private final void invoke(MediaPlayer mediaPlayer) { ((com.lorvavo.flashcards.tools.review.CardViewFragment)this.target).onSideSoundComplete(mediaPlayer); }

  public CardViewCompletionListener(Object target)
  {
    this.target = target;
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    invoke(mediaPlayer);
  }
}
