/*
 * Turns a caller-supplied integer light level into a Japanese brightness phrase. The returned text
 * depends only on inLight and the sensor flag set through setDataSources. The constructor and
 * release do nothing, and the context argument is not stored.
 */
package jp.co.dorvavio.dtalkercameratalk.detectthread;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class LightDetect {
    private static final boolean DBG = false;
    private static final String TAG = "Light";
    /**
     * The sensor source starts enabled, so phrases are produced until setDataSources turns it off.
     */
    private boolean mSensorData = true;
    private boolean mCameraData = false;

    public LightDetect(Context context) {

    }

    public void release() {

    }

    /**
     * When sensorData is false, bmpToLight always returns an empty string.
     */
    public void setDataSources(boolean sensorData, boolean cameraData) {
        mSensorData = sensorData;
        mCameraData = cameraData;
    }

    SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public String bmpToLight(Bitmap bmp, int inLight) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        StringBuilder strLight = new StringBuilder();

        // 光度センサーが有効な場合
        if (mSensorData) {
            // Levels 0 through 7 each map to exactly one phrase, from "真っ暗" at 0 to "日光の明るさ" at 7.
            // Any other value hits default and leaves the result empty.
            switch( inLight) {
                case 0:
                    strLight.append("真っ暗。");
                    break;
                case 1:
                    strLight.append("月の無い夜の明るさ。");
                    break;
                case 2:
                    strLight.append("満月の夜の明るさ。");
                    break;
                case 3:
                    strLight.append("曇天の明るさ。");
                    break;
                case 4:
                    strLight.append("日の出の明るさ。");
                    break;
                case 5:
                    strLight.append("曇り空の明るさ。");
                    break;
                case 6:
                    strLight.append("日陰の明るさ。");
                    break;
                case 7:
                    strLight.append("日光の明るさ。");
                    break;
                default:
                    break;
            }
        }
        return strLight.toString();
    }
}
