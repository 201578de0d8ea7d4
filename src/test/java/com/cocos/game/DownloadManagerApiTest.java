/*
 * Drives DownloadManager directly against a local TestServer. It covers cancelling a slow
 * download, querying both a known url and an unknown one, storing configuration, and changing the
 * pool size while downloads run. Events are collected from downloadStateCallFun and judged by
 * their latest state.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.waitUntil;
import static com.cocos.game.TestServer.lastEvent;
import static com.cocos.game.TestServer.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cocos.game.download.DownloadConfig;
import com.cocos.game.download.DownloadManager;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerApiTest {

    @Test
    public void cancelQueryAndUpdateConfig() throws Exception {
        byte[] body = new byte[64 * 1024];
        // A fixed seed gives the same 64 KiB body on every run.
        new Random(3).nextBytes(body);
        try (TestServer server = new TestServer(body)) {
            // Slow serving keeps the download running long enough to be cancelled.
            server.slow = true;
            List<String> events = listen("downloadStateCallFun");
            AppActivity activity = launch(null);
            DownloadManager manager = DownloadManager.getInstance();
            String url = server.url("/a.apk");
            String params = "{\"url\":\"" + url + "\"}";
            manager.start("{\"url\":\"" + url + "\",\"fileName\":\"a.apk\"}");
            assertTrue(events.toString(), waitUntil(() -> "Downloading".equals(state(events)), 5000));

            manager.cancel(params);
            assertTrue(events.toString(), waitUntil(() -> "Failed".equals(state(events)), 5000));
            assertEquals(DownloadConfig.ERROR_CANCELLED, lastEvent(events, "DownloadApp_StateCallBack").getInt("errorCode"));
            // Cancelling deletes the partial .tmp file under apk_downloads.
            assertFalse(new File(activity.getFilesDir(), "apk_downloads/a.apk.tmp").exists());

            events.clear();
            manager.query(params);
            // The first query answers with the record's Failed state; the url that never started
            // produces no event, hence exactly one event.
            manager.query("{\"url\":\"" + server.url("/unknown.apk") + "\"}");
            ScriptRunner.waitFor(100);
            assertEquals(events.toString(), 1, events.size());
            assertEquals("Failed", state(events));

            manager.updateConfig("{\"maxConcurrent\":1,\"progressMinStep\":250}");
            // A fresh DownloadConfig reads what updateConfig stored, and the requested step of 250
            // is read back as 100.
            DownloadConfig config = new DownloadConfig(activity);
            assertEquals(1, config.getMaxConcurrent());
            assertEquals(100, config.getProgressMinStep());
            // a.apk runs and b.apk waits in the pool of one when the pool is rebuilt; both finish.
            manager.start("{\"url\":\"" + url + "\",\"fileName\":\"a.apk\"}");
            manager.start("{\"url\":\"" + server.url("/b.apk") + "\",\"fileName\":\"b.apk\"}");
            manager.updateConfig("{\"maxConcurrent\":2}");
            // Full-speed serving starts only after the pool change, so both downloads are still
            // running or waiting when the change happens.
            server.slow = false;
            assertTrue(events.toString(), waitUntil(() -> events.toString().contains("a.apk\",\"state\":\"Downloaded\"")
                    && events.toString().contains("b.apk\",\"state\":\"Downloaded\""), 10000));
        }
    }
}
