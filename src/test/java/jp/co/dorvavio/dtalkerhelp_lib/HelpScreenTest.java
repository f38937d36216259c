/*
 * Drives the help reader screen end to end and checks what its engine speaks, which page it loads,
 * what it saves and which settings it keeps. The screen is opened from the main menu's help row,
 * from a camera result, from a text file, from the clipboard and from plain content. open builds
 * the screen from an intent and at once calls engineReady so that speech can start. heard reads
 * the shadow engine's spoken list, press clicks a button and returns only the pieces that click
 * produced, and waitToHear polls while the screen speaks on its own timer. The HTML parser and the
 * sentence getter are also tested directly, without an activity.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dorvavio.dtalkercameratalk.DTCA2_CameraActivity;
import jp.co.dorvavio.dtalkercameratalk.DTCA2_MainMenuActivity;
import jp.co.dorvavio.dtalkercameratalk.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    /**
     * Used as the camera result and as plain content. Its two sentences make sentence, phrase and
     * character steps tell apart.
     */
    private static final String TEXT = "これは物体検出の説明です。カメラを向けると、見つけた物を読み上げます。";

    private DTalkerHelp_MainActivity help;
    private TextToSpeech tts;

    private ActivityController<DTalkerHelp_MainActivity> open(Intent intent) {
        ActivityController<DTalkerHelp_MainActivity> controller =
                Robolectric.buildActivity(DTalkerHelp_MainActivity.class, intent).setup();
        help = controller.get();
        // The screen cannot speak before onInit fires. The help and tts fields set here are what
        // heard and press read.
        tts = TestDevice.engineReady();
        return controller;
    }

    /** What the engine has said so far, blank pieces left out, each without its line break. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (String piece : shadowOf(tts).getSpokenTextList()) {
            // Trimming removes line breaks. Blank pieces, such as a blank line before a heading,
            // are skipped so that counts follow only audible text.
            if (!piece.trim().isEmpty()) heard.add(piece.trim());
        }
        return heard;
    }

    /** Presses a button times times and returns what that made the engine say, pieces joined by "|". */
    private String press(int id, int times) {
        // Counting first makes press return only what these clicks added: with 5 pieces heard and
        // 2 presses that speak, it returns the new items 5 and 6 joined by "|".
        int before = heard().size();
        for (int i = 0; i < times; i++) {
            help.findViewById(id).performClick();
            // 200 ms of simulated time after each click lets the utterance reach the engine before
            // the next click.
            TestDevice.run(200);
        }
        return String.join("|", heard().subList(before, heard().size()));
    }

    private String press(int id) {
        return press(id, 1);
    }

    /** The screen looks at the clipboard on a timer of its own, in real time. */
    private void waitToHear(int pieces) {
        // Gives up after 400 runs of 50 ms and stops early once the requested number of pieces has
        // been heard.
        for (int i = 0; i < 400 && heard().size() < pieces; i++) {
            TestDevice.run(50);
        }
    }

    /** ヘルプ on the main menu, then the page's HTML handed over as the injected script hands it (innerHTML). */
    private ActivityController<DTalkerHelp_MainActivity> openHelpPage() throws Exception {
        TestDevice.installTts(true);
        DTCA2_MainMenuActivity menu = Robolectric.buildActivity(DTCA2_MainMenuActivity.class).setup().get();
        TestDevice.run(300);
        // Position 7 is the help row, the last row of page one.
        menu.getListView().performItemClick(null, 7, 7);
        ActivityController<DTalkerHelp_MainActivity> controller =
                open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("file:///android_asset/DTalkerCameraTalk.html", shadowOf(help.mWebView).getLastLoadedUrl());

        String html;
        try (InputStream in = help.getAssets().open("DTalkerCameraTalk.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Passes viewSource the text between the end of the <html …> opening tag and </html>, as
        // innerHTML would give it; the screen answers by speaking "ready".
        help.viewSource(html.substring(html.indexOf('>', html.indexOf("<html")) + 1, html.lastIndexOf("</html>")));
        waitToHear(1);
        assertEquals(Arrays.asList("ready"), heard());
        return controller;
    }

    @Test
    public void helpPageFromTheMainMenuIsReadAloudSentenceBySentenceFromTheTop() throws Exception {
        openHelpPage();
        press(R.id.btnPlay_dt_help);
        TestDevice.run(1000);

        List<String> heard = heard();
        assertEquals(Arrays.asList("ヘルプ", "このアプリは、", "カメラに写ったものを認識して、", "結果を画面の下の欄に表示し、"),
                heard.subList(1, 5));
        assertTrue(heard.contains("リンク、文字認識"));
        assertEquals("読む単位が変わります。", heard.get(heard.size() - 1));
        // When reading ends, the play button is back to its start label.
        assertEquals("読上げ\n開始", ((TextView) help.findViewById(R.id.btnPlay_dt_help)).getText().toString());
    }

    @Test
    public void buttonsMoveThroughTheHelpPageAndTheLinkButtonFollowsALink() throws Exception {
        openHelpPage();
        press(R.id.btnNext_dt_help);    // the blank line before the heading
        // Two more steps speak the heading and then the first phrase.
        assertEquals("ヘルプ|このアプリは、", press(R.id.btnNext_dt_help, 2));
        assertEquals("ヘルプ", press(R.id.btnBack_dt_help));
        // btnDown from the heading lands on a sentence that next would reach only later, and btnUp
        // goes back to the heading; again repeats the current piece.
        assertEquals("最初の画面の一覧から機能を選ぶと、", press(R.id.btnDown_dt_help));
        assertEquals("ヘルプ", press(R.id.btnUp_dt_help));
        assertEquals("ヘルプ", press(R.id.btnAgain_dt_help));

        press(R.id.btnDown_dt_help);
        assertEquals("カメラの画面になります。|機能|リンク、文字認識", press(R.id.btnNext_dt_help, 3));
        // When the current piece is a link, the link button reads "リンク" and clicking it loads the
        // linked asset page.
        TextView link = help.findViewById(R.id.btnLink_dt_help);
        assertEquals("リンク", link.getText().toString());
        link.performClick();
        assertEquals("file:///android_asset/HelpMsg_Google_Ocr.html", shadowOf(help.mWebView).getLastLoadedUrl());
    }

    @Test
    public void aPageOpenedAfterReturningToTheScreenIsReadAndClosingLeavesNoReceivers() throws Exception {
        ActivityController<DTalkerHelp_MainActivity> controller = openHelpPage();
        // The page opened after a restart must still be read, so whatever the screen needs for
        // reading must be back in place after resume.
        controller.pause().stop().restart().resume();
        help.viewSource("次のページです。");
        // Two pieces: the earlier "ready" plus the new page.
        waitToHear(2);
        assertEquals("次のページです。", press(R.id.btnNext_dt_help));

        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        // A screen-off receiver is registered while the screen lives and must be gone after
        // destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenOff));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenOff));
    }

    @Test
    public void aPageWithABadCertificateIsNotOpened() throws Exception {
        openHelpPage();
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The SSL error is passed as null. Pressing the dialog's positive button must still answer
        // cancel, never proceed.
        shadowOf(help.mWebView).getWebViewClient().onReceivedSslError(help.mWebView, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);
        assertEquals(Arrays.asList("cancel"), answers);
    }

    @Test
    public void pageTextKeepsWhatFollowsCommentsAndEndLinksAndNamesInputsAsTyped() {
        DTalkerHelp_ParseHtml parser = new DTalkerHelp_ParseHtml(RuntimeEnvironment.getApplication());
        parser.setCrlfMode(1);
        // With crlf mode 1 each block ends in a line break. The comment is dropped but the text
        // after it is kept, the article's text stays, the checked checkbox and the radio are
        // named, and the anchor becomes a <LINK=href> marker before its text.
        assertEquals("前です。\n記事です。\nチェックドチェックボックス、\nラジオボタン、\n後です。\n<LINK=b.html>終わり\n",
                parser.htmlToText("前です。<!-- メモ --><article>記事です。</article>"
                        + "<input type=\"checkbox\" checked><input type=\"radio\">後です。<a href=\"b.html\">終わり</a>"));
    }

    @Test
    public void letterByLetterReadingStaysWithinTheText() {
        DTalkerHelp_SentenceGetter getter = new DTalkerHelp_SentenceGetter(RuntimeEnvironment.getApplication());
        // With empty text, page moves return null rather than failing.
        getter.setSpeakingText("", 0);
        getter.setSpeakingMode(2);
        assertNull(getter.pageDown());
        assertNull(getter.pageUp());

        getter.setSpeakingText("あい。", 0);
        getter.setSpeakingMode(2);
        // Steps one character at a time to the end. The last piece is "。" and going back gives
        // "い", so moves never leave the three characters.
        while (getter.getNextSpeaking() != null) {
        }
        assertEquals("。", getter.getNowSpeaking().getText());
        assertEquals("い", getter.getBackSpeaking().getText());
    }

    @Test
    public void cameraResultTextIsReadByPhraseAndByCharacterAndSaved() throws Exception {
        TestDevice.installTts(true);
        TestDevice.installCamerasAndSensors();
        DTCA2_MainMenuActivity menu = Robolectric.buildActivity(DTCA2_MainMenuActivity.class).setup().get();
        TestDevice.run(300);
        // Position 2 is the QR/barcode row, and the saved file's name below starts with that row's
        // title.
        menu.getListView().performItemClick(null, 2, 2);
        ActivityController<DTCA2_CameraActivity> camera =
                Robolectric.buildActivity(DTCA2_CameraActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        TestDevice.run(1000);
        TextView result = camera.get().findViewById(jp.co.dorvavio.dtalkercameratalk.R.id.resulttext);
        result.setText(TEXT);
        result.performClick();
        // Clicking the result text opens the help screen for a result with request code 999,
        // carrying the text.
        ShadowActivity.IntentForResult started = shadowOf(camera.get()).getNextStartedActivityForResult();
        assertEquals(999, started.requestCode);
        camera.pause().stop();
        open(started.intent);

        assertEquals("これは物体検出の説明です。", press(R.id.btnNext_dt_help));
        // Each press of the link button here changes the reading unit: first to phrases, then to
        // characters, as the next assertions show.
        press(R.id.btnLink_dt_help);
        assertEquals("これは|物体検出の|説明です。|カメラを", press(R.id.btnNext_dt_help, 4));
        press(R.id.btnLink_dt_help);
        assertEquals("カ|メ|ラ|を", press(R.id.btnNext_dt_help, 4));

        shadowOf(help).clickMenuItem(R.id.menu_dthelp_file_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);
        // Saving writes exactly one file under DTalkerMemo/txt on external storage, holding TEXT
        // in UTF-8.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DTalkerMemo/txt").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("ＱＲコード・バーコード-0"));
        assertEquals(TEXT, new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void textFileInShiftJisOrUtf8IsReadWithoutAozoraRubyAndNotes() throws Exception {
        TestDevice.installTts(true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "neko.txt");
        for (String charset : new String[] {"SJIS", "UTF-8"}) {
            // The same line is written in each charset, and both must be read alike. The 《》
            // readings, the ［＃…］ note and the ｜ marker must all be dropped from the speech.
            Files.write(file.toPath(), "吾輩《わがはい》は猫である。［＃ここから２字下げ］名前は｜まだ無い《ない》。\n".getBytes(charset));
            open(new DTalkerHelp_Lib.Builder().title("neko.txt").content(file.getPath()).isFile(true).build()
                    .getIntent(RuntimeEnvironment.getApplication()));

            assertEquals(charset, "吾輩は猫である。|名前はまだ無い。", press(R.id.btnPlay_dt_help));
        }
    }

    @Test
    public void clipboardTextIsReadWhenItChanges() throws Exception {
        TestDevice.installTts(true);
        ActivityController<DTalkerHelp_MainActivity> controller =
                open(new DTalkerHelp_Lib.Builder().isClip(true).build().getIntent(RuntimeEnvironment.getApplication()));
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);

        // A URI clip carries no text, so the play button stays disabled.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1")));
        // The screen's clipboard check runs on a real-time timer, so simulated time alone would
        // not reach it.
        Thread.sleep(400); // the screen's own timer looks at the clipboard
        TestDevice.run(100);
        assertFalse(help.findViewById(R.id.btnPlay_dt_help).isEnabled());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "一つ目です。"));
        waitToHear(1);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "二つ目です。"));
        waitToHear(2);
        assertEquals(Arrays.asList("一つ目です。", "二つ目です。"), heard());
        controller.pause().stop().destroy();
    }

    @Test
    public void speechRateStopsAtTheTableEndsAndTheChosenEngineIsKept() {
        TestDevice.installTts(true);
        ActivityController<DTalkerHelp_MainActivity> controller =
                open(new DTalkerHelp_Lib.Builder().content(TEXT).build().getIntent(RuntimeEnvironment.getApplication()));
        Menu menu = ((Toolbar) help.findViewById(R.id.dtalker_main_toolbar)).getMenu();

        // Twelve presses run past the end of the rate table, so the up item ends disabled. Twelve
        // presses down leave the rate at index 0, as the stored value later shows.
        for (int i = 0; i < 12; i++) shadowOf(help).clickMenuItem(R.id.menu_dthelp_speak_rate_up);
        help.invalidateOptionsMenu();
        TestDevice.run(100);
        assertFalse(menu.findItem(R.id.menu_dthelp_speak_rate_up).isEnabled());
        assertTrue(menu.findItem(R.id.menu_dthelp_speak_rate_down).isEnabled());
        for (int i = 0; i < 12; i++) shadowOf(help).clickMenuItem(R.id.menu_dthelp_speak_rate_down);
        help.invalidateOptionsMenu();
        TestDevice.run(100);
        assertTrue(menu.findItem(R.id.menu_dthelp_speak_rate_up).isEnabled());
        assertFalse(menu.findItem(R.id.menu_dthelp_speak_rate_down).isEnabled());
        // The save item is not shown for this screen opened with plain content.
        assertFalse(menu.findItem(R.id.menu_dthelp_file_save).isVisible());

        // only the maker's engine: the device's default engine is not allowed unless isDefTtsAvail
        shadowOf(help).clickMenuItem(R.id.menu_dthelp_select_tts);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);
        // Confirming the only engine and then destroying the screen must leave the rate and the
        // chosen engine in the "_DTalkerHelp_" preferences read below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.run(100);
        controller.pause().stop().destroy();

        SharedPreferences kept = help.getSharedPreferences("_DTalkerHelp_", Context.MODE_PRIVATE);
        assertEquals(0, kept.getInt("pref_tts_speech_rate", -1));
        assertEquals(TestDevice.MAKER_TTS, kept.getString("pref_tts_engine_name", ""));
    }
}
