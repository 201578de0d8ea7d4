package com.cocos.lib;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's bridge between native code and the game's scripts. The engine and its
 * script runtime are not rebuilt here: this keeps only the two event maps, native listeners that
 * the scripts' events reach and script listeners that native events reach.
 */
public class JsbBridgeWrapper {

    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static final JsbBridgeWrapper INSTANCE = new JsbBridgeWrapper();

    private final Map<String, List<OnScriptEventListener>> nativeListeners = new ConcurrentHashMap<>();
    private final Map<String, List<OnScriptEventListener>> scriptListeners = new ConcurrentHashMap<>();

    private JsbBridgeWrapper() {
    }

    public static JsbBridgeWrapper getInstance() {
        return INSTANCE;
    }

    /** Native side: listens for a script event. */
    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        add(nativeListeners, eventName, listener);
    }

    /** Native side: sends an event to the script listeners of that name. */
    public void dispatchEventToScript(String eventName, String arg) {
        dispatch(scriptListeners, eventName, arg);
    }

    /** Script side: listens for a native event. */
    public void addNativeEventListener(String eventName, OnScriptEventListener listener) {
        add(scriptListeners, eventName, listener);
    }

    /** Script side: sends an event to the native listeners of that name. */
    public void dispatchEventToNative(String eventName, String arg) {
        dispatch(nativeListeners, eventName, arg);
    }

    private static void add(Map<String, List<OnScriptEventListener>> map, String eventName,
                            OnScriptEventListener listener) {
        map.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private static void dispatch(Map<String, List<OnScriptEventListener>> map, String eventName,
                                 String arg) {
        List<OnScriptEventListener> listeners = map.get(eventName);
        if (listeners == null) return;
        // Listeners run at once on the dispatching thread, and an event with no listener is
        // dropped silently.
        for (OnScriptEventListener listener : listeners) {
            listener.onScriptEvent(arg);
        }
    }
}
