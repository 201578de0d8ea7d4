package com.adjust.sdk;

/** Stand-in for the Adjust SDK's listener of the install's attribution. */
public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
