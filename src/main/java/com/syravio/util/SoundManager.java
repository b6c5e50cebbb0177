/*
 * soundIds maps a raw resource to its pool id, and loaded records which pool ids are ready. play
 * fills the first map and onLoadComplete fills the second, so a sound's first play is heard once
 * its load finishes.
 */
package com.syravio.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds unless the "soundEffects" setting is off. A sound is loaded on its first
 * play and starts as soon as it is loaded.
 */
public class SoundManager implements SoundPool.OnLoadCompleteListener {

    private final Context context;
    private final SoundPool soundPool;
    private final SparseIntArray soundIds = new SparseIntArray();
    private final SparseBooleanArray loaded = new SparseBooleanArray();

    @SuppressWarnings("deprecation")
    public SoundManager(Context context) {
        this.context = context;
        // At most four sounds play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);
    }

    public void play(int rawId) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("soundEffects", true)) {
            return;
        }
        int soundId = soundIds.get(rawId);
        // SparseIntArray.get gives 0 for a resource never requested, so 0 means the sound must be
        // loaded now.
        if (soundId == 0) {
            soundIds.put(rawId, soundPool.load(context, rawId, 1));
        } else if (loaded.get(soundId)) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    @Override
    public void onLoadComplete(SoundPool pool, int soundId, int status) {
        // Status 0 is success. A failed load stays unmarked, so later plays of that resource stay
        // silent.
        if (status == 0) {
            loaded.put(soundId, true);
            pool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void release() {
        soundPool.release();
    }
}
