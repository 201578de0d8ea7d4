/*
 * Wraps an okhttp MockWebServer whose dispatcher is this object: each request is recorded, then
 * answered from one in-memory body. The answer starts at the Range offset when honourRange is set,
 * and is throttled when slow is set. Static helpers read downloadStateCallFun payloads and script
 * a full download, from the start event through the grant to the Downloaded state.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.grant;
import static com.cocos.game.ScriptRunner.send;
import static com.cocos.game.ScriptRunner.waitUntil;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loopback HTTP server for the download tests: serves one body at any path and honours Range
 * requests unless told not to; paths under /missing answer 404. Also reads the download events.
 */
class TestServer extends Dispatcher implements Closeable {
    final MockWebServer server = new MockWebServer();
    /**
     * Requests are kept in arrival order, so get(0) is the first request and the last index the
     * most recent.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    final byte[] body;
    /**
     * volatile because dispatch runs on MockWebServer's threads while the test changes these
     * flags.
     */
    volatile boolean honourRange = true;
    /**
     * When set, the body is sent 1024 bytes every 50 ms: a 20000-byte body takes 20 chunks, about
     * one second.
     */
    volatile boolean slow = false;

    TestServer(byte[] body) throws IOException {
        this.body = body;
        // The dispatcher has to be in place before start so that no request is answered any other
        // way.
        server.setDispatcher(this);
        server.start();
    }

    String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        if (request.getPath().startsWith("/missing")) {
            return new MockResponse().setResponseCode(404);
        }
        String range = request.getHeader("Range");
        // The offset is every digit in the header joined: "bytes=5000-" gives 5000. With no
        // header, or with honourRange off, it is 0.
        int from = range != null && honourRange ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        MockResponse response = new MockResponse()
                .setBody(new Buffer().write(body, from, body.length - from));
        // 206 only when the body starts past byte 0; otherwise the default 200 comes with the
        // whole body, even when a Range was asked for.
        if (from > 0) {
            response.setResponseCode(206);
        }
        if (slow) {
            response.throttleBody(1024, 50, TimeUnit.MILLISECONDS);
        }
        return response;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    static byte[] sampleApk() throws IOException {
        // Reads sample.apk from the root of the test classpath.
        try (InputStream in = TestServer.class.getResourceAsStream("/sample.apk")) {
            return in.readAllBytes();
        }
    }

    /** The last downloadStateCallFun payload with this eventName, or null. */
    static JSONObject lastEvent(List<String> payloads, String eventName) {
        try {
            // Walks newest to oldest so the first match is the latest; a payload with no eventName
            // gives "" and never matches. A payload that is not JSON fails the test with an
            // AssertionError.
            for (int i = payloads.size() - 1; i >= 0; i--) {
                JSONObject json = new JSONObject(payloads.get(i));
                if (eventName.equals(json.optString("eventName"))) {
                    return json;
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The state of the last state event, or "". */
    static String state(List<String> payloads) {
        JSONObject json = lastEvent(payloads, "DownloadApp_StateCallBack");
        // {"eventName":"DownloadApp_StateCallBack","state":"Downloaded"} as the latest state event
        // gives "Downloaded".
        return json == null ? "" : json.optString("state");
    }

    static String startParams(String url) {
        // The url is put into the JSON as it is, so it must hold no quote or backslash; loopback
        // server urls hold neither.
        return "{\"download_url\":\"" + url + "\",\"name\":\"game\"}";
    }

    /** The script starts a download of url as game.apk; the host grants all-files access. */
    static void download(AppActivity activity, List<String> events, String url) throws Exception {
        send("DownloadApp_StartFun", startParams(url));
        // Answers the settings screen the download opened; if none was opened, grant does nothing.
        grant(activity);
        assertTrue(events.toString(), waitUntil(() -> "Downloaded".equals(state(events)), 10000));
    }
}
