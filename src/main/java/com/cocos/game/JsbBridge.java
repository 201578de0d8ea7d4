package com.cocos.game;

import android.util.Log;

import com.cocos.game.download.DownloadBridge;
import com.cocos.lib.JsbBridgeWrapper;

/**
 * Two-way bridge between script and the activity. start registers the script-to-native listeners,
 * and the static callbacks send native results back as script events. Event names on both sides
 * are string contracts with the script code and must match exactly.
 */
public class JsbBridge {
    
    /**
     * Null until start runs. Every callback and listener dereferences it, so any call before start
     * throws NullPointerException.
     */
    private static AppActivity mActivity = null;
    private static final String TAG = "JsbBridge";
    /**
     * While false, logFun writes nothing; only VersionCallbackFun logs regardless of this flag.
     */
    private static boolean isDebug=false;

    public static void logFun(String text)
    {
        if(isDebug)
        {
            Log.d(TAG,text);
        }
    }
    /**
     * Each callback moves to the UI thread before dispatching, so it may be called from any
     * thread. runOnUiThread runs the task at once when already on the UI thread and otherwise
     * queues it.
     */
    public static void GetdeepLinkIDCallBack(String str) {
        // Copied to a final local so the anonymous Runnable can capture it.
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "deepLinkIDCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetdeepLinkIDCallBack",data);
                    }
                }
        );
    }

    public static void GetAdjustDataCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetAdjustDataCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetAdjustDataCallBack",data);
                    }
                }
        );
    }

    public static void GetAdjustData_reportCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetAdjustData_reportCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetAdjustData_reportCallBack",data);
                    }
                }
        );
    }

    public static void GetAFIDCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetAFIDCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetAFIDCallBack",data);
                    }
                }
        );
    }

    public static void GetGIDCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetGIDCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetGIDCallBack",data);
                    }
                }
        );
    }

    public static void GetChannelJsonCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetChannelJsonCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetChannelJsonCallBack",data);
                    }
                }
        );
    }

    public static void FirebaseDynamicLinksCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        // The log prefix omits "Firebase" even though the method name has it.
                        String time_s = "DynamicLinksCallBack" + data;
                        logFun(time_s);
                        // The event name differs from the method name, so script listeners must
                        // subscribe to "FirebaseDynamicLinks".
                        wrapper.dispatchEventToScript("FirebaseDynamicLinks",data);
                    }
                }
        );
    }

    public static void GetFirebaseIDCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetFirebaseIDCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetFirebaseIDCallBack",data);
                    }
                }
        );
    }

    public static void GetJump503AndTokenCallBack(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "GetJump503AndTokenCallBack" + data;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("GetJump503AndTokenCallBack",data);
                    }
                }
        );
    }

    public static void VersionCallbackFun(String str) {
        final String data = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        // Used as the log tag, with the payload as the message.
                        String time_s = "#######VersionCallFun";
                        // Logs directly rather than through logFun, so this payload is printed
                        // even when isDebug is false.
                        Log.d(time_s,data);
                        wrapper.dispatchEventToScript("VersionCallFun",data);
                    }
                }
        );
    }
    public static void deviceDcafbDataMsgCallback(String str) {
        final String data2 = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "deviceDataMsgCal" + data2;
                        logFun(time_s);
                        // Dispatched as "deviceDataMsgCallFun", not under the method name.
                        wrapper.dispatchEventToScript("deviceDataMsgCallFun", data2);
                    }
                }
        );
    }

    public static void downloadStateCallback(String str) {
        final String data2 = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "downloadStateCallFun" + data2;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("downloadStateCallFun", data2);
                    }
                }
        );
    }

    public static void googleloginMsgCallback(String str) {
        final String data2 = str;
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
                        String time_s = "googleloginMsgCallFun" + data2;
                        logFun(time_s);
                        wrapper.dispatchEventToScript("googleloginMsgCallFun", data2);
                    }
                }
        );
    }

    public static void start(AppActivity activity)
    {
        // Must be set before any listener is registered, since each listener calls into it.
        mActivity = activity;
        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
        // Mounted with the activity before the DownloadApp_* listeners that route into
        // DownloadBridge are registered.
        DownloadBridge.mount(mActivity);
    
    wrapper.addScriptEventListener("getDeviceInfoFun", s -> {
        String time_s = "getDeviceInfoFun" + s;
        logFun(time_s);
        mActivity.getDcafbDeviceInfoFun();
    });
    wrapper.addScriptEventListener("getVersionFun", s -> {
        String time_s = "getVersionFun" + s;
        logFun(time_s);
        mActivity.getVersionFun();
    });
    wrapper.addScriptEventListener("GetdeepLinkStrFun", s -> {
        String time_s = "##GetdeepLinkStrFun" + s;
        logFun(time_s);
        mActivity.GetdeepLinkStrFun();
    });
    wrapper.addScriptEventListener("GetAFIDStrFun", s -> {
        String time_s = "##GetAFIDStrFun" + s;
        logFun(time_s);
        mActivity.GetAppflyerIDFun();
    });
    wrapper.addScriptEventListener("GetGIDStrFun", s -> {
        String time_s = "####GetGIDStrFun" + s;
        logFun(time_s);
        mActivity.GetGIDFun();
    });
    wrapper.addScriptEventListener("GetDeepLinkIDStrFun", s -> {
        String time_s = "####GetDeepLinkIDStrFun" + s;
        logFun(time_s);
        mActivity.GetdeepLinkIDFun();
    });
    // The script payload is passed on unchanged; nothing on this side checks it.
    wrapper.addScriptEventListener("TsToSaveTextureToLocal", s -> {
        String time_s = "ToSaveTextureToLocal" + s;
        logFun(time_s);
        mActivity.TsToSaveTextureToLocal(s);
    });
    wrapper.addScriptEventListener("TsToSaveTextureType", s -> {
        String time_s = "TsToSaveTextureType" + s;
        logFun(time_s);
        mActivity.setSaveImagesType(s);
    });
    wrapper.addScriptEventListener("appsflyerEventSendMsg", s -> {
        String time_s = "appsflyerEventSendMsg" + s;
        logFun(time_s);
        mActivity.appsFlyerEvent(s);
    });
    // The payload is ignored and left out of the log, as in GetFirebaseIDFun, GetAdjustDataFun,
    // GetAdjustData_repoprtFun and GetChannelJsonFun.
    wrapper.addScriptEventListener("GetJump503AndTokenFun", s -> {
        String time_s = "GetJump503AndTokenFun";
        logFun(time_s);
        mActivity.Get_Jump503_And_Token_Back();
    });
    wrapper.addScriptEventListener("GetFirebaseIDFun", s -> {
        String time_s = "GetFirebaseIDFun";
        logFun(time_s);
        mActivity.GetFirebaseIDFun();
    });

    wrapper.addScriptEventListener("Y1AnalysisReportTask", s -> {
        String time_s = "Y1AnalysisReportTask---" + s;
        logFun(time_s);
        mActivity.Y1Analysis_ReportTask(s);
    });
    wrapper.addScriptEventListener("Y1AnalysisReportEnable", s -> {
        String time_s = "Y1AnalysisReportEnable---" + s;
        logFun(time_s);
        mActivity.Y1Analysis_ReportEnable(s);
    });
        wrapper.addScriptEventListener("GetAdjustDataFun", s -> {
            String time_s = "GetAdjustDataFun---";
            logFun(time_s);
            mActivity.GetAdjustData();
        });
        // The event name is matched exactly as spelled here; changing it stops the script's event
        // from reaching this listener.
        wrapper.addScriptEventListener("GetAdjustData_repoprtFun", s -> {
            String time_s = "GetAdjustData_repoprtFun---";
            logFun(time_s);
            mActivity.GetAdjustData_report();
        });
        wrapper.addScriptEventListener("GetChannelJsonFun", s -> {
            String time_s = "GetChannelJsonFun---";
            logFun(time_s);
            mActivity.readChannelJson();
        });
        // The download listeners hand the raw payload to DownloadBridge without inspecting it.
        wrapper.addScriptEventListener("DownloadApp_QueryBatchFun", s -> {
            String time_s = "~~~~# DownloadApp_QueryBatch---" + s;
            logFun(time_s);
            DownloadBridge.queryBatch(s);
        });
        wrapper.addScriptEventListener("DownloadApp_StartFun", s -> {
            String time_s = "~~~~# DownloadApp_Start---" + s;
            logFun(time_s);
            DownloadBridge.start(s);
        });
        wrapper.addScriptEventListener("DownloadApp_PauseFun", s -> {
            String time_s = "~~~~# DownloadApp_Pause---" + s;
            logFun(time_s);
            DownloadBridge.pause(s);
        });
        wrapper.addScriptEventListener("DownloadApp_ResumeFun", s -> {
            String time_s = "~~~~# DownloadApp_Resume---" + s;
            logFun(time_s);
            DownloadBridge.resume(s);
        });
        wrapper.addScriptEventListener("DownloadApp_OpenOrInstallFun", s -> {
            String time_s = "~~~~# DownloadApp_OpenOrInstall---" + s;
            logFun(time_s);
            DownloadBridge.openOrInstall(s);
        });
    }

}
