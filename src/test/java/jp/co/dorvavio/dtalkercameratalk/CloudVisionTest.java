/*
 * Tests the menu rows that call Cloud Vision. A usage counter lives in a JSON data store file
 * under the app's files dir. The shutter's request goes to a local HTTP server whose URL is passed
 * in a system property. The server is started once before all tests of the class, and after them
 * it is stopped and the property cleared. Each test seeds the counter with writeStore, drives the
 * main menu or camera screen through CameraJobTest, and reads the counter back with counter(). As
 * seen here, a count of 899 still lets a request through and reaches 900, while 900 blocks the
 * row.
 */
package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.dorvavio.dtalkercameratalk.googlecloudvisionapi.GoogleCloudVisionApi;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_MainActivity;
import visionstandin.CloudVisionStandIn;

/** The cloud rows: the usage counter (data store of the NCMB stand-in) and the shutter's request to the Cloud Vision stand-in. */
public class CloudVisionTest extends CameraJobTest {
    private static final String URL_PROPERTY = "dtca.cloudvision.url";

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port. start returns that port, which is built into
        // the annotate URL the app reads.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + CloudVisionStandIn.start(0) + "/v1/images:annotate");
    }

    @AfterClass
    public static void stopServer() {
        CloudVisionStandIn.stop();
        System.clearProperty(URL_PROPERTY);
    }

    private static File storeFile() {
        // The app reads and updates this file, so writeStore must run before the menu starts.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ncmb/datastore.json");
    }

    /** The counter object as the backend keeps it, last updated monthsAgo months before now. */
    private static void writeStore(int count, int monthsAgo) throws Exception {
        // Going back monthsAgo calendar months: 1 puts the last update in the previous month,
        // which the new-month test relies on.
        Calendar updated = Calendar.getInstance();
        updated.add(Calendar.MONTH, -monthsAgo);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The zone is set to UTC so the literal 'Z' in the pattern matches the time written.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject counter = new JSONObject().put("_count", count).put("_count2", 0)
                .put("updateDate", format.format(updated.getTime()));
        // The counter object is keyed by class name, then by object id.
        JSONObject store = new JSONObject().put("DTalkerCameraTalk", new JSONObject().put("qZLzkFFX5UnDSlt9", counter));
        storeFile().getParentFile().mkdirs();
        Files.write(storeFile().toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject counter() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(storeFile().toPath()), StandardCharsets.UTF_8))
                .getJSONObject("DTalkerCameraTalk").getJSONObject("qZLzkFFX5UnDSlt9");
    }

    /** Presses the shutter and waits until the answer is spoken; returns what was spoken. */
    private String shutter() throws Exception {
        camera.findViewById(R.id.shutterimage).performClick();
        // The request runs against a real socket off the main thread. The loop therefore
        // alternates 100 ms of device time with 50 ms of real sleep. It gives up after 200 rounds
        // (about 10 s real time) and stops as soon as anything is spoken.
        for (int i = 0; i < 200 && shadowOf(tts).getSpokenTextList().isEmpty(); i++) {
            TestDevice.run(100);
            Thread.sleep(50);
        }
        // Extra device time lets the result text and the counter update that follow the speech
        // finish.
        TestDevice.run(300);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void ocrJustUnderTheLimitSpeaksThePrintedTextCountsOneUseAndSavesIt() throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A CJK font from the host is loaded so the Japanese glyphs are really drawn; the test
        // needs that file to exist.
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc"));
        paint.setTextSize(200);
        paint.setColor(Color.BLACK);
        Bitmap picture = Bitmap.createBitmap(1800, 690, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        // ascent is negative, so a baseline of 200 - ascent puts the top of the glyphs at y = 200.
        canvas.drawText("こんにちは世界", 200, 200 - paint.getFontMetrics().ascent, paint);
        // 899 is one below the count at which the next test finds the row blocked.
        writeStore(899, 0);

        start(false, 0, picture);
        assertEquals("こんにちは世界", shutter());
        TextView result = camera.findViewById(R.id.resulttext);
        assertEquals("こんにちは世界", result.getText().toString());
        // One request adds one use: 899 becomes 900.
        assertEquals(900, counter().getInt("_count"));

        // Tapping the result opens the text in DTalkerHelp_MainActivity, built here from the
        // intent the camera started.
        result.performClick();
        Intent text = shadowOf(camera).getNextStartedActivity();
        DTalkerHelp_MainActivity screen = Robolectric.buildActivity(DTalkerHelp_MainActivity.class, text).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_dthelp_file_save);
        // The save menu item asks for confirmation; the positive button writes the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DTalkerMemo/txt").listFiles();
        // Exactly one file must appear under DTalkerMemo/txt, holding the recognised text as
        // UTF-8.
        assertEquals(1, saved.length);
        assertEquals("こんにちは世界", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void logoRowReachesTheServerAndSaysNothingWasFound() throws Exception {
        writeStore(5, 0);
        // Row 0 of the second page sends the football photo for logo detection.
        start(true, 0, BitmapFactory.decodeFile(MESSI));
        assertEquals("認識できませんでした。", shutter());
        // The server answered: the answer had no logoAnnotations (no answer would log an IOException).
        assertTrue(ShadowLog.getLogsForTag("VisionApi").get(0).msg.startsWith("JSONException"));
        // The use is counted even though nothing was found: 5 becomes 6.
        assertEquals(6, counter().getInt("_count"));
    }

    @Test
    public void atTheLimitTheRowSaysSoAndTheCloudRowsAreDisabled() throws Exception {
        // At 900 the first row refuses to start.
        writeStore(900, 0);
        DTCA2_MainMenuActivity menu = menu(new Intent()).get();
        menu.getListView().performItemClick(null, 0, 0);
        TestDevice.run(100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.app_google_disable), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(200);
        // Confirming the dialog does not open the camera screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Only row 0 is checked disabled here; row 1 stays enabled.
        assertFalse(menu.getListAdapter().isEnabled(0));
        assertTrue(menu.getListAdapter().isEnabled(1));
    }

    @Test
    public void startedByAnotherAppInANewMonthOpensThatMethodAndStartsTheCountAgain() throws Exception {
        // A count of 37 last updated a month ago.
        writeStore(37, 1);
        // These extras ask the menu to open recognition method 12 directly, as if started by
        // another app.
        Intent intent = new Intent().putExtra("DTCA2_Activity_dtca", true).putExtra("dtalkercameraapp_recog_no", 12);
        DTCA2_MainMenuActivity menu = menu(intent).get();

        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(12, started.getIntExtra("DTCA2_Activity_method", -1));
        // In a new month the old count moves to _count2 and _count restarts at 0.
        assertEquals(37, counter().getInt("_count2"));
        assertEquals(0, counter().getInt("_count"));
    }

    @Test
    public void startedByAnotherAppWithAMethodOfNoCloudRowOpensItOnceWithoutTheCounter() throws Exception {
        // The counter is at the limit, but method 2 still opens because the counter is not
        // consulted for it.
        writeStore(900, 0);
        Intent intent = new Intent().putExtra("DTCA2_Activity_dtca", true).putExtra("dtalkercameraapp_recog_no", 2);
        ActivityController<DTCA2_MainMenuActivity> controller = menu(intent);

        assertEquals(2, shadowOf(controller.get()).getNextStartedActivity().getIntExtra("DTCA2_Activity_method", -1));
        // Pausing and resuming the menu, as on return from the camera, must not start the method a
        // second time.
        controller.pause().resume(); // back from the camera screen
        TestDevice.run(300);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void anUnreadablePictureAndTheObjectModeAnswerNothing() throws Exception {
        // The API class is used directly, without any screen.
        GoogleCloudVisionApi api = new GoogleCloudVisionApi(RuntimeEnvironment.getApplication());
        File file = File.createTempFile("shot", ".jpeg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        // Bytes that are not a picture give null.
        assertNull(api.jpegFileOcr(file, 1));

        try (FileOutputStream out = new FileOutputStream(file)) {
            blank(Color.WHITE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With mode 4, even a readable white JPEG gives null.
        assertNull(api.jpegFileOcr(file, 4));
    }
}
