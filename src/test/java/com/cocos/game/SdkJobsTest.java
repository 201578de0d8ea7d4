/*
 * Launches the app with the SDK stubs in place and checks, through script events and the log lines
 * the stubs write, how it answers id requests and forwards analytics events. Ids must keep their
 * stub formats and stay the same across requests, and events with no eventName or with bad JSON
 * must not be logged.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.answerAtLaunch;
import static com.cocos.game.ScriptRunner.last;
import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.send;
import static com.cocos.game.ScriptRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * Joins the messages logged under tag, one per line; with none it gives "".
     */
    private static String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void appsFlyerIdIsKept() {
        List<String> answers = listen("GetAFIDCallBack");
        launch(null);
        send("GetAFIDStrFun", "");
        String id = last(answers);
        // The AppsFlyer stub builds its id as time millis, a dash and a non-negative random long,
        // so it must match this pattern; the second request must give the same stored id.
        assertTrue(id, id.matches("\\d+-\\d+"));
        send("GetAFIDStrFun", "");
        assertEquals(id, last(answers));
    }

    @Test
    public void appsFlyerEventLoggedOrDropped() {
        launch(null);
        send("appsflyerEventSendMsg", "{\"eventName\":\"level_up\",\"eventValue\":{\"level\":3}}");
        assertTrue(logged("AppsFlyer"), logged("AppsFlyer").contains("logEvent level_up {level=3}"));
        ShadowLog.clear();
        // A payload with no eventName and one that is not JSON must both leave the AppsFlyer log
        // empty.
        send("appsflyerEventSendMsg", "{\"eventValue\":{\"level\":3}}");
        send("appsflyerEventSendMsg", "not json");
        assertEquals("", logged("AppsFlyer"));
    }

    @Test
    public void advertisingIdReadOffTheMainThread() throws Exception {
        List<String> answers = listen("GetGIDCallBack");
        launch(null);
        send("GetGIDStrFun", "");
        // The advertising id stub refuses the main thread, so the answer comes from another thread
        // and the test polls for it instead of reading right after send.
        assertTrue(waitUntil(() -> !answers.isEmpty(), 5000));
        assertTrue(last(answers), last(answers).matches("[0-9a-f-]{36}"));
    }

    @Test
    public void firebaseInstanceId() {
        String id = answerAtLaunch("GetFirebaseIDFun", "GetFirebaseIDCallBack");
        // 32 hex characters: the Firebase stub's UUID with its dashes removed.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
    }

    @Test
    public void reportTaskAndEnable() {
        List<String> enabled = listen("GetAdjustData_reportCallBack");
        launch(null);
        // With reporting off, the enabled query must answer "false" and a report task must log
        // nothing.
        send("Y1AnalysisReportEnable", "false");
        send("GetAdjustData_repoprtFun", "");
        assertEquals("false", last(enabled));
        send("Y1AnalysisReportTask", "{\"eventName\":\"dropped\",\"eventValue\":{}}");
        assertEquals("", logged("FirebaseAnalytics"));

        send("Y1AnalysisReportEnable", "true");
        send("GetAdjustData_repoprtFun", "");
        assertEquals("true", last(enabled));
        send("Y1AnalysisReportTask", "{\"eventName\":\"purchase\",\"eventValue\":{\"amount\":5}}");
        // The task with no eventName must not log. If nothing at all were logged, split would give
        // one empty line, which fails the check, so the purchase line must be there.
        send("Y1AnalysisReportTask", "{\"eventValue\":{}}");
        String log = logged("FirebaseAnalytics");
        for (String line : log.split("\n")) {
            assertTrue(log, line.startsWith("logEvent purchase") && line.contains("amount=5"));
        }
    }

    @Test
    public void adjustAttribution() throws Exception {
        // The Adjust stub always reports Organic; every other field is "" and must reach the
        // script as an empty string, not be left out.
        JSONObject json = new JSONObject(answerAtLaunch("GetAdjustDataFun", "GetAdjustDataCallBack"));
        assertEquals("Organic", json.getString("network"));
        assertEquals("Organic", json.getString("trackerName"));
        for (String key : new String[]{"trackerToken", "campaign", "adgroup", "creative", "clickLabel"}) {
            assertEquals(key, "", json.getString(key));
        }
    }
}
