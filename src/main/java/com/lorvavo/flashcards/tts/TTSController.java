/*
 * Keeps one shared controller that owns two text-to-speech engines, one for a card's front and one
 * for its back, each created lazily by its getter. Callers attach a progress listener to an engine
 * so that a text view's sound icon shows the speaking drawable while an utterance plays, then
 * returns to the idle one when it finishes or fails. The listener updates the view on the
 * activity's UI thread. After terminate, both engines are gone until a getter is called again.
 */
package com.lorvavo.flashcards.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import com.lorvavo.flashcards.R;

public class TTSController implements TextToSpeech.OnInitListener {
    private static final String LOG_TAG = TTSController.class.getName();
    TextToSpeech ttsFront;
    TextToSpeech ttsBack;
    Context appContext;
    /**
     * Single instance handed out by getInstance; nothing clears it, so it outlives terminate.
     */
    private static TTSController ttsController;

    public TTSController(Context context)
    {
        this.appContext = context;
        getTtsFront();
        getTtsBack();
    }

    /**
     * Only the context from the first call is kept, because every later call returns the existing
     * instance.
     */
    public static TTSController getInstance(Context context)
    {
        if(ttsController == null)
        {
            ttsController = new TTSController(context);
        }
        return ttsController;
    }
    /**
     * The init status from both engines is ignored, so a failed engine is not reported here.
     */
    @Override
    public void onInit(int status) {

    }

    public TextToSpeech getTtsFront() {
        if (ttsFront == null) {
            ttsFront = new TextToSpeech(appContext, this);
        }
        return ttsFront;
    }

    public TextToSpeech getTtsBack() {
        if (ttsBack == null) {
            ttsBack = new TextToSpeech(appContext, this);
        }
        return ttsBack;
    }

    // iconPosition: 0 puts the sound icon on the left of the view, 2 on the right
    public int setProgressListener(TextToSpeech speech, final TextView view, final FragmentActivity parentActivity, final int iconPosition)
    {

        // Returns the engine's result code for registering the listener; a new listener replaces
        // the earlier one on that engine, so each engine drives one view at a time.
        return speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String s) {
                // With no activity there is no UI thread to post to, so the icon is left as it is.
                if(parentActivity == null)
                    return;
                // Progress callbacks arrive off the main thread, but views may only be changed on
                // it.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The arguments are left, top, right and bottom resource ids, and 0 means
                        // none, so this also clears icons on the other sides; an iconPosition
                        // other than 0 or 2 changes nothing.
                        if(iconPosition == 0)
                            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_speak, 0, 0, 0);
                        if(iconPosition == 2)
                            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound_speak, 0);
                    }
                });
            }

            @Override
            public void onDone(String s) {
                if(parentActivity == null)
                    return;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(iconPosition == 0)
                            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound, 0, 0, 0);
                        if(iconPosition == 2)
                            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound, 0);
                    }
                });
            }

            @Override
            public void onError(String s) {
                if(parentActivity == null)
                    return;
                // Errors restore the idle icon just as onDone does, so the view does not stay in
                // the speaking state.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(iconPosition == 0)
                            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound, 0, 0, 0);
                        if(iconPosition == 2)
                            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound, 0);
                    }
                });
                // Logs the id of the utterance that failed.
                Log.e(LOG_TAG, s);
            }
        });
    }

    /**
     * Stops and shuts down both engines and drops them, so the getters make new ones afterwards.
     */
    public void terminate()
    {
        if(ttsFront != null)
        {
            // Stopping first halts any utterance in progress before the engine releases its
            // resources.
            ttsFront.stop();
            ttsFront.shutdown();
            ttsFront = null;
        }
        if(ttsBack != null)
        {
            ttsBack.stop();
            ttsBack.shutdown();
            ttsBack = null;
        }
    }
}
