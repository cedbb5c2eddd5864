/*
 * Forwards the MediaPlayer completion callback to the CardViewFragment it was built with, passing
 * the finished player to its onSideSoundComplete method.
 */
package com.lorvavo.flashcards.tools.review;

import android.media.MediaPlayer;

final class CardViewCompletionListener implements MediaPlayer.OnCompletionListener
{
  private final CardViewFragment target;

  private final void invoke(MediaPlayer mediaPlayer) { this.target.onSideSoundComplete(mediaPlayer); }

  public CardViewCompletionListener(CardViewFragment target)
  {
    this.target = target;
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    invoke(mediaPlayer);
  }
}
