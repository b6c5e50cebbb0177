package com.syravio;

import android.app.Application;
import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The phone's sound system, the host's part: a sound finishes loading just after it is asked for,
 * and a test can ask whether a sound was played by any pool.
 */
@Implements(SoundPool.class)
public class PhoneSounds extends ShadowSoundPool {

    private static final List<PhoneSounds> pools = new ArrayList<PhoneSounds>();
    private static Application application;

    /**
     * The pools of this test's application: each test starts the app anew.
     */
    private static List<PhoneSounds> pools() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            pools.clear();
        }
        return pools;
    }

    @Override
    @Implementation
    protected int load(Context context, final int resId, int priority) {
        pools().add(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyResourceLoaded(resId, true);
            }
        });
        return super.load(context, resId, priority);
    }

    static boolean played(int resId) {
        for (PhoneSounds pool : pools()) {
            if (pool.wasResourcePlayed(resId)) {
                return true;
            }
        }
        return false;
    }
}
