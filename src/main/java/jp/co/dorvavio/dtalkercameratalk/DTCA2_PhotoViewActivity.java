/*
 * Shows one image from a content URI passed in the intent, taking its title, optional menu
 * resource and help path from extras too; the menu can close the screen or open help through
 * DTalkerHelp_Lib.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;

import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Lib;

/**
 * 選択された写真を表示する画面
 */
public class DTCA2_PhotoViewActivity extends AppCompatActivity {
    private static final String TAG = "DTCA2_PhotoView";

    /**
     * A value of 0, the default when the extra is absent, means no menu is inflated.
     */
    private int mMenuId;
    private String mTitle;
    private String mHelpPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtca2_photo_view);

        mMenuId = getIntent().getIntExtra("DTCA2_PhotoView_menu_id", 0);
        mTitle = getIntent().getStringExtra("DTCA2_PhotoView_Title");
        mHelpPath = getIntent().getStringExtra("DTCA2_PhotoView_Help");
        setTitle(mTitle);

        PhotoImageView imageView = findViewById(R.id.photoImageView);
        // The uri extra is required; the image is decoded at full size on the main thread during
        // onCreate, and an open failure is only logged.
        Uri uri = Uri.parse(getIntent().getStringExtra("DTCA2_PhotoView_uri"));
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            imageView.setBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            Log.e(TAG, "photo: " + e.toString());
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (mMenuId != 0) {
            getMenuInflater().inflate(mMenuId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // These cases apply only when the inflated menu holds these ids; any other item goes
            // to the superclass.
            case R.id.menu_return:
                finish();
                return true;

            case R.id.menu_method_help:
                // Help opens with this screen's title and the help path, with both isFile and
                // isWeb set.
                new DTalkerHelp_Lib.Builder()
                        .activity(this)
                        .title(mTitle)
                        .content(mHelpPath)
                        .isFile(true)
                        .isWeb(true)
                        .build()
                        .startHelp_Activity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
