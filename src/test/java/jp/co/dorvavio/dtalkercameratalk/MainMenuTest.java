/*
 * Robolectric tests of the main menu activity: its two list pages, the preview size that reaches
 * the camera screen, and how the menu behaves with and without the maker's TTS engine. Each test
 * first installs TTS engines through TestDevice and then builds the activity with start, which
 * sets it up and lets startup work finish. The rows helper turns the list adapter's maps into
 * "item/subItem" strings so a whole page compares as one list. Engine readiness is simulated only
 * where a test calls TestDevice.engineReady.
 */
package jp.co.dorvavio.dtalkercameratalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Takes the activity through setup (create, start, resume), then runs 300 ms of simulated
     * main-looper time so posted startup work completes before the instance is returned.
     */
    private static DTCA2_MainMenuActivity start(ActivityController<DTCA2_MainMenuActivity> controller) {
        controller.setup();
        TestDevice.run(300);
        return controller.get();
    }

    private static List<String> rows(DTCA2_MainMenuActivity activity) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a map keyed "item" and "subItem"; the expected "ヘルプ/" shows the
            // help row's subItem is an empty string, since a null would print as "null".
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            rows.add(row.get("item") + "/" + row.get("subItem"));
        }
        return rows;
    }

    @Test
    public void showsPageOneAndAfterTheSwitchPageTwo() {
        TestDevice.installTts(true);
        DTCA2_MainMenuActivity activity = start(Robolectric.buildActivity(DTCA2_MainMenuActivity.class));

        assertEquals(Arrays.asList("文字認識/文字を認識します", "物体検出/物体の検出を行います",
                "ＱＲコード・バーコード/QRコード・バーコードを検出します", "色の認識/色を認識します",
                "明るさの検出/周囲の明るさを検出します", "顔の検出/顔を検出します", "写真を撮る/写真を撮影します",
                "ヘルプ/"), rows(activity));

        // The switch item replaces the adapter with the second page; the 100 ms run lets that
        // change land before rows reads the adapter again.
        shadowOf(activity).clickMenuItem(R.id.menu_main_menu_switch);
        TestDevice.run(100);
        assertEquals(Arrays.asList("ロゴ/企業ロゴの認識 (Google)",
                "ラベル/乗り物や動物など、画像に写っているさまざまなカテゴリの物体を検出 (Google)",
                "ランドマーク/地理的ランドマークを検出 (Google)", "物体検出/物体の検出(TF)を行います", "ヘルプ/"),
                rows(activity));
    }

    @Test
    public void previewSizeIsKeptAcrossARestartAndSetsTheResultArea() {
        TestDevice.installTts(true);
        TestDevice.installCamerasAndSensors();
        ActivityController<DTCA2_MainMenuActivity> first = Robolectric.buildActivity(DTCA2_MainMenuActivity.class);
        // Opens the preview-size dialog on the first activity and picks the third entry (index 2).
        shadowOf(start(first)).clickMenuItem(R.id.menu_main_menu_preview_size);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Destroying the first activity means the second one can only know the choice if it was
        // stored, not held in memory.
        first.pause().stop().destroy();

        DTCA2_MainMenuActivity activity = start(Robolectric.buildActivity(DTCA2_MainMenuActivity.class));
        // Position 3 is the colour row of page one; clicking it starts the camera activity, whose
        // intent must carry the stored rate 2.
        activity.getListView().performItemClick(null, 3, 3);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, camera.getIntExtra("DTCA2_Activity_PreviewSizeRate", -1));

        // The camera screen built from that very intent turns rate 2 into a layout weight of 50 on
        // the result area.
        DTCA2_CameraActivity screen = Robolectric.buildActivity(DTCA2_CameraActivity.class, camera).setup().get();
        LinearLayout result = screen.findViewById(R.id.linearLayout);
        assertEquals(50f, ((LinearLayout.LayoutParams) result.getLayoutParams()).weight, 0f);
    }

    @Test
    public void withTheMakersEngineSpeaksTheRegistrationsAndHidesBuy() {
        TestDevice.installTts(true);
        DTCA2_MainMenuActivity activity = start(Robolectric.buildActivity(DTCA2_MainMenuActivity.class));

        // Only after onInit(SUCCESS) reaches the latest TextToSpeech are the five registration
        // phrases spoken; with the maker engine installed, the buy item is hidden.
        TextToSpeech tts = TestDevice.engineReady();
        assertEquals(Arrays.asList("＜登録：画面いっぱい：ガメン イッパ＾イ＞", "＜登録：バーコード：バーコ＾ード＞",
                "＜登録：ＱＲコード：キューアールコ＾ード＞", "＜登録：商品内容：ショーヒンナ＾イヨー＞",
                "＜登録：音声シャッター：オンセーシャ＾ッター＞"), shadowOf(tts).getSpokenTextList());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_main_menu_buy_dtalker).isVisible());
    }

    @Test
    public void withoutItBuyOpensTheMarketForTheChosenEngine() {
        // Only the default engine is installed, so the buy item must be visible.
        TestDevice.installTts(false);
        DTCA2_MainMenuActivity activity = start(Robolectric.buildActivity(DTCA2_MainMenuActivity.class));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_main_menu_buy_dtalker).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_main_menu_buy_dtalker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second engine in the list (index 1) and confirms. The market search URL
        // expected below names that engine's package.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pname:jp.co.dorvavio.dtalkerttstakashi", market.getDataString());
    }
}
