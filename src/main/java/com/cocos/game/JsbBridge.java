/*
 * Connects the script layer and the native activity in both directions through the
 * JsbBridgeWrapper singleton. start stores the activity, mounts DownloadBridge and registers one
 * script event listener per request name, each forwarding to an activity method or a
 * DownloadBridge call. Results travel back through the static callback methods, which hop onto the
 * UI thread and dispatch a named event with the string payload to script. All methods share the
 * static mActivity, so start must run before any callback, or the runOnUiThread call throws a
 * NullPointerException.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.game.download.DownloadBridge;
import com.cocos.lib.JsbBridgeWrapper;

public class JsbBridge {
    
    /**
     * Set only by start and read by every callback and listener; it stays null until start is
     * called.
     */
    private static AppActivity mActivity = null;
    private static final String TAG = "JsbBridge";
    /**
     * False here and never changed in this class, so logFun prints nothing unless this value is
     * edited.
     */
    private static boolean isDebug=false;

    /**
     * Debug-only logging gate used by the callbacks and listeners; VersionCallbackFun logs without
     * it.
     */
    public static void logFun(String text)
    {
        if(isDebug)
        {
            Log.d(TAG,text);
        }
    }
    /**
     * Each callback has the same shape: the anonymous Runnable captures the payload, runOnUiThread
     * posts it so the dispatch happens on the UI thread (at once if the caller is already on it),
     * and script receives an event whose name here matches the method name.
     */
    public static void GetdeepLinkIDCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("deepLinkIDCallBack" + data);
                        wrapper.dispatchEventToScript("GetdeepLinkIDCallBack",data);
                    }
                }
        );
    }

    public static void GetAdjustDataCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetAdjustDataCallBack" + data);
                        wrapper.dispatchEventToScript("GetAdjustDataCallBack",data);
                    }
                }
        );
    }

    public static void GetAdjustData_reportCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetAdjustData_reportCallBack" + data);
                        wrapper.dispatchEventToScript("GetAdjustData_reportCallBack",data);
                    }
                }
        );
    }

    public static void GetAFIDCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetAFIDCallBack" + data);
                        wrapper.dispatchEventToScript("GetAFIDCallBack",data);
                    }
                }
        );
    }

    public static void GetGIDCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetGIDCallBack" + data);
                        wrapper.dispatchEventToScript("GetGIDCallBack",data);
                    }
                }
        );
    }

    public static void GetChannelJsonCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetChannelJsonCallBack" + data);
                        wrapper.dispatchEventToScript("GetChannelJsonCallBack",data);
                    }
                }
        );
    }

    /**
     * The event sent to script is named FirebaseDynamicLinks, without the CallBack suffix, so
     * script listeners must subscribe to that name.
     */
    public static void FirebaseDynamicLinksCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("DynamicLinksCallBack" + data);
                        wrapper.dispatchEventToScript("FirebaseDynamicLinks",data);
                    }
                }
        );
    }

    public static void GetFirebaseIDCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetFirebaseIDCallBack" + data);
                        wrapper.dispatchEventToScript("GetFirebaseIDCallBack",data);
                    }
                }
        );
    }

    public static void GetJump503AndTokenCallBack(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("GetJump503AndTokenCallBack" + data);
                        wrapper.dispatchEventToScript("GetJump503AndTokenCallBack",data);
                    }
                }
        );
    }

    public static void VersionCallbackFun(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        // Logs directly rather than through logFun, so this payload is printed
                        // even when isDebug is false.
                        Log.d("#######VersionCallFun",data);
                        // Dispatched as VersionCallFun, which differs from this method's name.
                        wrapper.dispatchEventToScript("VersionCallFun",data);
                    }
                }
        );
    }
    /**
     * Dispatched to script as deviceDataMsgCallFun, the name a script listener must use to receive
     * this payload.
     */
    public static void deviceDcafbDataMsgCallback(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("deviceDataMsgCal" + data);
                        wrapper.dispatchEventToScript("deviceDataMsgCallFun", data);
                    }
                }
        );
    }

    /**
     * Sends download state to script as downloadStateCallFun, passing the payload string through
     * unchanged.
     */
    public static void downloadStateCallback(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("downloadStateCallFun" + data);
                        wrapper.dispatchEventToScript("downloadStateCallFun", data);
                    }
                }
        );
    }

    public static void googleloginMsgCallback(String data) {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        logFun("googleloginMsgCallFun" + data);
                        wrapper.dispatchEventToScript("googleloginMsgCallFun", data);
                    }
                }
        );
    }

    /**
     * Must be called once the activity exists and before any callback fires, because it sets the
     * mActivity that both directions rely on.
     */
    public static void start(AppActivity activity)
    {
        mActivity = activity;
        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
        // DownloadBridge receives the activity before the DownloadApp listeners below can forward
        // requests to it.
        DownloadBridge.mount(mActivity);
    
    // Each listener receives the script payload as s; this one and the other query listeners only
    // log it and call an activity method that takes no argument.
    wrapper.addScriptEventListener("getDeviceInfoFun", s -> {
        logFun("getDeviceInfoFun" + s);
        mActivity.getDcafbDeviceInfoFun();
    });
    wrapper.addScriptEventListener("getVersionFun", s -> {
        logFun("getVersionFun" + s);
        mActivity.getVersionFun();
    });
    wrapper.addScriptEventListener("GetdeepLinkStrFun", s -> {
        logFun("##GetdeepLinkStrFun" + s);
        mActivity.GetdeepLinkStrFun();
    });
    wrapper.addScriptEventListener("GetAFIDStrFun", s -> {
        logFun("##GetAFIDStrFun" + s);
        mActivity.GetAppflyerIDFun();
    });
    wrapper.addScriptEventListener("GetGIDStrFun", s -> {
        logFun("####GetGIDStrFun" + s);
        mActivity.GetGIDFun();
    });
    wrapper.addScriptEventListener("GetDeepLinkIDStrFun", s -> {
        logFun("####GetDeepLinkIDStrFun" + s);
        mActivity.GetdeepLinkIDFun();
    });
    // Unlike the query listeners, this one and the next two pass the payload s on to the activity.
    wrapper.addScriptEventListener("TsToSaveTextureToLocal", s -> {
        logFun("ToSaveTextureToLocal" + s);
        mActivity.TsToSaveTextureToLocal(s);
    });
    wrapper.addScriptEventListener("TsToSaveTextureType", s -> {
        logFun("TsToSaveTextureType" + s);
        mActivity.setSaveImagesType(s);
    });
    wrapper.addScriptEventListener("appsflyerEventSendMsg", s -> {
        logFun("appsflyerEventSendMsg" + s);
        mActivity.appsFlyerEvent(s);
    });
    // Logs only the event name; the payload is not used.
    wrapper.addScriptEventListener("GetJump503AndTokenFun", s -> {
        logFun("GetJump503AndTokenFun");
        mActivity.Get_Jump503_And_Token_Back();
    });
    wrapper.addScriptEventListener("GetFirebaseIDFun", s -> {
        logFun("GetFirebaseIDFun");
        mActivity.GetFirebaseIDFun();
    });

    // Both Y1 listeners forward the raw payload string to the activity.
    wrapper.addScriptEventListener("Y1AnalysisReportTask", s -> {
        logFun("Y1AnalysisReportTask---" + s);
        mActivity.Y1Analysis_ReportTask(s);
    });
    wrapper.addScriptEventListener("Y1AnalysisReportEnable", s -> {
        logFun("Y1AnalysisReportEnable---" + s);
        mActivity.Y1Analysis_ReportEnable(s);
    });
        wrapper.addScriptEventListener("GetAdjustDataFun", s -> {
            logFun("GetAdjustDataFun---");
            mActivity.GetAdjustData();
        });
        // Registered under GetAdjustData_repoprtFun, the exact string the script must send for
        // this listener to fire.
        wrapper.addScriptEventListener("GetAdjustData_repoprtFun", s -> {
            logFun("GetAdjustData_repoprtFun---");
            mActivity.GetAdjustData_report();
        });
        wrapper.addScriptEventListener("GetChannelJsonFun", s -> {
            logFun("GetChannelJsonFun---");
            mActivity.readChannelJson();
        });
        // The five DownloadApp listeners hand the raw payload string to the matching
        // DownloadBridge method without parsing it here.
        wrapper.addScriptEventListener("DownloadApp_QueryBatchFun", s -> {
            logFun("~~~~# DownloadApp_QueryBatch---" + s);
            DownloadBridge.queryBatch(s);
        });
        wrapper.addScriptEventListener("DownloadApp_StartFun", s -> {
            logFun("~~~~# DownloadApp_Start---" + s);
            DownloadBridge.start(s);
        });
        wrapper.addScriptEventListener("DownloadApp_PauseFun", s -> {
            logFun("~~~~# DownloadApp_Pause---" + s);
            DownloadBridge.pause(s);
        });
        wrapper.addScriptEventListener("DownloadApp_ResumeFun", s -> {
            logFun("~~~~# DownloadApp_Resume---" + s);
            DownloadBridge.resume(s);
        });
        wrapper.addScriptEventListener("DownloadApp_OpenOrInstallFun", s -> {
            logFun("~~~~# DownloadApp_OpenOrInstall---" + s);
            DownloadBridge.openOrInstall(s);
        });
    }

}
