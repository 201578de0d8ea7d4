/*
 * Converts between JSON and DownloadRecord, both for the command strings given to the manager and
 * for the objects the store persists. Parse errors never propagate: fields fall back to empty
 * strings, zero or the pending state instead. Task ids come from taskIdOf, which hashes the URL,
 * so the same URL always maps to the same id.
 */
package com.cocos.game.download;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadJson {

    private DownloadJson() {
    }

    /**
     * Returns {url, taskId} in that order, both trimmed, and callers pass index 1 then index 0 to
     * DownloadStore.find. Null, empty or malformed input yields two empty strings.
     */
    public static String[] extractUrlOrTaskId(String jsonStr) {
        String url = "";
        String taskId = "";
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                url = json.optString("url", "").trim();
                taskId = json.optString("taskId", "").trim();
            } catch (JSONException ignore) {
                // 解析失败时按空串处理
            }
        }
        return new String[]{url, taskId};
    }

    /**
     * Keys missing from the stored object take defaults, and extras always ends up as an object. A
     * stored progress value is not read, because getProgress derives it from the byte counts.
     */
    public static DownloadRecord jsonToRecord(JSONObject json) {
        DownloadRecord record = new DownloadRecord();
        record.taskId = json.optString("taskId", "");
        record.url = json.optString("url", "");
        record.state = json.optString("state", DownloadRecord.STATE_PENDING);
        record.bytesDownloaded = json.optLong("bytesDownloaded", 0L);
        record.totalBytes = json.optLong("totalBytes", 0L);
        record.filePath = json.optString("filePath", "");
        record.packageName = json.optString("packageName", "");
        record.errorCode = json.optInt("errorCode", DownloadConfig.ERROR_NONE);
        record.errorMsg = json.optString("errorMsg", "");
        record.fileName = json.optString("fileName", "");
        record.versionCode = json.optString("versionCode", "");
        record.versionName = json.optString("versionName", "");
        record.title = json.optString("title", "");
        record.desc = json.optString("desc", "");
        JSONObject extras = json.optJSONObject("extras");
        record.extras = extras != null ? extras : new JSONObject();
        return record;
    }

    /**
     * An empty object is returned for null, empty or malformed input, which makes updateFromJson
     * leave every setting unchanged.
     */
    public static JSONObject parseConfigJson(String jsonStr) {
        if (jsonStr == null || jsonStr.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static DownloadRecord parseStartParams(String jsonStr) {
        DownloadRecord record = new DownloadRecord();
        try {
            // A null string becomes "", which the JSONObject constructor rejects, so parsing falls
            // into the catch and url keeps its initial empty string.
            JSONObject json = new JSONObject(jsonStr != null ? jsonStr : "");
            record.url = json.optString("url", "").trim();
            record.fileName = json.optString("fileName", "");
            record.versionCode = json.optString("versionCode", "");
            record.versionName = json.optString("versionName", "");
            record.title = json.optString("title", "");
            record.desc = json.optString("desc", "");
            JSONObject extras = json.optJSONObject("extras");
            record.extras = extras != null ? extras : new JSONObject();
        } catch (JSONException ignore) {
            // 解析失败时使用空字段
        }
        // The task id is derived only from the URL, and any taskId in the input is ignored. The
        // state is always reset to pending here.
        if (!record.url.isEmpty()) {
            record.taskId = taskIdOf(record.url);
        }
        record.state = DownloadRecord.STATE_PENDING;
        return record;
    }

    /**
     * Writes every field plus the progress computed by getProgress, so readers of the JSON need
     * not derive it.
     */
    public static JSONObject recordToJson(DownloadRecord r) {
        JSONObject json = new JSONObject();
        try {
            json.put("taskId", safe(r.taskId));
            json.put("url", safe(r.url));
            json.put("state", safe(r.state));
            json.put("progress", r.getProgress());
            json.put("bytesDownloaded", r.bytesDownloaded);
            json.put("totalBytes", r.totalBytes);
            json.put("filePath", safe(r.filePath));
            json.put("packageName", safe(r.packageName));
            json.put("errorCode", r.errorCode);
            json.put("errorMsg", safe(r.errorMsg));
            json.put("fileName", safe(r.fileName));
            json.put("versionCode", safe(r.versionCode));
            json.put("versionName", safe(r.versionName));
            json.put("title", safe(r.title));
            json.put("desc", safe(r.desc));
            json.put("extras", r.extras != null ? r.extras : new JSONObject());
        } catch (JSONException ignore) {
            // 字段构建失败时保留已写入字段
        }
        return json;
    }

    /**
     * org.json's put removes a key when given null, so mapping null to an empty string keeps every
     * key present in the output.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lowercase hex of String.hashCode: "a" hashes to 97 and gives "61", a negative hash such as
     * -1 gives "ffffffff", and a null URL gives "0".
     */
    public static String taskIdOf(String url) {
        int h = url == null ? 0 : url.hashCode();
        return Integer.toHexString(h);
    }
}
