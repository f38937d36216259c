/*
 * Tests the barcode and face jobs of the camera screen. Each test sets the picture the camera sees
 * and starts a first-page menu row through CameraJobTest.start. It then runs the device clock and
 * checks three things: what the speech engine said, what the result text shows, and which screen
 * the camera started. Barcode pictures are drawn with ZXing writers into the middle of a blank
 * white bitmap. Face pictures are cut from the OpenCV sample photo, sometimes laid side by side.
 * As used here, row 2 reads codes and row 5 finds faces.
 */
package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Collections;

import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_MainActivity;

public class BarcodeFaceTest extends CameraJobTest {

    /** The code drawn black on white in the middle of the picture. */
    private static Bitmap picture(BitMatrix code) {
        // The code must fit inside the 640x480 blank, or setPixel throws. For a 200x200 QR matrix,
        // left is (640-200)/2 = 220 and top is (480-200)/2 = 140.
        Bitmap picture = blank(Color.WHITE);
        int left = (picture.getWidth() - code.getWidth()) / 2;
        int top = (picture.getHeight() - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only set modules are painted black; unset ones stay white from the blank.
                if (code.get(x, y)) {
                    picture.setPixel(left + x, top + y, Color.BLACK);
                }
            }
        }
        return picture;
    }

    private static Bitmap qr(String text) throws Exception {
        // The UTF-8 character-set hint makes the Japanese text go into the code as UTF-8 bytes.
        return picture(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
    }

    @Test
    public void qrTextIsSpokenShownAndInOneShotModeOpensInTheTextScreen() throws Exception {
        // One-shot mode is on when the screen first opens, as the next test asserts, so a read
        // text also opens the help screen.
        start(false, 2, qr("こんにちは"));
        TestDevice.run(1000);
        // The spoken text carries a trailing newline. The shown text adds the "(TEXT)" label line
        // in front.
        assertEquals(Collections.singletonList("こんにちは\n"), spoken());
        assertEquals("(TEXT)\nこんにちは\n", shown());
        Intent screen = shadowOf(camera).getNextStartedActivity();
        assertEquals(DTalkerHelp_MainActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("(TEXT)\nこんにちは\n", screen.getStringExtra("_dtalker_help_content_"));
        // The default passed is true, so this only passes when the extra is present and set to
        // false.
        assertFalse(screen.getBooleanExtra("_dtalker_help_is_web_", true));
    }

    @Test
    public void oneShotItemTurnsTheModeOffAcrossTheRestart() throws Exception {
        start(false, 2, blank(Color.WHITE));
        // The item starts out checked; tapping it finishes this camera screen and starts a fresh
        // one with an intent.
        assertTrue(shadowOf(camera).getOptionsMenu().findItem(R.id.menu_barcode_oneshot).isChecked());
        tapMenu(R.id.menu_barcode_oneshot);
        Intent restart = shadowOf(camera).getNextStartedActivity();
        assertTrue(camera.isFinishing());
        // The old activity is torn down before the restart intent is used, so only what the intent
        // or saved settings carry reaches the new screen.
        controller.pause().stop().destroy();

        // The picture is set before the new screen starts so its first frames already see the QR
        // code.
        show(qr("こんにちは"));
        startCamera(restart);
        TestDevice.run(1000);
        assertFalse(shadowOf(camera).getOptionsMenu().findItem(R.id.menu_barcode_oneshot).isChecked());
        assertTrue(spoken().size() > 1); // read again and again
        // With one-shot off, no text screen is opened.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void qrUrlOpensTheAddressInsteadOfSpeaking() throws Exception {
        start(false, 2, qr("https://example.com/"));
        TestDevice.run(1000);
        // A URL is not read aloud; it is only shown and opened.
        assertEquals(Collections.emptyList(), spoken());
        assertEquals("(URL)\nhttps://example.com/\n", shown());
        Intent screen = shadowOf(camera).getNextStartedActivity();
        assertEquals("https://example.com/", screen.getStringExtra("_dtalker_help_content_"));
        // The default passed is false, so true proves the screen was asked to open a web address.
        assertTrue(screen.getBooleanExtra("_dtalker_help_is_web_", false));
    }

    @Test
    public void oneDimensionalCodeIsReadDigitByDigit() throws Exception {
        // A 300x100 matrix centred in the blank, at left 170 and top 190.
        start(false, 2, picture(new EAN13Writer().encode("4901234567894", BarcodeFormat.EAN_13, 300, 100)));
        TestDevice.run(1000);
        // the product lookup on the web finds nothing here
        assertEquals(Collections.singletonList("＜棒読＞4901234567894＜桁読＞\n"), spoken());
        assertEquals("PRODUCT\n4901234567894\n", shown());
    }

    @Test
    public void oneFaceIsPlacedAndSizedAndTwoAreCounted() throws Exception {
        // The face fills the whole 110x110 picture, so it is reported in the centre.
        start(false, 5, face());
        assertEquals("センターに画面の3分の１の大きさの顔", lastSpoken());
        assertEquals("センターに画面の3分の１の大きさの顔", shown());

        // In this 330x110 grey picture the 110-pixel face sits in the left third of the width. The
        // size phrase stays the same and only the position word changes.
        Bitmap left = Bitmap.createBitmap(330, 110, Bitmap.Config.ARGB_8888);
        left.eraseColor(Color.GRAY);
        new Canvas(left).drawBitmap(face(), 0, 0, null);
        show(left);
        TestDevice.run(1000);
        assertEquals("左側に画面の3分の１の大きさの顔", lastSpoken());

        // Two faces side by side in 220x110 are only counted, with no place or size.
        Bitmap two = Bitmap.createBitmap(220, 110, Bitmap.Config.ARGB_8888);
        new Canvas(two).drawBitmap(face(), 0, 0, null);
        new Canvas(two).drawBitmap(face(), 110, 0, null);
        show(two);
        TestDevice.run(1000);
        assertEquals("2人の顔", lastSpoken());
    }

    @Test
    public void noFaceSaysNothingAndClearsTheText() throws Exception {
        start(false, 5, face());
        show(blank(Color.GRAY));
        TestDevice.run(1000);
        // The count is taken after a first second, so speech left over from the earlier face is
        // already included.
        int said = spoken().size();
        TestDevice.run(2500); // more than ten empty frames
        assertEquals(said, spoken().size());
        assertEquals("", shown());
    }
}
