package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's callback of ActivityHandler.isEnabled: holds the two fields that
 * d_2 reads.
 */
class ActivityHandler$r0 {
    final OnIsEnabledListener val$a;
    final ActivityHandler this$0;

    ActivityHandler$r0(ActivityHandler handler, OnIsEnabledListener listener) {
        this$0 = handler;
        val$a = listener;
    }
}
