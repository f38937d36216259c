package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import camerastandin.ShadowCameraTextureView;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_MainActivity;
import visionstandin.CloudVisionStandIn;

/** The cloud rows: the usage counter (data store of the NCMB stand-in) and the shutter's request to the Cloud Vision stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudVisionTest {
    private static final String URL_PROPERTY = "dtca.cloudvision.url";

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + CloudVisionStandIn.start(0) + "/v1/images:annotate");
    }

    @AfterClass
    public static void stopServer() {
        CloudVisionStandIn.stop();
        System.clearProperty(URL_PROPERTY);
    }

    @After
    public void clearPicture() {
        System.clearProperty(ShadowCameraTextureView.PICTURE_PROPERTY);
    }

    private static File storeFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ncmb/datastore.json");
    }

    /** The counter object as the backend keeps it, last updated monthsAgo months before now. */
    private static void writeStore(int count, int monthsAgo) throws Exception {
        Calendar updated = Calendar.getInstance();
        updated.add(Calendar.MONTH, -monthsAgo);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject counter = new JSONObject().put("_count", count).put("_count2", 0)
                .put("updateDate", format.format(updated.getTime()));
        JSONObject store = new JSONObject().put("DTalkerCameraTalk", new JSONObject().put("qZLzkFFX5UnDSlt9", counter));
        storeFile().getParentFile().mkdirs();
        Files.write(storeFile().toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject counter() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(storeFile().toPath()), StandardCharsets.UTF_8))
                .getJSONObject("DTalkerCameraTalk").getJSONObject("qZLzkFFX5UnDSlt9");
    }

    private static DTCA2_MainMenuActivity menu(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TestDevice.installTts(true);
        TestDevice.installCamerasAndSensors();
        DTCA2_MainMenuActivity activity = Robolectric.buildActivity(DTCA2_MainMenuActivity.class, intent).setup().get();
        TestDevice.run(300);
        return activity;
    }

    /** Taps the row, then builds the camera screen the main menu started and lets the camera open. */
    private static DTCA2_CameraActivity camera(DTCA2_MainMenuActivity menu, int row) {
        menu.getListView().performItemClick(null, row, row);
        TestDevice.run(100);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(DTCA2_CameraActivity.class, intent).setup().get();
    }

    /** Presses the shutter and waits until the answer is spoken; returns what was spoken. */
    private static String shutter(DTCA2_CameraActivity camera, TextToSpeech tts) throws Exception {
        TestDevice.run(1000);
        camera.findViewById(R.id.shutterimage).performClick();
        for (int i = 0; i < 200 && shadowOf(tts).getSpokenTextList().isEmpty(); i++) {
            TestDevice.run(100);
            Thread.sleep(50);
        }
        TestDevice.run(300);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void ocrJustUnderTheLimitSpeaksThePrintedTextCountsOneUseAndSavesIt() throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc"));
        paint.setTextSize(200);
        paint.setColor(Color.BLACK);
        Bitmap picture = Bitmap.createBitmap(1800, 690, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        canvas.drawText("こんにちは世界", 200, 200 - paint.getFontMetrics().ascent, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        System.setProperty(ShadowCameraTextureView.PICTURE_PROPERTY, file.getPath());
        writeStore(899, 0);

        DTCA2_CameraActivity camera = camera(menu(new Intent()), 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("こんにちは世界", shutter(camera, tts));
        TextView result = camera.findViewById(R.id.resulttext);
        assertEquals("こんにちは世界", result.getText().toString());
        assertEquals(900, counter().getInt("_count"));

        result.performClick();
        Intent text = shadowOf(camera).getNextStartedActivity();
        DTalkerHelp_MainActivity screen = Robolectric.buildActivity(DTalkerHelp_MainActivity.class, text).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_dthelp_file_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DTalkerMemo/txt").listFiles();
        assertEquals(1, saved.length);
        assertEquals("こんにちは世界", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void logoRowReachesTheServerAndSaysNothingWasFound() throws Exception {
        System.setProperty(ShadowCameraTextureView.PICTURE_PROPERTY, "/usr/share/doc/opencv-doc/examples/data/messi5.jpg");
        writeStore(5, 0);
        DTCA2_MainMenuActivity menu = menu(new Intent());
        shadowOf(menu).clickMenuItem(R.id.menu_main_menu_switch);
        TestDevice.run(200);

        DTCA2_CameraActivity camera = camera(menu, 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("認識できませんでした。", shutter(camera, tts));
        // The server answered: the answer had no logoAnnotations (no answer would log an IOException).
        assertTrue(ShadowLog.getLogsForTag("VisionApi").get(0).msg.startsWith("JSONException"));
        assertEquals(6, counter().getInt("_count"));
    }

    @Test
    public void atTheLimitTheRowSaysSoAndTheCloudRowsAreDisabled() throws Exception {
        writeStore(900, 0);
        DTCA2_MainMenuActivity menu = menu(new Intent());
        menu.getListView().performItemClick(null, 0, 0);
        TestDevice.run(100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.app_google_disable), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(200);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.getListAdapter().isEnabled(0));
        assertTrue(menu.getListAdapter().isEnabled(1));
    }

    @Test
    public void startedByAnotherAppInANewMonthOpensThatMethodAndStartsTheCountAgain() throws Exception {
        writeStore(37, 1);
        Intent intent = new Intent().putExtra("DTCA2_Activity_dtca", true).putExtra("dtalkercameraapp_recog_no", 12);
        DTCA2_MainMenuActivity menu = menu(intent);

        Intent camera = shadowOf(menu).getNextStartedActivity();
        assertEquals(12, camera.getIntExtra("DTCA2_Activity_method", -1));
        assertEquals(37, counter().getInt("_count2"));
        assertEquals(0, counter().getInt("_count"));
    }
}
