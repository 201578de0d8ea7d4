/*
 * Checks that DownloadApp_QueryBatchFun answers every listed url in one callback, in list order.
 * The downloaded APK reports its full state and package, while an unknown url reports Begin.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.send;
import static com.cocos.game.TestServer.lastEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueryBatchTest {

    @Test
    public void queryBatchAnswersEachItem() throws Exception {
        try (TestServer server = new TestServer(TestServer.sampleApk())) {
            List<String> events = listen("downloadStateCallFun");
            AppActivity activity = launch(null);
            String url = server.url("/game.apk");
            TestServer.download(activity, events, url);

            send("DownloadApp_QueryBatchFun", "{\"list\":[{\"download_url\":\"" + url
                    + "\"},{\"download_url\":\"" + server.url("/other.apk") + "\"}]}");
            JSONArray list = lastEvent(events, "DownloadApp_QueryBatchCallBack").getJSONArray("list");
            JSONObject done = list.getJSONObject(0);
            assertEquals("Downloaded", done.getString("state"));
            assertEquals(100, done.getInt("progress"));
            assertEquals("com.example.sample", done.getString("packageName"));
            assertTrue(done.getBoolean("fileExists"));
            // The package was downloaded but never installed in the test package manager.
            assertFalse(done.getBoolean("isInstalled"));
            // Unlike a single query of an unknown url, which sends nothing, the batch still
            // answers it, with Begin.
            assertEquals("Begin", list.getJSONObject(1).getString("state"));
        }
    }
}
