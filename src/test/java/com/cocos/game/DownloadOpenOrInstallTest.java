/*
 * Walks DownloadApp_OpenOrInstallFun through its outcomes for one url. Before any download it
 * answers code 1006. Once the APK is downloaded, it opens the unknown-sources settings screen and,
 * after permission, an install view. Once a package of that name is installed, it starts that
 * package's launcher activity.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.grant;
import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.send;
import static com.cocos.game.ScriptRunner.waitFor;
import static com.cocos.game.TestServer.lastEvent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadOpenOrInstallTest {

    @Test
    public void installsAfterPermissionOpensWhenInstalled() throws Exception {
        try (TestServer server = new TestServer(TestServer.sampleApk())) {
            List<String> events = listen("downloadStateCallFun");
            AppActivity activity = launch(null);
            String url = server.url("/game.apk");
            String params = "{\"download_url\":\"" + url + "\"}";
            send("DownloadApp_OpenOrInstallFun", params);
            assertEquals(1006, lastEvent(events, "DownloadApp_OpenOrInstallCallBack").getInt("errorCode"));

            TestServer.download(activity, events, url);
            // Clears activities started during the download so the next one checked belongs to the
            // open-or-install call.
            shadowOf(activity).clearNextStartedActivities();
            send("DownloadApp_OpenOrInstallFun", params);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    shadowOf(activity).getNextStartedActivity().getAction());
            // Granting continues the pending install, which then starts the view intent.
            grant(activity);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The APK is offered through a content URI under the app's fileprovider authority for
            // apk_downloads, with the package-archive MIME type.
            assertEquals("content://com.cocos.game.fileprovider/apk_downloads/game.apk",
                    install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(0, lastEvent(events, "DownloadApp_OpenOrInstallCallBack").getInt("errorCode"));

            ShadowPackageManager packages = shadowOf(activity.getPackageManager());
            PackageInfo installed = new PackageInfo();
            // The same package name the downloaded sample APK reports in the state events.
            installed.packageName = "com.example.sample";
            packages.installPackage(installed);
            ComponentName main = new ComponentName("com.example.sample", "com.example.sample.Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // A MAIN/LAUNCHER filter makes this activity the launchable entry of the package.
            packages.addIntentFilterForActivity(main, launcher);
            waitFor(2100);
            send("DownloadApp_OpenOrInstallFun", params);
            // With the package installed, the same call opens the app instead of installing it.
            assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        }
    }
}
