package com.adjust.sdk;

/** Stand-in for the Adjust SDK's listener of its enabled state (attribution is not rebuilt here). */
public interface OnIsEnabledListener {
    void onIsEnabledRead(boolean isEnabled);
}
