/*
 * Seeds the app's download folder with a partial file and a saved task list that marks it still
 * downloading, then launches the app with no link. It checks that the download resumes on its own:
 * the first request asks for bytes from 100 on, the finished file equals the served body, and the
 * stored record keeps the package name.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.waitUntil;
import static com.cocos.game.TestServer.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cocos.game.download.DownloadJson;
import com.cocos.game.download.DownloadStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Its own JVM (surefire forks one per class), so DownloadManager first starts here. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStartupTest {

    @Test
    public void downloadLeftRunningResumesAtStart() throws Exception {
        try (TestServer server = new TestServer(TestServer.sampleApk())) {
            String url = server.url("/game.apk");
            Context context = RuntimeEnvironment.getApplication();
            File dir = new File(context.getFilesDir(), "apk_downloads");
            dir.mkdirs();
            // Only the first 100 bytes of the body go into the temp file, matching bytesDownloaded
            // 100 in the saved record, so a resume must ask for bytes=100-.
            Files.write(new File(dir, "game.apk.tmp").toPath(), Arrays.copyOf(server.body, 100));
            // One saved task whose id comes from DownloadJson.taskIdOf(url), left in state
            // downloading with 100 bytes done; this is the record the launch is expected to pick
            // up.
            Files.write(new File(dir, "tasks_state.json").toPath(), ("[{\"taskId\":\""
                    + DownloadJson.taskIdOf(url) + "\",\"url\":\"" + url + "\",\"state\":\"downloading\","
                    + "\"bytesDownloaded\":100,\"fileName\":\"game.apk\"}]").getBytes(StandardCharsets.UTF_8));

            // Listening starts before launch so that no state event sent during startup is missed.
            List<String> events = listen("downloadStateCallFun");
            launch(null);
            assertTrue(events.toString(), waitUntil(() -> "Downloaded".equals(state(events)), 10000));
            // get(0) is the very first request the server saw, so the app resumed without any
            // earlier full fetch.
            assertEquals("bytes=100-", server.requests.get(0).getHeader("Range"));
            assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "game.apk").toPath()));
            // What a later start reads back keeps the package name.
            assertEquals("com.example.sample", new DownloadStore(context).find("", url).packageName);
        }
    }
}
