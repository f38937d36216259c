package jp.co.dorvavio.dtalkercameratalk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import visionstandin.CloudVisionStandIn;

/**
 * The start: DTCA2_MainMenuActivity launched under Robolectric on a device that has a default TTS engine, cameras, a
 * speech recognition service and a light sensor, with the Cloud Vision stand-in on loopback. It prints what the screen shows and writes a screenshot
 * (target/screenshots/main_menu.png). Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestDevice.installTts(false);
        TestDevice.installCamerasAndSensors();
        int port = CloudVisionStandIn.start(0);
        System.setProperty("dtca.cloudvision.url", "http://127.0.0.1:" + port + "/v1/images:annotate");
        DTCA2_MainMenuActivity activity = Robolectric.buildActivity(DTCA2_MainMenuActivity.class).setup().get();
        TestDevice.run(300);

        System.out.println("== " + activity.getTitle() + " ==");
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println(row.get("item") + " / " + row.get("subItem"));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screenshots/main_menu.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
