package jp.co.dorvavio.dtalkercameratalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediastandin.LegacyMediaStoreProvider;

/** What the device itself has, for the start and the tests: TTS engines, cameras, a speech recognition service, a light sensor. */
public final class TestDevice {
    public static final String DEFAULT_TTS = "com.example.tts";
    public static final String MAKER_TTS = "jp.co.dorvavio.dtalkerttskeiko";

    private TestDevice() {
    }

    /** The device's default TTS engine, and with maker also one of the maker's engines, each a TTS service. */
    public static void installTts(boolean maker) {
        addService(DEFAULT_TTS, TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        if (maker) {
            addService(MAKER_TTS, TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        }
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, DEFAULT_TTS);
    }

    /** The TTS engine of the newest TextToSpeech finishes binding, as an engine on a device reports it: onInit(SUCCESS). */
    public static TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** A back camera "0" and a front camera "1", a speech recognition service, a light sensor and the media store. */
    public static void installCamerasAndSensors() {
        CameraManager cameraManager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        addCamera(cameraManager, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameraManager, "1", CameraCharacteristics.LENS_FACING_FRONT);
        addService("com.example.recognizer", RecognitionService.SERVICE_INTERFACE);
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        Robolectric.setupContentProvider(LegacyMediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Runs the main looper for ms of simulated time in 50 ms steps. The camera's background thread waits while the main
     * looper runs and then finishes what it was given, so the two never run at once (as a device's speech would take
     * longer than that).
     */
    public static void run(long ms) {
        try {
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
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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

    private static void addCamera(CameraManager manager, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(manager).addCamera(id, characteristics);
    }

    private static void addService(String packageName, String action) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Service");
        packageManager.addServiceIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForService(component, filter);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
