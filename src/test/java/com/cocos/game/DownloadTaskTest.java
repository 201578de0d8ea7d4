/*
 * Runs DownloadTask directly on the test thread against the loopback TestServer and checks what
 * each run leaves in its DownloadRecord. The cases are a Range resume answered by either 206 or
 * 200, and the error codes for a 404, a refused connection, a cancel at start and a final name
 * that cannot be taken. All runs share the app's apk_downloads folder and the names game.apk and
 * game.apk.tmp.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.cocos.game.download.DownloadConfig;
import com.cocos.game.download.DownloadRecord;
import com.cocos.game.download.DownloadTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download jobs rest on, on DownloadTask as DownloadManager builds it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Filled from a fixed seed in setUp, so every run serves the same 20000 bytes.
     */
    private final byte[] body = new byte[20000];
    private File dir;

    @Before
    public void setUp() {
        new Random(5).nextBytes(body);
        Context context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "apk_downloads");
        dir.mkdirs();
    }

    /** Runs a task for url into game.apk; with cancel, the task is cancelled as it starts. */
    private DownloadRecord run(String url, long bytes, boolean cancel) {
        DownloadRecord record = new DownloadRecord();
        record.url = url;
        record.fileName = "game.apk";
        record.bytesDownloaded = bytes;
        // A one-element array lets the listener, built before the task exists, reach the task to
        // cancel it; a captured local has to be effectively final.
        DownloadTask[] task = new DownloadTask[1];
        task[0] = new DownloadTask(record, dir, new OkHttpClient(),
                new DownloadConfig(RuntimeEnvironment.getApplication()), new DownloadTask.Listener() {
                    @Override
                    public void onTaskFinish(DownloadRecord finished) {
                    }

                    @Override
                    public void onTaskState(DownloadRecord state) {
                        // Cancelling at the first state report stops the task as soon as it
                        // begins.
                        if (cancel) {
                            task[0].requestCancel();
                        }
                    }
                });
        // run() executes on the test thread, so the task has ended by the time the record is
        // returned.
        task[0].run();
        return record;
    }

    @Test
    public void rangeResumeAppendsOn206AndStartsOverOn200() throws Exception {
        try (TestServer server = new TestServer(body)) {
            File temp = new File(dir, "game.apk.tmp");
            // true: the server answers 206 with bytes 5000 onward, which must follow the 5000
            // already in the temp file; false: it ignores Range and answers 200 with all 20000
            // bytes, which must be written from the start. Either way the final file must equal
            // the body.
            for (boolean honourRange : new boolean[]{true, false}) {
                server.honourRange = honourRange;
                // Each round starts from the same 5000-byte partial file and a record saying 5000
                // bytes are done.
                Files.write(temp.toPath(), Arrays.copyOf(body, 5000));
                DownloadRecord record = run(server.url("/game.apk"), 5000, false);
                assertEquals(DownloadRecord.STATE_SUCCESS, record.state);
                // The Range header is sent in both rounds; honourRange only decides how the server
                // answers it.
                assertEquals("bytes=5000-", server.requests.get(server.requests.size() - 1).getHeader("Range"));
                assertArrayEquals(body, Files.readAllBytes(new File(record.filePath).toPath()));
                // totalBytes is the whole 20000 even in the 206 round, where only 15000 bytes came
                // over the wire.
                assertEquals(body.length, record.totalBytes);
            }
        }
    }

    @Test
    public void failuresEndFailedWithTheirCode() throws Exception {
        try (TestServer server = new TestServer(body)) {
            // TestServer answers 404 for any path under /missing.
            DownloadRecord record = run(server.url("/missing.apk"), 0, false);
            assertEquals(DownloadRecord.STATE_FAILED, record.state);
            assertEquals(DownloadConfig.ERROR_HTTP, record.errorCode);
            assertEquals("HTTP 404", record.errorMsg);

            // Binding port 0 picks a free port; closing the socket leaves nothing listening there,
            // so the connection is refused.
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            record = run("http://127.0.0.1:" + closedPort + "/game.apk", 0, false);
            assertEquals(DownloadConfig.ERROR_NETWORK_UNAVAILABLE, record.errorCode);

            // Cancelled at start, the record must end with 0 bytes and no temp file left behind.
            record = run(server.url("/game.apk"), 0, true);
            assertEquals(DownloadRecord.STATE_FAILED, record.state);
            assertEquals(DownloadConfig.ERROR_CANCELLED, record.errorCode);
            assertEquals(0, record.bytesDownloaded);
            assertFalse(new File(dir, "game.apk.tmp").exists());

            // A non-empty directory named game.apk sits where the finished file should go, so the
            // final rename cannot replace it.
            File blocked = new File(dir, "game.apk");
            new File(blocked, "inside").mkdirs();
            record = run(server.url("/game.apk"), 0, false);
            assertEquals(DownloadConfig.ERROR_RENAME_FAILED, record.errorCode);
        }
    }
}
