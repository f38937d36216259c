/*
 * Tests first-page rows 3, 4 and 6 of the main menu: colour naming, light level and photo taking.
 * The colour test changes the measured area and naming style through the options menu and dialogs.
 * Light phrases come from light-sensor events sent through the shadow SensorManager. Saved photos
 * are found by querying MediaStore, and photos() also checks that each entry is a real file with
 * the expected name. The voice shutter is driven by feeding results and errors to the latest
 * shadow SpeechRecognizer. Shutter words and delay are edited on the shutter word screen, whose
 * settings the camera then uses.
 */
package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ColourLightPhotoTest extends CameraJobTest {

    /**
     * The latest dialog is cast to the support AlertDialog, and its list item at position item is
     * clicked.
     */
    private static void chooseInDialog(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void colourIsNamedAndTheAreaColoursAndDetailItemsChangeTheName() throws Exception {
        // red left of x=328, yellow right of it: the default 32-pixel centre square is mostly red
        Bitmap picture = blank(Color.YELLOW);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Centre x is 320, so a 32-pixel square spans 304 to 336: 24 red columns and 8 yellow.
        new Canvas(picture).drawRect(0, 0, 328, 480, red);
        start(false, 3, picture);
        assertEquals("　赤　", lastSpoken());
        assertEquals("　赤　", shown());

        tapMenu(R.id.menu_color_detect_area);
        chooseInDialog(0); // 最大（７分の１）: 68 pixels, more yellow in the mean
        // A 68-pixel square spans 286 to 354: 42 red and 26 yellow columns, enough yellow to turn
        // the mean orange.
        TestDevice.run(1000);
        assertEquals("　橙　", lastSpoken());

        tapMenu(R.id.menu_color_detect_numbers);
        chooseInDialog(1); // 系統色名
        TestDevice.run(1000);
        // In systematic colour names the same mean is called yellowish red.
        assertEquals("黄赤", lastSpoken());

        tapMenu(R.id.menu_color_detect_detail);
        TestDevice.run(1000);
        // The detail item names the two colours seen instead of their mean.
        assertEquals("赤と黄", lastSpoken());
    }

    @Test
    public void cameraSwitchOpensTheFrontCameraAndHelpOpensTheMethodsPage() throws Exception {
        start(false, 3, blank(Color.RED));
        tapMenu(R.id.menu_camera_change);
        // The count is taken before running, so speech after the switch shows the colour was named
        // again.
        int said = spoken().size();
        TestDevice.run(1000);
        // The shadow's static lastDevice field holds the camera device opened last.
        CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertEquals("1", opened.getId()); // the front camera
        assertTrue(spoken().size() > said); // and the colour is named again

        tapMenu(R.id.menu_method_help);
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The help screen is given the colour method's HTML asset as its content.
        assertEquals("file:///android_asset/HelpMsg_Color.html", help.getStringExtra("_dtalker_help_content_"));
    }

    private void sense(float lux) {
        SensorManager sensors = (SensorManager) camera.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{lux}).build());
    }

    @Test
    public void lightSensorLevelIsSpokenAsItsPhrase() throws Exception {
        start(false, 4, blank(Color.GRAY));
        // At 500 lux the sunrise phrase is spoken and shown.
        sense(500f);
        TestDevice.run(500);
        assertEquals("日の出の明るさ。", lastSpoken());
        assertEquals("日の出の明るさ。", shown());

        // At 50 lux the phrase changes to the full-moon one.
        sense(50f);
        TestDevice.run(500);
        assertEquals("満月の夜の明るさ。", lastSpoken());
    }

    private static List<String> photos() {
        List<String> photos = new ArrayList<>();
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null)) {
            while (rows.moveToNext()) {
                photos.add(rows.getString(0));
            }
        }
        for (String photo : photos) {
            // Every registered image must be a DT_Photo_ JPEG under Pictures that exists on disk;
            // the path is the failure message.
            assertTrue(photo, photo.matches(".*/Pictures/DT_Photo_.*\\.jpeg") && new File(photo).isFile());
        }
        return photos;
    }

    @Test
    public void eachPressOfTheShutterSavesAPhoto() throws Exception {
        start(false, 6, blank(Color.GRAY));
        camera.findViewById(R.id.shutterimage).performClick();
        TestDevice.run(500);
        // One press of the shutter registers exactly one photo.
        assertEquals(1, photos().size());

        Thread.sleep(1000); // photo names have one-second resolution
        camera.findViewById(R.id.shutterimage).performClick();
        TestDevice.run(500);
        assertEquals(2, photos().size());
    }

    @Test
    public void afterTheScreenIsRecreatedTheShutterStillTakesAPhotoAndClosingStopsTheSensors() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start so the orientation listener can register. The
        // final check then proves it was unregistered too.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); // for the orientation listener
        start(false, 6, blank(Color.GRAY));
        controller.recreate();
        // recreate replaces the activity, so the field must point to the new one before its views
        // are used.
        camera = controller.get();
        TestDevice.run(1000);
        camera.findViewById(R.id.shutterimage).performClick();
        TestDevice.run(500);
        assertEquals(1, photos().size());

        controller.pause().stop().destroy();
        // After destroy, no sensor listener of any kind is left registered.
        assertEquals(Arrays.asList(), shadowOf(sensors).getListeners());
    }

    @Test
    public void aPhotoThatCannotBeSavedIsNotRegisteredAndThatIsSpoken() throws Exception {
        start(false, 6, blank(Color.GRAY));
        // folders that hold the names of the photos of the next seconds: the move fails
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Same name pattern as the saved photos, formatted in the default locale, so the folder
        // names match.
        SimpleDateFormat name = new SimpleDateFormat("'DT_Photo_'yyyy年MM月dd日_HH時mm分ss秒'.jpeg'", Locale.getDefault());
        for (int s = 0; s < 10; s++) {
            // A folder with the photo's name makes the move of the photo fail for any of the next
            // ten seconds.
            new File(pictures, name.format(new Date(System.currentTimeMillis() + s * 1000L))).mkdirs();
        }
        camera.findViewById(R.id.shutterimage).performClick();
        TestDevice.run(500);
        assertEquals(0, photos().size());
        // The failed photo is not in MediaStore and the failure is spoken.
        assertEquals("写真を保存できませんでした。", lastSpoken());
    }

    private static void say(String words) {
        Bundle results = new Bundle();
        // Recognition results are a list; here it holds one candidate.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void voiceShutterCountsDownThreeSecondsThenTakesThePhoto() throws Exception {
        start(false, 6, blank(Color.GRAY));
        tapMenu(R.id.menu_camera_photo_shutter_regist);
        TestDevice.run(200);
        // Sets the delay before the voice shutter fires to three seconds.
        camera.findViewById(R.id.radioButton3).performClick(); // 3秒
        camera.findViewById(R.id.button_ok).performClick();
        TestDevice.run(1000);

        tapMenu(R.id.menu_camera_photo_voice_shutter);
        TestDevice.run(500);
        say("はいシャッター押して");
        // At 2900 ms the countdown has spoken "3秒前" and " 1" but no photo is taken yet; it appears
        // by 3100 ms.
        TestDevice.run(2900);
        assertEquals(Arrays.asList("3秒前", " 1"), spoken());
        assertEquals(0, photos().size());
        TestDevice.run(200);
        assertEquals(1, photos().size());
    }

    @Test
    public void aBusyRecognizerEndsListeningAndItsBarShowsSo() throws Exception {
        start(false, 6, blank(Color.GRAY));
        tapMenu(R.id.menu_camera_photo_voice_shutter);
        TestDevice.run(500);
        // A busy error from the recognizer ends listening.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        TestDevice.run(100);
        View bar = camera.findViewById(R.id.recog_view);
        // The bar is drawn into a bitmap so the colour of its first pixel can be checked.
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        assertEquals(Color.BLACK, drawn.getPixel(0, 0)); // green while listening
    }

    private static int row(ListView list, String word) {
        for (int i = 0; i < list.getCount(); i++) {
            if (word.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        // -1 means no row holds the word.
        return -1;
    }

    @Test
    public void shutterWordScreenAddsPicksAndDeletesWordsAndTheCameraUsesItsSettings() throws Exception {
        start(false, 6, blank(Color.GRAY));
        tapMenu(R.id.menu_camera_photo_shutter_regist); // once to keep the words, then to change them
        TestDevice.run(200);
        // The first visit is cancelled, which keeps the words as they were.
        camera.findViewById(R.id.button_cansel).performClick();
        TestDevice.run(1000);
        tapMenu(R.id.menu_camera_photo_shutter_regist);
        TestDevice.run(200);
        EditText word = camera.findViewById(R.id.editText);
        ListView list = camera.findViewById(R.id.listview);
        word.setText("チーズ");
        camera.findViewById(R.id.button_add).performClick();
        int pose = row(list, "はいポーズ");
        // A long click on the row opens a delete confirmation; its positive button removes the
        // word.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pose, null, list), pose, pose);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);
        assertEquals(-1, row(list, "はいポーズ"));
        word.setText("");
        int cheese = row(list, "チーズ");
        // A short click on a row copies its word into the edit field.
        list.performItemClick(list.getAdapter().getView(cheese, null, list), cheese, cheese);
        assertEquals("チーズ", word.getText().toString());
        camera.findViewById(R.id.radioButton2).performClick(); // 1秒
        camera.findViewById(R.id.switch1).performClick(); // 続けて撮影する
        camera.findViewById(R.id.button_ok).performClick();
        TestDevice.run(1000);
        // The settings file is read as raw XML, so only the presence of each word is checked.
        String kept = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getDataDir(),
                "shared_prefs/DTCA_Camera2_Activity_param.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(kept.contains("チーズ") && !kept.contains("はいポーズ"));

        tapMenu(R.id.menu_camera_photo_voice_shutter);
        TestDevice.run(500);
        // "シャッター" alone takes no photo within 1.5 s with these settings.
        say("シャッター");
        TestDevice.run(1500);
        assertEquals(0, photos().size());
        say("はいチーズ");
        // With the one-second delay there is no photo at 900 ms, and one by 1100 ms.
        TestDevice.run(900);
        assertEquals(0, photos().size());
        TestDevice.run(200);
        assertEquals(1, photos().size());
        Thread.sleep(1000); // photo names have one-second resolution
        say("チーズ"); // still listening: 続けて撮影する
        TestDevice.run(1100);
        // The second word still takes a photo, so listening went on after the first one.
        assertEquals(2, photos().size());
    }
}
