/*
 * Checks DownloadApp_StartFun. An empty url is answered at once with code 1001. A valid url first
 * opens the all-files access settings screen and then downloads the sample APK, reporting
 * completion and the package name.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.send;
import static com.cocos.game.TestServer.lastEvent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadStartTest {

    @Test
    public void startAsksForAllFilesAccessThenDownloads() throws Exception {
        try (TestServer server = new TestServer(TestServer.sampleApk())) {
            List<String> events = listen("downloadStateCallFun");
            AppActivity activity = launch(null);
            send("DownloadApp_StartFun", TestServer.startParams(""));
            assertEquals(1001, lastEvent(events, "DownloadApp_StartCallBack").getInt("errorCode"));

            String url = server.url("/game.apk");
            TestServer.download(activity, events, url);
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    shadowOf(activity).getNextStartedActivity().getAction());
            // The start answer carries code 0 and echoes the url under download_url.
            JSONObject started = lastEvent(events, "DownloadApp_StartCallBack");
            assertEquals(0, started.getInt("errorCode"));
            assertEquals(url, started.getString("download_url"));
            JSONObject done = lastEvent(events, "DownloadApp_StateCallBack");
            assertEquals(100, done.getInt("progress"));
            assertEquals("com.example.sample", done.getString("packageName"));
            File file = new File(activity.getFilesDir(), "apk_downloads/game.apk");
            // The stored file must equal the served bytes exactly.
            assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        }
    }
}
