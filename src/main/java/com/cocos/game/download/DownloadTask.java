/*
 * Runs one download on a worker thread. run resets the record to downloading and sends the
 * request, adding a Range header when earlier bytes can be kept. It then streams the body through
 * copy into the temp file and renames that file to the target. The record is shared state: it is
 * changed here and reported to the listener, through onTaskState for the start and throttled
 * progress and through onTaskFinish for success, pause or failure. requestPause and requestCancel
 * set volatile flags that copy checks after each read, so they may be called from any thread.
 */
package com.cocos.game.download;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// 单个下载任务：写入 <文件名>.tmp，完成后改名为目标文件。
// 已下载字节存在且临时文件保有它们时，以 Range 续传；服务器回 200 时从头下载。
public class DownloadTask implements Runnable {

    public interface Listener {
        void onTaskFinish(DownloadRecord record);

        void onTaskState(DownloadRecord record);
    }

    private final DownloadRecord record;
    private final File rootDir;
    private final OkHttpClient client;
    private final DownloadConfig config;
    private final Listener listener;

    /**
     * requestPause and requestCancel write these from other threads, and copy reads them once per
     * chunk; nothing in this class clears them.
     */
    private volatile boolean pauseRequested = false;
    private volatile boolean cancelRequested = false;

    public DownloadTask(DownloadRecord record, File rootDir, OkHttpClient client,
                        DownloadConfig config, Listener listener) {
        this.record = record;
        this.rootDir = rootDir;
        this.client = client;
        this.config = config;
        this.listener = listener;
    }

    public void requestPause() {
        pauseRequested = true;
    }

    public void requestCancel() {
        cancelRequested = true;
    }

    @Override
    public void run() {
        // Falls back to <taskId>.apk when fileName is null or empty.
        String name = record.fileName == null || record.fileName.isEmpty()
                ? record.taskId + ".apk" : record.fileName;
        File target = new File(rootDir, name);
        File temp = new File(rootDir, name + ".tmp");

        record.state = DownloadRecord.STATE_DOWNLOADING;
        // Clears any error left by an earlier failed run of the same record before the start state
        // is reported.
        record.errorCode = DownloadConfig.ERROR_NONE;
        record.errorMsg = "";
        listener.onTaskState(record);

        try {
            long offset = 0;
            Request.Builder builder = new Request.Builder().url(record.url);
            // Resumes only when bytes were recorded and the temp file holds at least that many.
            // For example, bytesDownloaded 20000 with a 20000-byte temp file sends Range
            // bytes=20000-, while a missing temp file (length 0) starts again from byte 0 with no
            // Range.
            if (record.bytesDownloaded > 0 && temp.length() >= record.bytesDownloaded) {
                offset = temp.length();
                builder.header("Range", "bytes=" + offset + "-");
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                if (!response.isSuccessful()) {
                    // Any reply outside 2xx fails the task; a 416 for a rejected range, for
                    // example, gives the message "HTTP 416".
                    fail(DownloadConfig.ERROR_HTTP, "HTTP " + response.code());
                    return;
                }
                if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    // A 200 reply carries the whole file, so the offset drops to 0.
                    // bytesDownloaded then restarts at 0 below, and copy overwrites the temp file
                    // instead of appending.
                    offset = 0;
                }
                ResponseBody body = response.body();
                long length = body.contentLength();
                record.bytesDownloaded = offset;
                // contentLength counts only the bytes being sent, so the total is that plus the
                // offset: 45536 sent after 20000 kept gives 65536. An unknown length (-1) gives 0.
                record.totalBytes = length >= 0 ? length + offset : 0;
                // A false return means copy has already reported the pause or cancel, so the run
                // must end here without renaming.
                if (!copy(body.byteStream(), temp, offset > 0)) {
                    return;
                }
            }
            // Runs after both the response and the temp file's output stream have been closed.
            if (!temp.renameTo(target)) {
                fail(DownloadConfig.ERROR_RENAME_FAILED, "rename failed: " + target.getName());
                return;
            }
            record.filePath = target.getAbsolutePath();
            // Set from the bytes actually written, so a download whose length was unknown still
            // ends with a real total.
            record.totalBytes = record.bytesDownloaded;
            record.state = DownloadRecord.STATE_SUCCESS;
            listener.onTaskFinish(record);
        } catch (SocketTimeoutException e) {
            fail(DownloadConfig.ERROR_TIMEOUT, e.toString());
        } catch (UnknownHostException | ConnectException e) {
            fail(DownloadConfig.ERROR_NETWORK_UNAVAILABLE, e.toString());
        } catch (IOException e) {
            fail(DownloadConfig.ERROR_IO, e.toString());
        } catch (Exception e) {
            fail(DownloadConfig.ERROR_UNKNOWN, e.toString());
        }
    }

    /**
     * Writes the body to temp, appending when asked. Returns false when a pause or cancel stopped
     * it; the task has then already finished.
     */
    private boolean copy(InputStream in, File temp, boolean append) throws IOException {
        // The throttle starts from the entry time and the record's current progress, so a resumed
        // task does not report at once.
        long lastTime = SystemClock.elapsedRealtime();
        int lastPercent = record.getProgress();
        boolean finished = true;
        try (FileOutputStream out = new FileOutputStream(temp, append)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // The check runs after a read returns but before the chunk is written or counted.
                // That chunk is therefore dropped, and bytesDownloaded keeps matching the temp
                // file length, which resuming relies on. A request that arrives after the stream
                // has ended lets the download finish.
                if (cancelRequested || pauseRequested) {
                    finished = false;
                    break;
                }
                out.write(buf, 0, n);
                record.bytesDownloaded += n;
                long now = SystemClock.elapsedRealtime();
                int percent = record.getProgress();
                // Both conditions must hold. With an interval of 500 ms and a step of 1, for
                // example, progress rising from 10 to 30 within 300 ms sends nothing until 500 ms
                // have passed.
                if (now - lastTime >= config.getProgressMinIntervalMs()
                        && percent - lastPercent >= config.getProgressMinStep()) {
                    lastTime = now;
                    lastPercent = percent;
                    listener.onTaskState(record);
                }
            }
        }
        if (finished) {
            return true;
        }
        if (cancelRequested) {
            // Cancel discards the partial file and the byte count, so a later start begins at 0,
            // and it is reported as a failure with ERROR_CANCELLED.
            temp.delete();
            record.bytesDownloaded = 0;
            fail(DownloadConfig.ERROR_CANCELLED, "cancelled");
        } else {
            // Pause keeps the temp file and bytesDownloaded for a later Range request, and the run
            // ends through onTaskFinish rather than as a failure.
            record.state = DownloadRecord.STATE_PAUSED;
            listener.onTaskFinish(record);
        }
        return false;
    }

    /**
     * Ends the run: state, code and message are all set on the record before the listener sees it.
     */
    private void fail(int errorCode, String errorMsg) {
        record.state = DownloadRecord.STATE_FAILED;
        record.errorCode = errorCode;
        record.errorMsg = errorMsg;
        listener.onTaskFinish(record);
    }
}
