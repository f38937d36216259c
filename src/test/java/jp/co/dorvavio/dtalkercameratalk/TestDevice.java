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

    /** Runs the main looper for ms of simulated time in small steps, letting background threads work between them. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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
