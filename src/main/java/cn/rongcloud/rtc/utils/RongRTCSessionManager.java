/*
 * A process-wide singleton over one private SharedPreferences file. Until init runs, preferences
 * is null, and getString or put throw NullPointerException.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string values the library keeps across restarts (e.g. the client id), in
 * SharedPreferences. init must run before the other methods.
 */
public class RongRTCSessionManager {
    private static final String PREFERENCES_NAME = "RongRTCSession";
    private static final RongRTCSessionManager INSTANCE = new RongRTCSessionManager();
    private SharedPreferences preferences;

    public static RongRTCSessionManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Calling init again reopens the same named file. MODE_PRIVATE limits the file to this
        // app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when none is stored under key
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getString sees the value before it is persisted.
        preferences.edit().putString(key, value).apply();
    }
}
