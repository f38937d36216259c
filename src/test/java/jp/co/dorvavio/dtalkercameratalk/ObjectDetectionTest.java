/*
 * Checks that the object-detection camera jobs speak and display nothing on a sample photo, while
 * the photo job still names a face. Each test hands a picture to a camera job through helpers
 * inherited from CameraJobTest, runs simulated time with TestDevice.run, and compares the spoken
 * list and the shown result text.
 */
package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.co.dorvavio.dtalkercameratalk.tensorflowlite.TensorFlowLite_DetectThread;

/** No detection model is bundled: the object detectors find nothing, and the photo job still names faces. */
public class ObjectDetectionTest extends CameraJobTest {
    @Test
    public void tflJobSaysNothing() throws Exception {
        start(false, 1, BitmapFactory.decodeFile(MESSI));
        TestDevice.run(1000);
        assertEquals(Collections.emptyList(), spoken());
        assertEquals("", shown());
    }

    @Test
    public void tfJobSaysNothing() throws Exception {
        start(true, 3, BitmapFactory.decodeFile(MESSI));
        TestDevice.run(1000);
        assertEquals(Collections.emptyList(), spoken());
        assertEquals("", shown());
    }

    @Test
    public void testMethodRunsItsOwnDetectorAndSaysNothing() throws Exception {
        show(BitmapFactory.decodeFile(MESSI));
        menu(new Intent());
        // Method 9 is chosen directly through the intent extra. The stale result text set next
        // proves that frames without a result clear the text.
        startCamera(new Intent().putExtra("DTCA2_Activity_method", 9));
        ((TextView) camera.findViewById(R.id.resulttext)).setText("前の結果");
        TestDevice.run(3000); // more than ten frames without a result clear the text
        assertEquals(Collections.emptyList(), spoken());
        assertEquals("", shown());
    }

    @Test
    public void aSquarePictureHandedToTheDetectorIsNotRecycled() {
        // A 300×300 bitmap of all-zero pixels. The check is only that detectTFL leaves the
        // caller's bitmap usable afterwards.
        Bitmap square = Bitmap.createBitmap(new int[300 * 300], 300, 300, Bitmap.Config.ARGB_8888);
        new TensorFlowLite_DetectThread(RuntimeEnvironment.getApplication(), 1).detectTFL(square, 90);
        assertFalse(square.isRecycled());
    }

    @Test
    public void photoJobStillNamesTheFace() throws Exception {
        start(false, 6, face());
        // The same phrase must be both spoken and shown. It gives the face's position (centre) and
        // its size relative to the screen (one third).
        assertEquals("センターに画面の3分の１の大きさの顔", lastSpoken());
        assertEquals("センターに画面の3分の１の大きさの顔", shown());
    }
}
