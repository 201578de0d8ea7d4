package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Analytics: nothing is sent anywhere. The app instance id is 32 hex
 * characters made once and kept in SharedPreferences; events are logged while collection is on.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final SharedPreferences sp;
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("firebase_stub", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    public synchronized Task<String> getAppInstanceId() {
        String id = sp.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("app_instance_id", id).apply();
        }
        return new Task<>(id);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Events only reach the log under tag FirebaseAnalytics, and only while collection is on; the
     * real library queues them for upload.
     */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
        }
    }
}
