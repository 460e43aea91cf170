package com.google.firebase.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last heartbeat of each tag, and of the last one overall, in
 * SharedPreferences. A heartbeat is due once a day has passed since the last one.
 */
public class HeartBeatStore {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String GLOBAL = "fire-global";
    private static HeartBeatStore instance;
    private final SharedPreferences prefs;

    private HeartBeatStore(Context context) {
        prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    public static synchronized HeartBeatStore getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatStore(context);
        }
        return instance;
    }

    public synchronized boolean isSdkHeartBeat(String tag, long millis) {
        return isDue(tag, millis);
    }

    public synchronized boolean isGlobalHeartBeat(long millis) {
        return isDue(GLOBAL, millis);
    }

    private boolean isDue(String key, long millis) {
        if (prefs.contains(key) && millis - prefs.getLong(key, 0) < DAY_MILLIS) {
            return false;
        }
        prefs.edit().putLong(key, millis).commit();
        return true;
    }
}
