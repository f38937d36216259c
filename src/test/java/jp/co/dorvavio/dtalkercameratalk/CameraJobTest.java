package jp.co.dorvavio.dtalkercameratalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import camerastandin.ShadowCameraTextureView;

/** Base of the camera jobs' tests: a job started from its main menu row while the camera sees a given picture. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraJobTest {
    protected ActivityController<DTCA2_CameraActivity> controller;
    protected DTCA2_CameraActivity camera;
    protected TextToSpeech tts;

    /** Taps row of the main menu (on its second page when page2) and starts the camera screen it asks for. */
    protected void start(boolean page2, int row, Bitmap picture) throws Exception {
        TestDevice.installTts(true);
        TestDevice.installCamerasAndSensors();
        show(picture);
        DTCA2_MainMenuActivity menu = Robolectric.buildActivity(DTCA2_MainMenuActivity.class).setup().get();
        TestDevice.run(300);
        if (page2) {
            shadowOf(menu).clickMenuItem(R.id.menu_main_menu_switch);
            TestDevice.run(100);
        }
        menu.getListView().performItemClick(null, row, row);
        startCamera(shadowOf(menu).getNextStartedActivity());
    }

    /** Starts the camera screen from intent, its speech engine ready; what was started before is forgotten. */
    protected void startCamera(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(DTCA2_CameraActivity.class, intent).setup();
        camera = controller.get();
        shadowOf(camera).clearNextStartedActivities();
        tts = TestDevice.engineReady();
        run(1000);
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

    /**
     * Runs the main looper for ms in 50 ms steps. The camera's background thread waits while the main looper runs and
     * then finishes what it was given, so the two never run at once (as a device's speech would take longer than that).
     */
    protected static void run(long ms) throws InterruptedException {
        finishCameraWork();
        for (long t = 0; t < ms; t += 50) {
            CountDownLatch hold = new CountDownLatch(1);
            for (Handler camera : cameraThreads()) {
                camera.post(() -> {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            hold.countDown();
            finishCameraWork();
        }
    }

    private static void finishCameraWork() throws InterruptedException {
        for (Handler camera : cameraThreads()) {
            CountDownLatch done = new CountDownLatch(1);
            if (camera.post(done::countDown)) {
                done.await(30, TimeUnit.SECONDS);
            }
        }
    }

    private static List<Handler> cameraThreads() {
        List<Handler> handlers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("CameraBackground") && thread.isAlive()) {
                handlers.add(new Handler(((HandlerThread) thread).getLooper()));
            }
        }
        return handlers;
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
