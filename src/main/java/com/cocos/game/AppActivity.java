/*
 * Bridges script requests to Android and SDK services. Each public method gathers one value, such
 * as device details, the app version, launch-link query parameters, the bundled channel.json,
 * advertising or analytics ids, or attribution. It hands that value, usually as plain text or JSON
 * text, to a matching static JsbBridge callback instead of returning it. Analytics methods take
 * JSON event text, which parseEvent reads once and eventValues flattens before it goes to
 * AppsFlyer or Firebase. The only per-instance state is the image format: setSaveImagesType sets
 * it and TsToSaveTextureToLocal reads it, so the type must be set before a save.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.cocos.game.download.DownloadBridge;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppActivity extends Activity {

    private static final String TAG = "AppActivity";

    /**
     * Starts as PNG, so a save made before any type is set writes a PNG; only setSaveImagesType
     * changes it.
     */
    private Bitmap.CompressFormat saveImagesFormat = Bitmap.CompressFormat.PNG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The methods below answer through static JsbBridge callbacks rather than return values;
        // JsbBridge is handed this activity once the base setup has run.
        JsbBridge.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from this activity, such as the settings screens the
        // download tests expect, reach the download code only through this forwarding.
        DownloadBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers are forwarded the same way; the base call runs first and
        // DownloadBridge gets the same arrays.
        DownloadBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sends one JSON object such as {"model":"robolectric","sdkInt":35,"androidId":"a1b2c3",...},
     * where sdkInt is a number and the rest are strings. A failure while building it is only
     * logged, so script then gets no answer.
     */
    public void getDcafbDeviceInfoFun() {
        try {
            JSONObject info = new JSONObject();
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("language", Locale.getDefault().toLanguageTag());
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID may come back null, so the key is always written, holding an empty string
            // in that case.
            info.put("androidId", androidId != null ? androidId : "");
            JsbBridge.deviceDcafbDataMsgCallback(info.toString());
        } catch (Exception e) {
            Log.e(TAG, "getDcafbDeviceInfoFun", e);
        }
    }

    public void getVersionFun() {
        try {
            // Sends the installed package's versionName, e.g. "1.0.0"; if the lookup throws, the
            // error is logged and no callback is made.
            JsbBridge.VersionCallbackFun(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            Log.e(TAG, "getVersionFun", e);
        }
    }

    public void GetdeepLinkStrFun() {
        // getIntent is the intent that launched the activity, so this is the launch link; with no
        // link, script gets an empty string.
        Uri link = getIntent().getData();
        JsbBridge.FirebaseDynamicLinksCallBack(link != null ? link.toString() : "");
    }

    public void GetdeepLinkIDFun() {
        JsbBridge.GetdeepLinkIDCallBack(deepLinkParam("id"));
    }

    public void Get_Jump503_And_Token_Back() {
        try {
            JSONObject json = new JSONObject();
            // Both keys are always written, empty when missing: a link with only ?id=42 gives
            // {"jump503":"","token":""}.
            json.put("jump503", deepLinkParam("jump503"));
            json.put("token", deepLinkParam("token"));
            JsbBridge.GetJump503AndTokenCallBack(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "Get_Jump503_And_Token_Back", e);
        }
    }

    /**
     * Returns an empty string both when the activity was opened without a link and when the link
     * lacks the parameter, so callers never see null.
     */
    private String deepLinkParam(String name) {
        Uri link = getIntent().getData();
        String value = link != null ? link.getQueryParameter(name) : null;
        return value != null ? value : "";
    }

    public void readChannelJson() {
        String text = "";
        // Bytes are gathered in 4096-byte chunks and decoded as UTF-8 only after the whole asset
        // is read, so a multi-byte character split across two chunks still decodes correctly.
        try (InputStream in = getAssets().open("channel.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            text = out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.e(TAG, "readChannelJson", e);
        }
        // Sits outside the try, so script always gets an answer: the file text, or an empty string
        // when the asset is missing or unreadable, since text is set only after a complete read.
        JsbBridge.GetChannelJsonCallBack(text);
    }

    public void setSaveImagesType(String type) {
        // Only the exact lowercase strings "jpg" and "jpeg" pick JPEG; null, "JPG", "webp" or any
        // other value falls back to PNG.
        saveImagesFormat = "jpg".equals(type) || "jpeg".equals(type)
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    }

    public void TsToSaveTextureToLocal(String path) {
        // decodeFile yields null for a missing file or one that is not an image, including a text
        // file named .png, and nothing is written then.
        Bitmap bitmap = path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.e(TAG, "TsToSaveTextureToLocal: no image at " + path);
            return;
        }
        boolean jpeg = saveImagesFormat == Bitmap.CompressFormat.JPEG;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The name is a millisecond timestamp followed by .jpg or .png, matching the chosen
        // format.
        File file = new File(dir, System.currentTimeMillis() + (jpeg ? ".jpg" : ".png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality; PNG is lossless and ignores it.
            bitmap.compress(saveImagesFormat, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "TsToSaveTextureToLocal", e);
            return;
        }
        // Reached only after the write finishes without an exception, so the media scanner indexes
        // just completed files; a failed write returns before this.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
    }

    public void GetAppflyerIDFun() {
        // Passes the AppsFlyer device id straight through as plain text.
        JsbBridge.GetAFIDCallBack(AppsFlyerLib.getInstance().getAppsFlyerUID(this));
    }

    /**
     * Reads {"eventName": "...", "eventValue": {...}}; null, after logging, when the payload is
     * not JSON or has no eventName.
     */
    private static JSONObject parseEvent(String json) {
        try {
            JSONObject event = new JSONObject(json);
            if (!event.optString("eventName", "").isEmpty()) {
                return event;
            }
        } catch (Exception ignore) {
            // 解析失败时丢弃
        }
        // Reached both on a parse exception and on a missing or empty eventName, so every dropped
        // event is logged with its raw text.
        Log.e(TAG, "event dropped: " + json);
        return null;
    }

    /** The entries of the event's eventValue object; none when it has none. */
    private static Map<String, Object> eventValues(JSONObject event) {
        Map<String, Object> values = new HashMap<>();
        JSONObject eventValue = event.optJSONObject("eventValue");
        if (eventValue != null) {
            // Values are taken with opt, so nested objects and arrays stay JSONObject or JSONArray
            // instances rather than strings.
            for (Iterator<String> keys = eventValue.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, eventValue.opt(key));
            }
        }
        return values;
    }

    public void appsFlyerEvent(String json) {
        JSONObject event = parseEvent(json);
        if (event == null) return;
        // Values keep their JSON types in the map given to AppsFlyer, so numbers stay numbers; an
        // empty map is sent when eventValue is absent.
        AppsFlyerLib.getInstance().logEvent(this, event.optString("eventName"), eventValues(event));
    }

    public void GetGIDFun() {
        // The advertising-id lookup blocks and is refused on the main thread, so it runs on a new
        // thread, and the callback fires from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.this).getId();
                } catch (Exception e) {
                    Log.e(TAG, "GetGIDFun", e);
                }
                // Sent even after a failure, with an empty string, so script always gets an
                // answer.
                JsbBridge.GetGIDCallBack(id);
            }
        }).start();
    }

    public void GetFirebaseIDFun() {
        // Only a success listener is attached, so script is answered only when the instance-id
        // task succeeds.
        FirebaseAnalytics.getInstance(this).getAppInstanceId()
                .addOnSuccessListener(id -> JsbBridge.GetFirebaseIDCallBack(id));
    }

    public void Y1Analysis_ReportTask(String json) {
        JSONObject event = parseEvent(json);
        if (event == null) return;
        Bundle params = new Bundle();
        // Firebase receives every value as a string: {"level":3,"extra":{"a":1}} becomes level "3"
        // and extra "{"a":1}".
        for (Map.Entry<String, Object> value : eventValues(event).entrySet()) {
            params.putString(value.getKey(), String.valueOf(value.getValue()));
        }
        FirebaseAnalytics.getInstance(this).logEvent(event.optString("eventName"), params);
    }

    public void Y1Analysis_ReportEnable(String on) {
        // parseBoolean is true only for "true" in any letter case; "1", "yes" or null all mean
        // false and switch collection off.
        boolean enabled = Boolean.parseBoolean(on);
        // Firebase collection and Adjust are switched together from the one flag.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(enabled);
        if (enabled) {
            Adjust.enable();
        } else {
            Adjust.disable();
        }
    }

    public void GetAdjustData() {
        // The answer arrives later in the Adjust callback, not before this method returns.
        Adjust.getAttribution(attribution -> {
            try {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null, so null attribution fields are absent
                // from the JSON rather than present as null.
                json.put("trackerToken", attribution.trackerToken);
                json.put("trackerName", attribution.trackerName);
                json.put("network", attribution.network);
                json.put("campaign", attribution.campaign);
                json.put("adgroup", attribution.adgroup);
                json.put("creative", attribution.creative);
                json.put("clickLabel", attribution.clickLabel);
                JsbBridge.GetAdjustDataCallBack(json.toString());
            } catch (Exception e) {
                Log.e(TAG, "GetAdjustData", e);
            }
        });
    }

    public void GetAdjustData_report() {
        // Answers with the text "true" or "false".
        Adjust.isEnabled(this, isEnabled -> JsbBridge.GetAdjustData_reportCallBack(String.valueOf(isEnabled)));
    }
}
