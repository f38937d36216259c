/*
 * Stand-in for what the camera sees, written for this project. Under Robolectric a TextureView
 * gets no surface and shows nothing, so no camera preview could start. This shadow gives a
 * TextureView its SurfaceTexture once the view is attached and laid out (as the hardware renderer
 * does on a device), and makes getBitmap() return the picture file that a run names with the
 * system property dtca.camera.picture (PNG or JPEG), a new mutable bitmap on each call as a
 * TextureView gives, or null when none is named. The camera
 * fragment's own code then hands that picture to the detector as preview frames and as stills.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package camerastandin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class ShadowCameraTextureView extends ShadowTextureView {
    public static final String PICTURE_PROPERTY = "dtca.camera.picture";

    @RealObject
    private TextureView realTextureView;
    private SurfaceTexture surfaceTexture;

    @Implementation
    protected void setSurfaceTextureListener(final TextureView.SurfaceTextureListener listener) {
        realTextureView.post(new Runnable() {
            @Override
            public void run() {
                surfaceTexture = new SurfaceTexture(0);
                listener.onSurfaceTextureAvailable(surfaceTexture,
                        realTextureView.getWidth(), realTextureView.getHeight());
            }
        });
    }

    @Implementation
    protected boolean isAvailable() {
        return surfaceTexture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Implementation
    protected Bitmap getBitmap() {
        String picture = System.getProperty(PICTURE_PROPERTY);
        if (surfaceTexture == null || picture == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(picture, options);
    }
}
