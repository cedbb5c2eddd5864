/*
 * Wraps one SoundPool holding seven short game effects: the constructor loads each raw resource
 * once and keeps the returned sound IDs, and each play method replays one of them at full volume
 * without looping.
 */
package com.lorvavo.flashcards.games;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lorvavo.flashcards.R;

public class SoundsPool {
    final int FAIL_BEEP = R.raw.fail_beep;
    final int PIXIE_NOISE = R.raw.pixie_noise;
    final int RIGHT_BEEP = R.raw.right_beep;
    final int TA_DA = R.raw.tada;
    final int FLIP = R.raw.flip;
    final int RIGHT = R.raw.right;

    private SoundPool soundPool;
    Context context;


    int soundFail;
    int soundNoise;
    int soundRightBeep;
    int soundRight;
    int soundTaDa;
    int soundFlip;
    int soundLevelUp;

    public SoundsPool(Context context){
        this.context = context;
        initSounds();
    }

    @SuppressWarnings({"deprecation"})
    private void initSounds(){
        // Up to four effects can sound at once, routed to the ring stream; the last argument is
        // the sample-rate quality setting of this older constructor.
        soundPool = new SoundPool(4, AudioManager.STREAM_RING, 100);

        // load works asynchronously and returns an ID at once, so a play call made before decoding
        // has finished plays nothing.
        soundFail = soundPool.load(context, FAIL_BEEP, 1);
        soundNoise = soundPool.load(context, PIXIE_NOISE, 1);
        soundRightBeep = soundPool.load(context, RIGHT_BEEP, 1);
        soundRight = soundPool.load(context, RIGHT, 1);
        soundTaDa = soundPool.load(context, TA_DA, 1);
        soundFlip = soundPool.load(context, FLIP, 1);
        soundLevelUp = soundPool.load(context, R.raw.levelup, 1);

    }

    public void playFail(){
        // Arguments are the sound ID, left and right volume 1, priority 1, loop 0 (play once) and
        // rate 1 (normal speed); the other play methods use the same values.
        soundPool.play(soundFail, 1, 1, 1, 0, 1);
    }
    public void playNoise(){
        soundPool.play(soundNoise, 1, 1, 1, 0, 1);
    }
    public void playRightBeep(){
        soundPool.play(soundRightBeep, 1, 1, 1, 0, 1);
    }
    public void playRight(){
        soundPool.play(soundRight, 1, 1, 1, 0, 1);
    }
    public void playTaDa(){
        soundPool.play(soundTaDa, 1, 1, 1, 0, 1);
    }
    public void playFlip(){
        soundPool.play(soundFlip, 1, 1, 1, 0, 1);
    }

    public void playLevelUp() {
        soundPool.play(soundLevelUp, 1, 1, 1, 0, 1);
    }
}
