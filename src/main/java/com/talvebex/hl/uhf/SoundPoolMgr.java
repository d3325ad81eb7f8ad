/*
 * Keeps one process-wide SoundPool, made on first use, that plays one stream at a time; play
 * starts a sound at full volume, normal rate, without looping.
 */
package com.talvebex.hl.uhf;

import android.content.Context;
import android.media.SoundPool;

/**
 * Plays the beep of the inventories. The beep is loaded first, so it is sound 1.
 */
public class SoundPoolMgr {
    private static SoundPoolMgr sInstance;
    final SoundPool mSoundPool;

    private SoundPoolMgr(Context context) {
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
        mSoundPool.load(context, R.raw.beep, 1);
    }

    public static synchronized SoundPoolMgr getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so an Activity passed in
            // is not held by the static instance.
            sInstance = new SoundPoolMgr(context.getApplicationContext());
        }
        return sInstance;
    }

    public void play(int soundId) {
        mSoundPool.play(soundId, 1, 1, 0, 0, 1);
    }
}
