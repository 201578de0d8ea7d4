/*
 * Checks that a paused download continues from its saved byte count. The resume request must carry
 * a Range header starting at the paused bytesDownloaded, and the finished file must match the
 * served body byte for byte, proving no chunk was lost or repeated.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.send;
import static com.cocos.game.ScriptRunner.waitUntil;
import static com.cocos.game.TestServer.lastEvent;
import static com.cocos.game.TestServer.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.download.DownloadManager;
import com.cocos.game.download.DownloadRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadPauseResumeTest {

    @Test
    public void pausedDownloadResumesFromItsBytes() throws Exception {
        byte[] body = new byte[64 * 1024];
        new Random(7).nextBytes(body);
        try (TestServer server = new TestServer(body)) {
            server.slow = true;
            List<String> events = listen("downloadStateCallFun");
            AppActivity activity = launch(null);
            String url = server.url("/game.apk");
            send("DownloadApp_StartFun", TestServer.startParams(url));
            // Grants the permission that the start requests so the download can begin.
            ScriptRunner.grant(activity);
            // Waiting for progress above 0 ensures some bytes are in the temp file before the
            // pause.
            assertTrue(events.toString(), waitUntil(() -> "Downloading".equals(state(events))
                    && lastEvent(events, "DownloadApp_StateCallBack").optInt("progress") > 0, 5000));

            send("DownloadApp_PauseFun", "{\"download_url\":\"" + url + "\"}");
            assertTrue(events.toString(), waitUntil(() -> "Pause".equals(state(events)), 5000));
            // Only one task exists, so the first record is the paused one.
            DownloadRecord paused = DownloadManager.getInstance().getAllTasks().iterator().next();
            long bytes = paused.bytesDownloaded;
            // The pause must fall strictly inside the body; 0 or the full length would not
            // exercise resuming.
            assertTrue(bytes > 0 && bytes < body.length);

            server.slow = false;
            send("DownloadApp_ResumeFun", "{\"download_url\":\"" + url + "\"}");
            assertEquals(0, lastEvent(events, "DownloadApp_ResumeCallBack").getInt("errorCode"));
            assertTrue(events.toString(), waitUntil(() -> "Downloaded".equals(state(events)), 5000));
            // Request 0 was the first download and request 1 is the resume, whose Range must start
            // at the paused count, e.g. bytes=20000-.
            assertEquals("bytes=" + bytes + "-", server.requests.get(1).getHeader("Range"));
            File file = new File(activity.getFilesDir(), "apk_downloads/game.apk");
            // Only an append at the right offset makes the whole file equal the body.
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
    }
}
