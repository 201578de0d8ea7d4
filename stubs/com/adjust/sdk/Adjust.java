package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust SDK's entry point. No attribution service is reached from here: every
 * install reads as organic, and enable/disable only switch the handler's flag.
 */
public class Adjust {
    private static final ActivityHandler handler = new ActivityHandler();

    public static void isEnabled(Context context, OnIsEnabledListener listener) {
        handler.isEnabled(listener);
    }

    public static void enable() {
        handler.setEnabled(true);
    }

    public static void disable() {
        handler.setEnabled(false);
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        // Answers at once with a fixed organic attribution, unlike Adjust, whose attribution comes
        // from its servers.
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.trackerName = "Organic";
        listener.onAttributionRead(attribution);
    }
}
