package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Adjust SDK's activity handler: keeps only the enabled flag. It sends nothing
 * anywhere.
 */
class ActivityHandler {
    private volatile boolean enabled = true;

    boolean isEnabledI() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Answers on the main looper, through d_2. */
    void isEnabled(OnIsEnabledListener listener) {
        new Handler(Looper.getMainLooper()).post(new d_2(new ActivityHandler$r0(this, listener)));
    }
}
