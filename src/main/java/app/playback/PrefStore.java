/*
 * Wraps one private SharedPreferences file; every instance on the same context reads and writes
 * the same keys.
 */
package app.playback;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string store on the app's SharedPreferences file "config" (box_ip, dtinfo, speech language,
 * input method).
 */
public class PrefStore {

    private final SharedPreferences preferences;

    public PrefStore(Context context) {
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none. */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, while a following getString already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }
}
