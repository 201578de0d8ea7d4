/*
 * Launches AppActivity under Robolectric and plays both the host and the game's scripts. Script
 * events reach native code through JsbBridgeWrapper.dispatchEventToNative, answers come back
 * through native-event listeners, and settings screens opened for a result are answered as
 * granted. Every step ends by idling the main looper, so work the app posted runs before the next
 * step. waitUntil advances the looper's clock alongside real sleeps, so background threads can
 * finish and post back.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.cocos.lib.JsbBridgeWrapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host and the game's scripts: `mvn test -Dtest=ScriptRunner -Devents=FILE [-Dlink=URI]`.
 * Each line of FILE is `<event> <payload>`, `wait <ms>` or `grant`. The tests use its helpers to
 * start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunner {

    /** Every event that JsbBridge dispatches to the scripts. */
    static final String[] SCRIPT_EVENTS = {"deviceDataMsgCallFun", "VersionCallFun",
            "FirebaseDynamicLinks", "GetdeepLinkIDCallBack", "GetJump503AndTokenCallBack",
            "GetChannelJsonCallBack", "GetAFIDCallBack", "GetGIDCallBack", "GetFirebaseIDCallBack",
            "GetAdjustDataCallBack", "GetAdjustData_reportCallBack", "downloadStateCallFun",
            "googleloginMsgCallFun"};

    @Test
    public void run() throws Exception {
        // Robolectric's captured android.util.Log output goes to stdout, so the app's log lines
        // interleave with the printed events.
        ShadowLog.stream = System.out;
        // Listeners are added before launch so that answers sent during startup are printed too.
        for (String event : SCRIPT_EVENTS) {
            JsbBridgeWrapper.getInstance().addNativeEventListener(event,
                    payload -> System.out.println(event + " " + payload));
        }
        String link = System.getProperty("link");
        // An empty -Dlink counts as no link.
        AppActivity activity = launch(link == null || link.isEmpty() ? null : link);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            // Splitting at the first space only keeps spaces inside the payload: "ev {\"a\": 1}"
            // gives event ev and payload {"a": 1}. A blank line gives an empty parts[0] and is
            // skipped, and an event with no payload sends "".
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) {
                continue;
            } else if (parts[0].equals("wait")) {
                waitFor(Long.parseLong(parts[1].trim()));
            } else if (parts[0].equals("grant")) {
                grant(activity);
            } else {
                send(parts[0], parts.length > 1 ? parts[1] : "");
            }
            Intent started;
            // getNextStartedActivity removes each intent from the shadow's queue, so every
            // activity the app started is printed once, after the line that caused it.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("start " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
        }
    }

    /**
     * Gives the device an external volume, leaves the app without all-files access as a fresh
     * install is, and launches AppActivity, opened by link when it is not null.
     */
    static AppActivity launch(String link) {
        // The external volume and the denied MANAGE_EXTERNAL_STORAGE mode are set before the
        // activity is built, so its onCreate already sees them.
        ShadowEnvironment.addExternalDir("sdcard");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        // setup() drives the activity through create, start and resume; idling afterwards runs
        // what those steps posted to the main thread.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The scripts' side: sends an event to native code. */
    static void send(String event, String payload) {
        // Native listeners run synchronously here, and the idle that follows runs whatever they
        // posted to the main thread.
        JsbBridgeWrapper.getInstance().dispatchEventToNative(event, payload);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts' side: collects the payloads of an event. */
    static List<String> listen(String event) {
        // Answers may be added from background threads while the test reads the list, hence a
        // copy-on-write list.
        List<String> payloads = new CopyOnWriteArrayList<>();
        JsbBridgeWrapper.getInstance().addNativeEventListener(event, payloads::add);
        return payloads;
    }

    /**
     * The last payload collected. JsbBridge.start registers its listeners again at each launch in
     * the JVM, so an answer may come more than once.
     */
    static String last(List<String> payloads) {
        // Throwing AssertionError makes a missing answer fail the test with "no answer" instead of
        // an index error.
        if (payloads.isEmpty()) {
            throw new AssertionError("no answer");
        }
        return payloads.get(payloads.size() - 1);
    }

    /** Launches the app without a link, sends event, and returns the last answerEvent. */
    static String answerAtLaunch(String event, String answerEvent) {
        List<String> answers = listen(answerEvent);
        launch(null);
        send(event, "");
        return last(answers);
    }

    /** Runs the main looper, its clock kept with real time, while background work goes on. */
    static void waitFor(long ms) throws InterruptedException {
        // The condition never holds, so this always runs for the full ms and the false result is
        // ignored.
        waitUntil(() -> false, ms);
    }

    /**
     * Each round idles the main looper, checks done, then sleeps 10 ms of real time and advances
     * the looper clock by the same 10 ms, so delayed posts come due at real pace. A timeout of
     * 10000 gives at most 1000 rounds. The check after the loop catches work that finished in the
     * last sleep; a timeout of 0 or less does only that check.
     */
    static boolean waitUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return done.getAsBoolean();
    }

    /**
     * Answers the settings screen that the app last opened for a result as granted, with the
     * host's state set to match.
     */
    static void grant(Activity activity) {
        // Takes the most recent screen opened for a result off the queue; with none, nothing is
        // granted.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        // The unknown-sources screen is granted by allowing package installs; any other screen is
        // taken as the all-files access request.
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(request.intent.getAction())) {
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        } else {
            shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                    context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
        // The result is delivered only after the host state changed, so the app's result handler
        // already sees the permission granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
