/*
 * Checks resources and one detector without starting an activity. Each camera menu XML must
 * inflate to exactly the expected item ids, in order, with only the two toggle items checkable and
 * no empty title. ColorDetect must name solid pictures by each of its four colour tables and, in
 * detail mode, name both halves of a two-coloured picture. Menus are inflated into a throwaway
 * PopupMenu's menu, and pictures come from picture, which paints a left half and a right half.
 */
package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.co.dorvavio.dtalkercameratalk.detectthread.ColorDetect;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void eachCameraMenuHoldsTheItemsThatItsMethodHandles() {
        Context app = RuntimeEnvironment.getApplication();
        int help = R.id.menu_method_help, back = R.id.menu_return, change = R.id.menu_camera_change;
        // Each row starts with the menu resource, followed by the ids it must contain in order;
        // the light menu alone has no camera-change item.
        int[][] menus = {
                {R.menu.activity_dtca2_camera_barcode, R.id.menu_barcode_oneshot, change, help, back},
                {R.menu.activity_dtca2_camera_color, R.id.menu_color_detect_area, R.id.menu_color_detect_numbers,
                        R.id.menu_color_detect_detail, change, help, back},
                {R.menu.activity_dtca2_camera_face, change, help, back},
                {R.menu.activity_dtca2_camera_google, change, help, back},
                {R.menu.activity_dtca2_camera_light, help, back},
                {R.menu.activity_dtca2_camera_photo, R.id.menu_camera_photo_voice_shutter,
                        R.id.menu_camera_photo_shutter_regist, change, help, back},
                {R.menu.activity_dtca2_camera_tf, change, help, back},
        };
        // onOptionsItemSelected turns these two on and off by their checked state
        List<Integer> checkable = Arrays.asList(R.id.menu_barcode_oneshot, R.id.menu_color_detect_detail);

        for (int[] expected : menus) {
            String name = app.getResources().getResourceEntryName(expected[0]);
            // A PopupMenu supplies a real Menu to inflate into, without needing an activity or
            // toolbar.
            Menu menu = new PopupMenu(app, new View(app)).getMenu();
            new MenuInflater(app).inflate(expected[0], menu);
            int[] ids = new int[menu.size()];
            for (int i = 0; i < menu.size(); i++) {
                ids[i] = menu.getItem(i).getItemId();
                // The message names the resource and item index, so a failure points at the exact
                // entry.
                assertEquals(name + " " + i, checkable.contains(ids[i]), menu.getItem(i).isCheckable());
                assertFalse(name + " " + i, menu.getItem(i).getTitle().toString().isEmpty());
            }
            // Dropping the resource id leaves the expected ids. The array comparison checks count
            // and order, so an added, missing or moved item fails.
            assertArrayEquals(name, Arrays.copyOfRange(expected, 1, expected.length), ids);
        }
    }

    private static Bitmap picture(int left, int right) {
        // The picture is 120×90. The rectangle paints x 0 to 59 in the left colour, and the rest
        // stays the right colour; equal colours give a solid picture.
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(picture).drawRect(0, 0, 60, 90, paint);
        return picture;
    }

    @Test
    public void colourDetectNamesASolidPictureFromEachTableAndBothHalvesInDetailMode() {
        ColorDetect detect = new ColorDetect(RuntimeEnvironment.getApplication());
        int[] solid = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};
        String[][] names = {
                {"　赤　", "　緑　", "　青　", "　白　", "　黒　", "赤と青"},
                {"　赤　", "　緑　", "　青　", "　白　", "　黒　", "赤と青"},
                {"スカーレット", "　緑　", "　青　", "　白　", "　黒　", "スカーレットと青"},
                {"チャイニーズレッド", "グリーン", "　青　", "　白　", "ランプブラック", "チャイニーズレッドと青"},
        };

        for (int table = 0; table < names.length; table++) {
            // Tables 0 and 1 give the same names. Table 2 renames red (スカーレット), and table 3 also
            // renames red, green and black, as the rows above show.
            detect.setColorDetectColorOrder(table);
            detect.setDetailMode(false);
            String[] named = new String[names[table].length];
            for (int i = 0; i < solid.length; i++) {
                // In non-detail mode the int[4] passed in is a throwaway; only the returned name
                // is checked.
                named[i] = detect.colorDetect(picture(solid[i], solid[i]), new int[4]);
            }
            detect.setDetailMode(true);
            int[] shown = new int[4];
            // In detail mode the red/blue picture is named as both halves joined with と, and shown
            // receives red, blue, red, blue: the pair of colours twice.
            named[solid.length] = detect.colorDetect(picture(Color.RED, Color.BLUE), shown);
            assertArrayEquals("table " + table, names[table], named);
            assertArrayEquals(new int[] {Color.RED, Color.BLUE, Color.RED, Color.BLUE}, shown);
        }
    }
}
