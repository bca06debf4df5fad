/*
 * Loads sound resources into one SoundPool and plays them by the game's own index. initSounds must
 * run before addSound or playSound, since both use the static pool and context it sets. All state
 * is static, so the instance from getInstance holds none of it.
 */
package com.quadevel.blocked;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {
    private static SoundManager instance;
    static SoundPool soundPool;
    private static Context context;
    // Maps the game's sound index to the id SoundPool gave the loaded resource.
    private static final SparseIntArray soundIds = new SparseIntArray();

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public static void initSounds(Context ctx) {
        context = ctx;
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
    }

    public static void addSound(int index, int resId) {
        soundIds.put(index, soundPool.load(context, resId, 1));
    }

    public static void playSound(int index) {
        soundPool.play(soundIds.get(index), 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
