/*
 * Mutable per-task state passed between the manager, store and JSON helpers. The state strings are
 * persisted exactly as written, and every field starts non-null.
 */
package com.cocos.game.download;

import org.json.JSONObject;

public class DownloadRecord {

    public static final String STATE_DOWNLOADING = "downloading";

    public static final String STATE_FAILED = "failed";

    public static final String STATE_PAUSED = "paused";

    public static final String STATE_PENDING = "pending";

    public static final String STATE_RESUMING = "resuming";

    public static final String STATE_SUCCESS = "success";

    public long bytesDownloaded = 0;
    public String desc = "";
    public JSONObject extras = new JSONObject();
    public String fileName = "";

    public String filePath = "";

    public String packageName = "";

    public int errorCode = DownloadConfig.ERROR_NONE;
    public String errorMsg = "";

    public String state = STATE_PENDING;

    public String taskId = "";

    public String title = "";

    public long totalBytes = 0;

    public String url = "";

    public String versionCode = "";

    public String versionName = "";

    /**
     * Integer percent, or 0 while the total is unknown or zero. Multiplying before dividing keeps
     * precision: 512 of 2048 bytes gives 25. The result is clamped to 0..100.
     */
    public int getProgress() {
        if (totalBytes <= 0) {
            return 0;
        }
        long p = bytesDownloaded * 100L / totalBytes;
        if (p < 0) return 0;
        if (p > 100) return 100;
        return (int) p;
    }
}
