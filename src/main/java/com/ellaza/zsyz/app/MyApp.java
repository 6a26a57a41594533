/*
 * Holds request values shared across the process: onCreate restores uid from the saved UID
 * preference so a sign-in survives restarts, and the login screen later replaces it in memory.
 */
package com.ellaza.zsyz.app;

import android.app.Application;

import com.ellaza.zsyz.app.util.SharedPreferencesUtil;

public class MyApp extends Application {

    /** Sent with every request: the shop's code for this app. */
    public static String acode = "zsyz";
    /**
     * Null when no sign-in has been saved.
     */
    public static String uid;

    @Override
    public void onCreate() {
        super.onCreate();
        uid = SharedPreferencesUtil.read(this, "UID");
    }

    /** Masks a query for the shop: each character XOR 't'; applied again, it gives the query back. */
    public static String modifyMD5(String s) {
        char[] a = s.toCharArray();
        for (int i = 0; i < a.length; i++) {
            // Example: 'a' (0x61) XOR 't' (0x74) is 0x15, and 0x15 XOR 0x74 is 0x61 again; since
            // 0x74 is below 0x80, only the low seven bits can change.
            a[i] = (char) (a[i] ^ 't');
        }
        return new String(a);
    }
}
