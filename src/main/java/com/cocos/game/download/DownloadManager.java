/*
 * Takes JSON command strings, keeps one DownloadRecord per task in a DownloadStore, and runs each
 * download as a DownloadTask on a fixed-size thread pool. Every state change is reported to a
 * single callback on the main thread. init must run first, and the command methods throw
 * IllegalStateException until it has. runningTasks maps task ids to tasks in flight: start adds an
 * entry and the task's finish listener removes it, which is how duplicate starts, pauses and
 * cancels are routed.
 */
package com.cocos.game.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

// 单例；自管 OkHttpClient、Executors、DownloadStore。
// init(context) 时恢复 downloading/resuming 状态的任务继续下载。
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private Context appContext;

    private DownloadCallback callback;
    private DownloadStore store;

    private DownloadConfig config;

    private OkHttpClient client;
    private ExecutorService executor;

    /**
     * A concurrent map, because the task listener removes entries without holding the manager's
     * lock.
     */
    private final Map<String, DownloadTask> runningTasks = new ConcurrentHashMap<>();

    private boolean inited = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager() {
    }

    private void ensureInit() {
        if (!inited) {
            throw new IllegalStateException("DownloadManager not init");
        }
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the record up by taskId, then by URL hash. If no task for it is in runningTasks,
     * nothing happens and no state is dispatched.
     */
    public synchronized void cancel(String jsonStr) {
        ensureInit();
        String[] p = DownloadJson.extractUrlOrTaskId(jsonStr);
        DownloadRecord r = store.find(p[1], p[0]);
        if (r == null) return;
        DownloadTask task = runningTasks.get(r.taskId);
        if (task != null) {
            task.requestCancel();
        }
    }

    public synchronized Collection<DownloadRecord> getAllTasks() {
        ensureInit();
        return store.all();
    }

    /**
     * A second call returns at once, so a later context is ignored. The pool size is read from
     * config here, and records in pending or paused state are not restarted.
     */
    public synchronized void init(Context context) {
        if (inited) return;
        appContext = context.getApplicationContext();
        store = new DownloadStore(appContext);
        config = new DownloadConfig(appContext);
        client = new OkHttpClient.Builder().build();
        executor = Executors.newFixedThreadPool(config.getMaxConcurrent());
        inited = true;

        for (DownloadRecord r : store.all()) {
            if (DownloadRecord.STATE_DOWNLOADING.equals(r.state)
                    || DownloadRecord.STATE_RESUMING.equals(r.state)) {
                DownloadTask task = createTask(r);
                runningTasks.put(r.taskId, task);
                executor.execute(task);
            }
        }
    }

    public synchronized void pause(String jsonStr) {
        ensureInit();
        String[] p = DownloadJson.extractUrlOrTaskId(jsonStr);
        DownloadRecord r = store.find(p[1], p[0]);
        if (r == null) return;
        DownloadTask task = runningTasks.get(r.taskId);
        if (task != null) {
            task.requestPause();
        }
    }

    public synchronized void query(String jsonStr) {
        ensureInit();
        String[] p = DownloadJson.extractUrlOrTaskId(jsonStr);
        DownloadRecord r = store.find(p[1], p[0]);
        if (r != null) {
            dispatchState(r);
        }
    }

    /**
     * Goes through start with the same JSON, so it needs a url: input carrying only a taskId is
     * reported as failed with ERROR_URL_EMPTY.
     */
    public synchronized void resume(String jsonStr) {
        start(jsonStr);
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public synchronized void start(String jsonStr) {
        ensureInit();
        DownloadRecord startData = DownloadJson.parseStartParams(jsonStr);
        if (startData.url == null || startData.url.isEmpty()) {
            startData.state = DownloadRecord.STATE_FAILED;
            startData.errorCode = DownloadConfig.ERROR_URL_EMPTY;
            startData.errorMsg = "url empty";
            dispatchState(startData);
            return;
        }

        // Only the byte counts carry over from the stored record, plus the stored file name when
        // the new request gives none. Every other field comes from the new request.
        DownloadRecord existing = store.find(startData.taskId, startData.url);
        if (existing != null) {
            startData.bytesDownloaded = existing.bytesDownloaded;
            startData.totalBytes = existing.totalBytes;
            if (startData.fileName == null || startData.fileName.isEmpty()) {
                startData.fileName = existing.fileName;
            }
        }

        // A task already in flight is not started twice; the caller gets the stored record's
        // current state instead.
        if (runningTasks.containsKey(startData.taskId)) {
            DownloadRecord cur = store.find(startData.taskId, startData.url);
            if (cur != null) {
                dispatchState(cur);
            }
            return;
        }

        // For example, a stored record with 4096 bytes downloaded is saved as resuming, while one
        // with 0 bytes stays pending.
        if (existing != null && existing.bytesDownloaded > 0) {
            startData.state = DownloadRecord.STATE_RESUMING;
        }
        store.upsert(startData);
        dispatchState(startData);

        DownloadTask task = createTask(startData);
        runningTasks.put(startData.taskId, task);
        executor.execute(task);
    }

    public synchronized void updateConfig(String jsonStr) {
        ensureInit();
        config.updateFromJson(DownloadJson.parseConfigJson(jsonStr));
        // The pool is rebuilt so the new maximum concurrency applies to later tasks. Tasks already
        // handed to the old pool still run there and leave runningTasks when they finish.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newFixedThreadPool(config.getMaxConcurrent());
    }

    private DownloadTask createTask(final DownloadRecord initRecord) {
        return new DownloadTask(initRecord, store.getRootDir(), client, config,
                new DownloadTask.Listener() {
                    @Override
                    public void onTaskFinish(DownloadRecord record) {
                        // On success the package name is read from the downloaded file, and it is
                        // kept only if non-empty.
                        if (DownloadRecord.STATE_SUCCESS.equals(record.state)
                                && record.filePath != null
                                && !record.filePath.isEmpty()) {
                            String pkg = ApkParser.getPackageName(appContext, record.filePath);
                            if (pkg != null && !pkg.isEmpty()) {
                                record.packageName = pkg;
                            }
                        }
                        // The final record is stored before its runningTasks entry is removed, so
                        // a start that no longer sees the task still finds the finished byte
                        // counts.
                        store.upsert(record);
                        runningTasks.remove(record.taskId);
                        dispatchState(record);
                    }

                    @Override
                    public void onTaskState(DownloadRecord record) {
                        // Intermediate states are persisted and reported, but the task stays in
                        // runningTasks.
                        store.upsert(record);
                        dispatchState(record);
                    }
                });
    }

    private void dispatchState(final DownloadRecord r) {
        // The callback receives the same record object, not a copy, on the main thread. callback
        // is checked again when the post runs because setCallback may clear it in between.
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStateChange(r);
                }
            }
        });
    }
}
