package com.adjust.sdk;

// Reports the handler's enabled state to the listener held by the callback.
class d_2 implements Runnable {
    public final ActivityHandler$r0 callback;

    @Override
    public final void run() {
        callback.val$a.onIsEnabledRead(callback.this$0.isEnabledI());
    }

    public d_2(ActivityHandler$r0 source) {
        callback = source;
    }
}
