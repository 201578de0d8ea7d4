/*
 * Holds download records in an insertion-ordered map keyed by task id and mirrors the whole map
 * into tasks_state.json, inside an apk_downloads folder under the app's files directory. The
 * constructor creates the folder and loads the file. After that, every upsert rewrites the full
 * file while holding lock, which also guards all reads.
 */
package com.cocos.game.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadStore {

    private static final String DIR_NAME = "apk_downloads";
    private static final String STATE_FILE_NAME = "tasks_state.json";

    private final Object lock = new Object();
    /**
     * Replacing an existing key keeps its original position, so the file keeps first-insertion
     * order.
     */
    private final Map<String, DownloadRecord> map = new LinkedHashMap<>();
    private final File rootDir;
    private final File stateFile;

    public DownloadStore(Context context) {
        File filesDir = context.getFilesDir();
        this.rootDir = new File(filesDir, DIR_NAME);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        this.stateFile = new File(rootDir, STATE_FILE_NAME);
        load();
    }

    /**
     * Returns a snapshot list, so callers can iterate while other threads upsert; the records in
     * it are the same objects the map holds.
     */
    public Collection<DownloadRecord> all() {
        synchronized (lock) {
            return new ArrayList<>(map.values());
        }
    }

    public DownloadRecord find(String taskId, String url) {
        synchronized (lock) {
            // taskId wins when it matches; otherwise the URL is hashed to its id, so a URL whose
            // hash is 97 is looked up under "61". If both are blank, the result is null.
            if (taskId != null && !taskId.isEmpty()) {
                DownloadRecord r = map.get(taskId);
                if (r != null) return r;
            }
            if (url != null && !url.isEmpty()) {
                String tid = DownloadJson.taskIdOf(url);
                return map.get(tid);
            }
            return null;
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    public void upsert(DownloadRecord r) {
        // Records without a task id are dropped silently and never written.
        if (r == null || r.taskId == null || r.taskId.isEmpty()) return;
        synchronized (lock) {
            map.put(r.taskId, r);
            saveLocked();
        }
    }

    private void load() {
        synchronized (lock) {
            if (!stateFile.exists()) return;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(stateFile);
                // The buffer is sized from the file length and filled by one read, and a zero-byte
                // file leaves the map empty.
                byte[] buf = new byte[(int) stateFile.length()];
                int n = fis.read(buf);
                if (n <= 0) return;
                String s = new String(buf, 0, n, StandardCharsets.UTF_8);
                JSONArray arr = new JSONArray(s);
                // The map is cleared only after the JSON array has parsed, so a malformed file
                // leaves it untouched. Entries that are not objects or lack a task id are skipped.
                map.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject j = arr.optJSONObject(i);
                    if (j == null) continue;
                    DownloadRecord r = DownloadJson.jsonToRecord(j);
                    if (r.taskId != null && !r.taskId.isEmpty()) {
                        map.put(r.taskId, r);
                    }
                }
            } catch (Exception ignore) {
                // 加载失败时忽略，保持内存态
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignore) {
                        // 关闭失败忽略
                    }
                }
            }
        }
    }

    /**
     * The caller must hold lock. The file is truncated and rewritten in full, in map order.
     */
    private void saveLocked() {
        FileOutputStream fos = null;
        try {
            JSONArray arr = new JSONArray();
            for (DownloadRecord r : map.values()) {
                arr.put(DownloadJson.recordToJson(r));
            }
            fos = new FileOutputStream(stateFile, false);
            fos.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (Exception ignore) {
            // 持久化失败忽略，下次成功时一并写入
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                    // 关闭失败忽略
                }
            }
        }
    }

}
