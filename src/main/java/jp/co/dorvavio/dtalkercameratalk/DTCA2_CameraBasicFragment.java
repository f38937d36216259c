/*
 * Shows a Camera2 preview on a TextureView, which is the fragment's whole view, and passes frames
 * from that view to a listener. onResume starts a background HandlerThread and opens the camera
 * once the surface exists. mStateCallback then builds a repeating preview session. Once the
 * session is configured, the main thread reports the texture size, marks the camera open and
 * starts the mFrameGrab loop, which alternates between grabbing a bitmap on the main thread and
 * detecting on the background thread. The shutter saves a rotated JPEG on the background thread
 * and hands it to the listener, and onPause closes the session and device before quitting the
 * thread.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Camera2 のプレビューを TextureView に表示し、プレビュー画像と静止画を認識処理へ渡す Fragment.
 * 引数 key_path はアプリのフォルダで、静止画はその work フォルダへ JPEG で書き出す。
 */
public class DTCA2_CameraBasicFragment extends Fragment {
    private static final String TAG = "DTCA2_Camera";
    private static final boolean DBG = false;

    // プレビュー画像を認識処理へ渡す間隔(ms)
    private static final int FRAME_INTERVAL = 200;

    /**
     * Callbacks the host supplies; textureSize, setCameraOpened, isBusy and isPreDetect are called
     * on the main thread, while doDirectDetect and doShutterDetect are called on the background
     * thread.
     */
    public interface DTCA_Camera2Listener {
        boolean isBusy();
        boolean isPreDetect();
        void setCameraOpened(boolean active);
        int getAccDegree();
        void doDirectDetect(Bitmap bmp);
        void doShutterStart();
        void doShutterDetect(File f, int c);
        void textureSize(int w, int h);
    }

    /**
     * Used without null checks once the preview session is configured or the shutter fires, so it
     * must be set before onResume.
     */
    private DTCA_Camera2Listener mListener = null;
    private String mPath;
    private TextureView mTextureView;
    private boolean mCameraBack = true;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Main-looper handler that carries listener notifications and the main-thread half of the
     * mFrameGrab loop; closeCamera drops its pending frame grabs.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts shutter presses for the life of the fragment; the value before the increment goes to
     * doShutterDetect, so the first shot gets 0.
     */
    private int mShutterCount = 0;

    public void setOnDTCA_Camera2Listener(DTCA_Camera2Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain key_path; saveStill writes under its work subfolder.
        mPath = getArguments().getString("key_path");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextureView = new TextureView(getActivity());
        return mTextureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // The handler must exist before openCamera, which passes it to the camera service for
        // device callbacks.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        // プレビュー面ができてからカメラを開く
        if (mTextureView.isAvailable()) {
            // A surface that is already available gets no onSurfaceTextureAvailable call, so the
            // camera is opened directly.
            openCamera();
        } else {
            // Otherwise onSurfaceTextureAvailable opens the camera once the surface exists.
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The session and device are closed while the background thread they report to is still
        // running.
        closeCamera();
        // quitSafely lets messages already due finish; nulling the handler afterwards makes the
        // next mFrameGrab return without rescheduling, which ends the loop.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
        super.onPause();
    }

    public boolean isCameraBack() {
        return mCameraBack;
    }

    /**
     * 前面と背面のカメラを切り替えて開き直す
     */
    public void switchCamera() {
        // The flag decides which lens openCamera looks for; if no camera faces that way, nothing
        // reopens and nothing is logged.
        mCameraBack = !mCameraBack;
        closeCamera();
        openCamera();
    }

    /**
     * シャッター: 表示中の画像を静止画として保存し、認識処理へ渡す。
     * doShutterDetect は呼ぶたびに処理と後始末を交互に行うため、１枚につき２回呼んで次の撮影に備える。
     */
    public void takePicture_shutter() {
        // Grabs the frame currently shown; a null bitmap returns before doShutterStart, so the
        // listener sees no start for it.
        final Bitmap bmp = mTextureView.getBitmap();
        if (bmp == null) return;
        mListener.doShutterStart();
        // The orientation is read at press time, not when the background task runs.
        final int degree = mListener.getAccDegree();
        final int count = mShutterCount++;

        // Saving and detection run on the camera background thread, so they queue behind frame
        // detections there and need the fragment to be resumed.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = saveStill(bmp, degree);
                mListener.doShutterDetect(file, count);
                mListener.doShutterDetect(file, count);
            }
        });
    }

    // 端末の向き(0..359)を90度単位に丸めて画像を起こし、work フォルダへ JPEG で保存する
    private File saveStill(Bitmap bmp, int degree) {
        // A negative degree leaves the bitmap as grabbed.
        if (degree >= 0) {
            Matrix matrix = new Matrix();
            // Rounds to the nearest quarter turn: 44 gives 0, 45 gives 90, 300 gives 270, and 330
            // gives 360, which % 360 turns into 0.
            matrix.postRotate((degree + 45) / 90 * 90 % 360);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        // The millisecond timestamp keeps file names apart; the work folder is not created here,
        // so it must already exist.
        File file = new File(mPath + "/work", "DTCA2_still_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            // After logging the error, the File is still returned to the caller.
            Log.e(TAG, "still: " + e.toString());
        }
        return file;
    }

    /**
     * Only availability is used here; returning true from onSurfaceTextureDestroyed lets the
     * TextureView release the SurfaceTexture itself.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // Picks the first camera whose LENS_FACING matches mCameraBack: the back camera
                // when true, anything not facing back when false; ids with no facing value are
                // skipped.
                if (facing != null && (facing == CameraCharacteristics.LENS_FACING_BACK) == mCameraBack) {
                    // Only one camera is opened; mStateCallback receives the device on the
                    // background thread.
                    manager.openCamera(id, mStateCallback, mBackgroundHandler);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera: " + e.toString());
        }
    }

    private void closeCamera() {
        // Pending frame grabs on the main thread are dropped before the session and device close;
        // a later openCamera restarts the loop from onConfigured.
        mMainHandler.removeCallbacks(mFrameGrab);
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * Device callbacks arrive on mBackgroundHandler; onOpened is the only path into
     * createPreviewSession.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            // The device is stored first, because createPreviewSession reads mCameraDevice.
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error: " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private void createPreviewSession() {
        try {
            final int width = mTextureView.getWidth();
            final int height = mTextureView.getHeight();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(width, height);
            Surface surface = new Surface(texture);

            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // The preview surface is the session's only output; still shots come from the view's
            // bitmap rather than from a capture request.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have been closed by a pause, a switch or an error while the
                    // session was being built; in that case the session is not used.
                    if (mCameraDevice == null) return;
                    mCaptureSession = session;
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // Continuous-picture autofocus is set before the repeating request is
                        // built; capture results are not observed because the callback is null.
                        session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "preview: " + e.toString());
                        return;
                    }
                    // Listener notifications and the loop start happen on the main thread, and
                    // none of them happen if starting the preview failed above.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.textureSize(width, height);
                            mListener.setCameraOpened(true);
                            // Removing first keeps a single pending grab even when a session is
                            // configured again after switchCamera.
                            mMainHandler.removeCallbacks(mFrameGrab);
                            mMainHandler.postDelayed(mFrameGrab, FRAME_INTERVAL);
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "preview session failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "preview: " + e.toString());
        }
    }

    // 認識処理が空いていれば表示中の画像を取り出してバックグラウンドで認識させ、終わったら次を予約する
    private final Runnable mFrameGrab = new Runnable() {
        @Override
        public void run() {
            // A null handler means the fragment is paused, so the loop stops here without
            // rescheduling.
            final Handler handler = mBackgroundHandler;
            if (handler == null) return;
            // A bitmap is taken only when the listener is idle and pre-detection is on; otherwise
            // the step only reschedules.
            final Bitmap bmp = (!mListener.isBusy() && mListener.isPreDetect()) ? mTextureView.getBitmap() : null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (bmp != null) mListener.doDirectDetect(bmp);
                    // The next grab is scheduled only after detection returns, so grabs are
                    // FRAME_INTERVAL plus the detection time apart; for example, 200 ms plus 300
                    // ms of detection gives one grab every 500 ms.
                    mMainHandler.removeCallbacks(mFrameGrab);
                    mMainHandler.postDelayed(mFrameGrab, FRAME_INTERVAL);
                }
            });
        }
    };
}
