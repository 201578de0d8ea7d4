/*
 * Keeps the download tuning values (maximum concurrency, plus the progress throttling interval and
 * step) in a private SharedPreferences file. It clamps them into legal ranges both when JSON
 * updates are written and when values are read back, so an out-of-range stored value still comes
 * back usable. It also holds the numeric error codes reported in DownloadRecord.errorCode.
 */
package com.cocos.game.download;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class DownloadConfig {

    /**
     * Zero is the default errorCode of every new DownloadRecord.
     */
    public static final int ERROR_NONE = 0;

    public static final int ERROR_CANCELLED = 1006;
    public static final int ERROR_HTTP = 1003;

    public static final int ERROR_IO = 1005;
    public static final int ERROR_NETWORK_UNAVAILABLE = 1002;
    public static final int ERROR_RENAME_FAILED = 1004;
    public static final int ERROR_TIMEOUT = 1001;
    public static final int ERROR_UNKNOWN = 1099;

    public static final int ERROR_URL_EMPTY = 1000;

    private static final String KEY_MAX_CONCURRENT = "maxConcurrent";
    private static final String KEY_PROGRESS_MIN_INTERVAL_MS = "progressMinIntervalMs";
    private static final String KEY_PROGRESS_MIN_STEP = "progressMinStep";

    private static final String SP_NAME = "download_config";

    private final SharedPreferences sp;

    public DownloadConfig(Context context) {
        // Taking the application context means keeping this object does not retain the caller's
        // context.
        this.sp = context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public int getMaxConcurrent() {
        // Values below 1 are raised to 1, so a stored 0 or a negative number still yields one
        // worker thread.
        return Math.max(MIN_MAX_CONCURRENT, sp.getInt(KEY_MAX_CONCURRENT, DEFAULT_MAX_CONCURRENT));
    }

    public long getProgressMinIntervalMs() {
        return Math.max(MIN_PROGRESS_MIN_INTERVAL_MS,
                sp.getLong(KEY_PROGRESS_MIN_INTERVAL_MS, DEFAULT_PROGRESS_MIN_INTERVAL_MS));
    }

    public int getProgressMinStep() {
        int step = sp.getInt(KEY_PROGRESS_MIN_STEP, DEFAULT_PROGRESS_MIN_STEP);
        // Clamped to 1..100: a stored 0 becomes 1 and 250 becomes 100.
        if (step < MIN_PROGRESS_MIN_STEP) return MIN_PROGRESS_MIN_STEP;
        if (step > MAX_PROGRESS_MIN_STEP) return MAX_PROGRESS_MIN_STEP;
        return step;
    }

    public void updateFromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Only keys present in the JSON are written, and absent keys keep their stored values.
        // optInt falls back to the default for a value that is not a number.
        if (json.has(KEY_MAX_CONCURRENT)) {
            int value = json.optInt(KEY_MAX_CONCURRENT, DEFAULT_MAX_CONCURRENT);
            editor.putInt(KEY_MAX_CONCURRENT, Math.max(MIN_MAX_CONCURRENT, value));
        }
        if (json.has(KEY_PROGRESS_MIN_INTERVAL_MS)) {
            long value = json.optLong(KEY_PROGRESS_MIN_INTERVAL_MS,
                    DEFAULT_PROGRESS_MIN_INTERVAL_MS);
            editor.putLong(KEY_PROGRESS_MIN_INTERVAL_MS, Math.max(MIN_PROGRESS_MIN_INTERVAL_MS, value));
        }
        if (json.has(KEY_PROGRESS_MIN_STEP)) {
            int value = json.optInt(KEY_PROGRESS_MIN_STEP, DEFAULT_PROGRESS_MIN_STEP);
            if (value < MIN_PROGRESS_MIN_STEP) value = MIN_PROGRESS_MIN_STEP;
            if (value > MAX_PROGRESS_MIN_STEP) value = MAX_PROGRESS_MIN_STEP;
            editor.putInt(KEY_PROGRESS_MIN_STEP, value);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getter already sees the new values.
        editor.apply();
    }

    /**
     * These are compile-time constants, so the getters above may reference them before their
     * declaration.
     */
    public static final int DEFAULT_MAX_CONCURRENT = 2;
    public static final long DEFAULT_PROGRESS_MIN_INTERVAL_MS = 300L;
    public static final int DEFAULT_PROGRESS_MIN_STEP = 1;

    public static final int MAX_PROGRESS_MIN_STEP = 100;
    public static final int MIN_MAX_CONCURRENT = 1;
    public static final long MIN_PROGRESS_MIN_INTERVAL_MS = 0L;
    public static final int MIN_PROGRESS_MIN_STEP = 1;
}
