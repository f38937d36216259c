package jp.co.dorvavio.dtalkercameratalk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import camerastandin.ShadowCameraTextureView;

/** Base of the camera jobs' tests: a job started from its main menu row while the camera sees a given picture. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraJobTest {
    protected ActivityController<DTCA2_CameraActivity> controller;
    protected DTCA2_CameraActivity camera;
    protected TextToSpeech tts;

    /** The main menu, started by intent on a device with the maker's speech engine and cameras, its permissions granted. */
    protected static ActivityController<DTCA2_MainMenuActivity> menu(Intent intent) {
        TestDevice.installTts(true);
        TestDevice.installCamerasAndSensors();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<DTCA2_MainMenuActivity> menu = Robolectric.buildActivity(DTCA2_MainMenuActivity.class, intent).setup();
        TestDevice.run(300);
        return menu;
    }

    /** Taps row of the main menu (on its second page when page2) and starts the camera screen it asks for. */
    protected void start(boolean page2, int row, Bitmap picture) throws Exception {
        show(picture);
        DTCA2_MainMenuActivity menu = menu(new Intent()).get();
        if (page2) {
            shadowOf(menu).clickMenuItem(R.id.menu_main_menu_switch);
            TestDevice.run(100);
        }
        menu.getListView().performItemClick(null, row, row);
        TestDevice.run(100);
        startCamera(shadowOf(menu).getNextStartedActivity());
    }

    /** Starts the camera screen from intent, its speech engine ready; what was started before is forgotten. */
    protected void startCamera(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(DTCA2_CameraActivity.class, intent).setup();
        camera = controller.get();
        shadowOf(camera).clearNextStartedActivities();
        tts = TestDevice.engineReady();
        TestDevice.run(1000);
    }

    /** What the camera sees from now on. */
    protected static void show(Bitmap picture) throws Exception {
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ShadowCameraTextureView.PICTURE_PROPERTY, file.getPath());
    }

    protected static Bitmap blank(int colour) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        return picture;
    }

    /** OpenCV's example picture (opencv-doc): a football player, a ball and a crowd. */
    protected static final String MESSI = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg";

    /** The player's face in the middle of a square three times its size. */
    protected static Bitmap face() {
        return Bitmap.createBitmap(BitmapFactory.decodeFile(MESSI), 190, 57, 110, 110);
    }

    protected void tapMenu(int id) {
        shadowOf(camera).getOptionsMenu().performIdentifierAction(id, 0);
    }

    protected List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    protected String lastSpoken() {
        return shadowOf(tts).getLastSpokenText();
    }

    protected String shown() {
        return ((TextView) camera.findViewById(R.id.resulttext)).getText().toString();
    }

    @After
    public void forgetPicture() {
        System.clearProperty(ShadowCameraTextureView.PICTURE_PROPERTY);
    }
}
