package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK: no attribution service is reached. The id is made once and kept
 * in the app's SharedPreferences; events are only logged.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("appsflyer_stub", Context.MODE_PRIVATE);
        String id = sp.getString("uid", null);
        if (id == null) {
            id = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
            sp.edit().putString("uid", id).apply();
        }
        return id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only writes to the log under tag AppsFlyer; the real SDK sends the event to AppsFlyer.
        Log.i("AppsFlyer", "logEvent " + eventName + " " + eventValues);
    }
}
