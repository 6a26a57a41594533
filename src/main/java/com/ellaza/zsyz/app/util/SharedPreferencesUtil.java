/*
 * Stores strings in the private preference file zsyz, reopened from the context on each call.
 * write uses apply, so read sees the value at once while the disk write happens in the background;
 * writing null removes the key, which the tests use to sign out.
 */
package com.ellaza.zsyz.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zsyz", Context.MODE_PRIVATE);
    }

    /** The saved value, or null when unset. */
    public static String read(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void write(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
