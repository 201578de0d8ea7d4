/*
 * Robolectric tests that launch AppActivity through ScriptRunner, send it script-side messages and
 * check the text that comes back on the named callbacks. Each test registers its listen lists
 * before launching or sending so no answer is missed, then reads the latest answer with last. They
 * cover device info, the version, launch-link parameters, a callback sent without a request, the
 * channel asset and saving a texture to Pictures as PNG or JPEG.
 */
package com.cocos.game;

import static com.cocos.game.ScriptRunner.answerAtLaunch;
import static com.cocos.game.ScriptRunner.last;
import static com.cocos.game.ScriptRunner.launch;
import static com.cocos.game.ScriptRunner.listen;
import static com.cocos.game.ScriptRunner.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class AppActivityJobsTest {

    @Test
    public void deviceInfo() throws Exception {
        // Set before launch so the activity reads this value as ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject info = new JSONObject(answerAtLaunch("getDeviceInfoFun", "deviceDataMsgCallFun"));
        // Robolectric reports "robolectric" as the model, and 35 is the SDK level the tests run
        // under.
        assertEquals("robolectric", info.getString("model"));
        assertEquals(35, info.getInt("sdkInt"));
        assertEquals("a1b2c3", info.getString("androidId"));
        assertTrue(info.has("brand") && info.has("osVersion") && info.has("language"));
    }

    @Test
    public void versionFromManifest() {
        // Matches the versionName in the test app's manifest.
        assertEquals("1.0.0", answerAtLaunch("getVersionFun", "VersionCallFun"));
    }

    /** Opens the app by link and answers the three deep-link rows. */
    private static String[] deepLinkAnswers(String link) {
        // All three lists are registered before launch so no answer is missed.
        List<String> links = listen("FirebaseDynamicLinks");
        List<String> ids = listen("GetdeepLinkIDCallBack");
        List<String> jump = listen("GetJump503AndTokenCallBack");
        // A null link launches the activity without intent data.
        launch(link);
        send("GetdeepLinkStrFun", "");
        send("GetDeepLinkIDStrFun", "");
        send("GetJump503AndTokenFun", "");
        return new String[]{last(links), last(ids), last(jump)};
    }

    @Test
    public void deepLinkRows() {
        String[] answers = deepLinkAnswers("game://open?id=42&jump503=1&token=abc");
        assertEquals("game://open?id=42&jump503=1&token=abc", answers[0]);
        assertEquals("42", answers[1]);
        // Compared as exact text, which relies on the JSON object keeping insertion order: jump503
        // first, then token.
        assertEquals("{\"jump503\":\"1\",\"token\":\"abc\"}", answers[2]);
    }

    @Test
    public void deepLinkRowsWithoutLink() {
        String[] answers = deepLinkAnswers(null);
        assertEquals("", answers[0]);
        assertEquals("", answers[1]);
        // Both keys are still present, and empty, when there is no link.
        assertEquals("{\"jump503\":\"\",\"token\":\"\"}", answers[2]);
    }

    @Test
    public void callbackWithoutJobReachesScript() {
        List<String> answers = listen("googleloginMsgCallFun");
        launch(null);
        // Called directly rather than in answer to a sent message, yet the text still reaches the
        // listener.
        JsbBridge.googleloginMsgCallback("{\"ok\":true}");
        assertEquals("{\"ok\":true}", last(answers));
    }

    @Test
    public void channelJsonFromAssets() {
        // The expected text is the channel.json asset bundled with the test app.
        assertEquals("{\"channel\":\"official\"}", answerAtLaunch("GetChannelJsonFun", "GetChannelJsonCallBack"));
    }

    private static File picture() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "texture.png");
        // A real 4x4 red PNG, so decodeFile in the activity succeeds.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Saves the texture in the given type and returns the mime types of the files in Pictures. */
    private static String savedMimeType(String type, String path) {
        // The type is sent first because the activity holds the format and reads it at save time.
        send("TsToSaveTextureType", type);
        send("TsToSaveTextureToLocal", path);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue("nothing saved", saved != null && saved.length > 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, which is enough for outMimeType, without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[saved.length - 1].getPath(), options);
        // The newest file must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[saved.length - 1].getAbsolutePath()));
        return options.outMimeType;
    }

    @Test
    public void textureSavedAsPng() throws Exception {
        launch(null);
        assertEquals("image/png", savedMimeType("png", picture().getPath()));
    }

    @Test
    public void textureSavedAsJpeg() throws Exception {
        launch(null);
        // "jpg" selects JPEG even though the source file is a PNG.
        assertEquals("image/jpeg", savedMimeType("jpg", picture().getPath()));
    }

    @Test
    public void noImageNothingSaved() throws Exception {
        launch(null);
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-an-image.png");
        // Text content behind a .png name makes decoding fail, so no file appears in Pictures.
        Files.write(text.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        send("TsToSaveTextureToLocal", text.getPath());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue(saved == null || saved.length == 0);
    }
}
