/*
 * Shows the camera app's main menu as a two-page list and starts whichever detector is picked from
 * it. Each page pairs a title table with a method table of {method number, flag} rows. The
 * MSG_MAIN_MENU_MAKE handler case rebuilds the list from the page mMenuSwitch selects and stores
 * that page in mMenuMethods, which row clicks and CustomAdapter.isEnabled then index by position.
 * startIntentNormal turns a method number into an action: a Nifty_Mobile_Backend check for flagged
 * rows, the help screen, an image picker, or DTCA2_CameraActivity with a menu resource, help page,
 * preview-size index and title. The preview size is loaded from SharedPreferences in onCreate and
 * saved in onPause, and each resume re-checks permissions and rebuilds the list.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dorvavio.dtalkercameratalk.googlecloudvisionapi.Nifty_Mobile_Backend;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Lib;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_DTalker_Tts;

/**
 * カメラ機能の選択画面
 * メイン処理
 */
public class DTCA2_MainMenuActivity extends ListActivity
{
    private static final String					TAG = "DTCA2_MainMenu";
    private static final boolean				DBG = false;
	private static final boolean 				DEBUG = false;

	private Context								mContext;
	private String								mTitle;
	
	/**
	 * MSG_* values are Handler message codes and REQ_* / REQUEST_* values are activity request
	 * codes, so MSG_DT_GOOGLE_PLAY and REQ_CODE_GOOGLE_PLAY sharing 999 do not collide.
	 */
	private static final int MSG_MAIN_MENU_MAKE	= 998;
	private static final int MSG_DT_GOOGLE_PLAY	= 999;
	private static final int REQ_CODE_GOOGLE_PLAY	= 999;
	private static final int REQUEST_GALLERY	= 99;

	// Object for displaying Google Mobile Advertising from AdMob
	private AdView								mAdView;
	private static final boolean				ADMOB_ENABLED = true;

	// Pairs of {processing method, 1: uses Google Cloud Vision API}
	private int[]								mMenuMethods;
	
	/**
	 * Page 0, read two ints per row: the even index is the method number handed to
	 * startIntentNormal, and the odd index is 1 when the row needs the backend check. Row k lines
	 * up with titles 2k and 2k+1, so both arrays must keep the same order and row count (8 here).
	 */
	private int								    main_menu1_method[] =
	{		10, 1,			// 文字認識
				1, 0,		// 物体検出
				2, 0,		// ＱＲ・バーコード
				4, 0,		// 色の認識
				5, 0,		// 明るさの検出
				3, 0,		// 顔の検出
				6, 0,		// 写真を撮る
				90, 0 };	// ヘルプ

    /**
     * Alternating title and subtitle for page 0; entry 2k is the row's main text and 2k+1 its
     * second line.
     */
    private String								main_menu1_titles[] =
    {		"文字認識",
				"文字を認識します",
				"物体検出",
				"物体の検出を行います",
				"ＱＲコード・バーコード",
				"QRコード・バーコードを検出します",
				"色の認識",
				"色を認識します",
				"明るさの検出",
				"周囲の明るさを検出します",
				"顔の検出",
				"顔を検出します",
				"写真を撮る",
				"写真を撮影します",
				"ヘルプ", 	""};

	/**
	 * Page 1, five rows; methods 10 to 13 share one help page and camera menu, and 8 shares them
	 * with method 1.
	 */
	private int								    main_menu2_method[] =
			{	12, 1,				// ロゴ
					13, 1,			// ラベル
					11, 1,			// ランドマーク
					8, 0,			// 物体検出
					90, 0 };		// ヘルプ

	private String								main_menu2_titles[] =
	{		"ロゴ",
				"企業ロゴの認識 (Google)",
				"ラベル",
				"乗り物や動物など、画像に写っているさまざまなカテゴリの物体を検出 (Google)",
				"ランドマーク",
				"地理的ランドマークを検出 (Google)",
				"物体検出",
				"物体の検出(TF)を行います",
				"ヘルプ",
				""};
	/**
	 * 0 shows page 0 and 1 shows page 1; the options menu toggles it and MSG_MAIN_MENU_MAKE reads
	 * it.
	 */
	private int									mMenuSwitch = 0;					// Menu page switching

	/**
	 * Set in onCreate from whether the TTS helper found an engine, and read by
	 * onPrepareOptionsMenu to show or hide the install item.
	 */
	private boolean								mDTalkerBuy = false;								// Whether to show the Document Talker purchase menu
	/**
	 * Index into R.array.preview_size_select, loaded by getParameter, saved by putParameter and
	 * passed to the camera as DTCA2_Activity_PreviewSizeRate.
	 */
	private int									mPreviewSize = 0;									// Saving the preview size parameter
	private static final String					PREF_KEY_PREVIEW_SIZE = "DTCA_preciew_size";

	private Nifty_Mobile_Backend				mNiftyMobileBackend = null;
	public	static final String					DTCA_RECOG_NO = "dtalkercameraapp_recog_no";

	/**
	 * Set to false only when the backend reports itself unavailable; while false, isEnabled
	 * disables every row whose flag is 1.
	 */
	private boolean								mGoogleCloudVisionApiEnabled = true;					// Whether Google Cloud Vision API is available
	/**
	 * -1 means nothing to auto-start; otherwise a method number from the launching intent, started
	 * once after the first menu build.
	 */
	private int									mRecogNo = 0;

	/**
	 * Sets the title, loads the saved preview size, reads an optional auto-start method, sets up
	 * the banner ad and probes for the TTS engine; the list itself is built later by the message
	 * posted in onResume.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtca2_main_menu);

        mContext = this;

		// Change the display of the application name title
		mTitle = getResources().getString(R.string.app_name);  // アプリケーション名

		// getVersionName returns "" on failure, so the title then ends in " Ver." with no number.
		String version = " Ver." +	getVersionName(DTCA2_MainMenuActivity.this );
		setTitle(mTitle + version );

		getParameter();

		mRecogNo = -1;
		// The method number is read only when the boolean extra is also true; otherwise mRecogNo
		// stays -1.
		if(getIntent().getBooleanExtra("DTCA2_Activity_dtca", false) ) {
			mRecogNo = getIntent().getIntExtra(DTCA_RECOG_NO, -1);
		}

		mMenuSwitch = 0;

		if( ADMOB_ENABLED ) {
			// Initialize Google Mobile Ads SDK.
			MobileAds.initialize(this, getResources().getString(R.string.my_ad_unit_id));

			// Create an AdView and put it into your activity's UI.
			mAdView = new AdView( this );
	        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mAdView.setAdSize(AdSize.BANNER);
			LinearLayout layout = findViewById( R.id.AdMobLayout );
			layout.addView( mAdView );

			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd( adRequest );

						// The listener only logs ad events; it does not change the layout or the
						// menu.
						mAdView.setAdListener( new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.e( TAG, "onAdLoaded" );
				}
				@Override
				public void onAdFailedToLoad( int errorCode ) {
					Log.e( TAG, "onAdFailedToLoad:" + errorCode );
				}
				@Override
				public void onAdOpened() {
					Log.e( TAG, "onAdOpened" );
				}
				@Override
				public void onAdLeftApplication() {
					Log.e( TAG, "onAdLeftApplication" );
				}
				@Override
				public void onAdClosed() {
					Log.e( TAG, "onAdClosed" );
				}
			});
		}
		// TTS: Checking whether Document Talker exists
		final DTalkerHelp_DTalker_Tts tts = new DTalkerHelp_DTalker_Tts( mContext ); // TTSの呼び出し
		// Once the engine finishes initialising, five tagged phrases are spoken in turn, each
		// spin-wait on isBusy keeping the next from starting until the previous one ends, and then
		// the engine is released.
		tts.setOnDT_DTalker_Tts_Listener( new DTalkerHelp_DTalker_Tts.DTalkerHelp_DTalker_Tts_Listener()
		{
			public void onInitDone( int status )
			{
				// Confirm presence of Document Talker
				if( tts.getTextToSeech() != null) {
					tts.speak("＜登録：画面いっぱい：ガメン イッパ＾イ＞", null);
					while( tts.isBusy() ) ;

					tts.speak("＜登録：バーコード：バーコ＾ード＞", null);
					while( tts.isBusy() ) ;

					tts.speak("＜登録：ＱＲコード：キューアールコ＾ード＞", null);
					while( tts.isBusy() ) ;

					tts.speak("＜登録：商品内容：ショーヒンナ＾イヨー＞", null);
					while( tts.isBusy() ) ;

					tts.speak("＜登録：音声シャッター：オンセーシャ＾ッター＞", null);
					while( tts.isBusy() )
						;

					tts.release();
				}
			}

			public void onTtsDone( String utteranceId ) {
			}
		});
		// This check runs right after construction and does not wait for onInitDone; a null engine
		// makes the install item visible.
		if(tts.getTextToSeech() == null ) {
			mDTalkerBuy = true;				// true: 購入ボタンを表示　(No Document Talker installed..)
		} else {
			mDTalkerBuy = false;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {		// 復帰時の処理
		super.onResume();
		// Permissions are asked for one at a time, so each resume may ask for the next missing
		// one.
		checkPermission();
		if( ADMOB_ENABLED && mAdView != null ) {
			mAdView.resume();
		}

			// Posting the rebuild on every resume refreshes the page after returning from another
			// screen; on the first resume this same message also auto-starts mRecogNo.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_MAIN_MENU_MAKE), 100);
	}
	@Override
	public void onPause() {
		// Saving here keeps a preview size chosen in the dialog even if the activity is later
		// destroyed.
		putParameter();

		if( ADMOB_ENABLED && mAdView != null ) {
			mAdView.pause();
		}
		super.onPause();
	}
	@Override
	public void onDestroy() {
		if( ADMOB_ENABLED && mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	// 「V」OptionsMenu(Menu) Display of function menu buttons Item defined in menu.xml
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.activity_dtca2_main_menu_, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Called before the options menu is shown, so the install item follows the current
	 * mDTalkerBuy.
	 */
	@Override
	// menu.xmlアイテム消去
	// When 「V」OptionsMenu() is called
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.menu_main_menu_buy_dtalker);

		if( mDTalkerBuy ) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		return	super.onPrepareOptionsMenu(menu);
	}

	@Override
	// 「V」Processing when the OptionsMenu button is pressed
	// OptionsMenu(Menu) ボタン押下時の処理
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_main_menu_buy_dtalker:
				callGooglePlayDTalker();			// Document Talkerの購入ダイアログ表示
				break;
			case R.id.menu_main_menu_preview_size:
				previewSizeSelect();			// プレビューサイズを選択するダイアログ表示
				break;
			case R.id.menu_main_menu_return:
				finish();
				break;
			case R.id.menu_main_menu_help:
				// With a non-negative mode the position argument is ignored; usesBackend(90) finds
				// flag 0, so this goes straight to the help case.
				startIntentNormal(   90, -1, "Help");
				break;

			case R.id.menu_main_menu_switch:
				// Cycles 0 → 1 → 0, then rebuilds the list for the new page.
				mMenuSwitch++;
				if( mMenuSwitch > 1 )
					mMenuSwitch = 0;
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_MAIN_MENU_MAKE), 10);
				break;
		}
		return true;
	}
	// プレビューサイズを選択するダイアログ表示
	private void previewSizeSelect() {

		// Picking an entry stores its index at once and closes the dialog; OK and cancel add
		// nothing, and the value is written to preferences in onPause.
		AlertDialog.Builder ad = new AlertDialog.Builder( mContext );

		ad.setTitle( getString( R.string.menu_main_menu_preview_size ));
		ad.setSingleChoiceItems( R.array.preview_size_select, mPreviewSize,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					mPreviewSize = which;
					di.dismiss();
				}
			});
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 選択済みのプレビューサイズを保持
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		ad.show();
	}

    /**
     * Binds each row itself, white title and yellow subtitle, and lets row enablement depend on
     * the current page's flags.
     */
    public class CustomAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> mData;

        public CustomAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mData = data;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Only inflates when no recycled view is offered; a recycled view is simply
            // overwritten.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setTextColor(Color.WHITE);
            // The "item" and "subItem" keys must match the ones filled in by MSG_MAIN_MENU_MAKE.
            textView.setText(mData.get(position).get("item"));
            textView = convertView.findViewById(android.R.id.text2);
            textView.setTextColor(Color.YELLOW);
            textView.setText(mData.get(position).get("subItem"));
            return convertView;
        }
        @Override
        public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row instead of treating
			// all rows as clickable.
			return ( false );
        }
        @Override
        public boolean isEnabled(int position) {
            // Example: page 0, position 0 reads mMenuMethods[1] = 1, so that row is disabled once
            // mGoogleCloudVisionApiEnabled is false; position 1 reads mMenuMethods[3] = 0 and
            // stays enabled.
            int mode = mMenuMethods[position * 2 + 1];
            return ( mGoogleCloudVisionApiEnabled || mode != 1);
        }
    };

	// ListActivity methods
	//		Processing when an item on the screen is selected
	@Override
	protected void onListItemClick(ListView listV, View v, int position, long id) {

		super.onListItemClick(listV, v, position, id);

		// The list items are the HashMaps built in MSG_MAIN_MENU_MAKE, so the row title is stored
		// under "item".
		HashMap<String, String> map = (HashMap<String, String>) listV.getItemAtPosition(position);
		String title =  map.get("item");

		// Passing -1 as mode makes startIntentNormal take the method and flag from this row's
		// position in mMenuMethods.
		startIntentNormal(   -1, position, title);
	}

	// Getting the version of the application
	private String getVersionName(Context context )
	{
		// Stays "" if the package lookup throws or versionName is missing.
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES );
			if (packageInfo != null) {
				version = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	/**
	 * Built during field initialisation, so callbacks run on the looper of the thread that created
	 * the activity; every menu rebuild and store launch goes through it.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_MAIN_MENU_MAKE:
				{
					// One map per row, holding "item" for the title and "subItem" for the
					// subtitle.
					ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
					String[] menus = null;
					if( mMenuSwitch == 0 ) {
						menus = main_menu1_titles;
						mMenuMethods = main_menu1_method;
					}
					if( mMenuSwitch == 1 ) {
						menus = main_menu2_titles;
						mMenuMethods = main_menu2_method;
					}
					// Titles are read two at a time, so page 1's ten strings give five rows,
					// matching the five method pairs.
					for(int i = 0; i < menus.length; i+=2) {

						HashMap<String, String> g = new HashMap<String, String>();
						g.put("item", menus[i]);		// メインメニュー
						g.put("subItem", menus[i+1]);	// サブメニュー
						groupList.add(g);
					}

					CustomAdapter adapter = new CustomAdapter(mContext,
							groupList,
							android.R.layout.simple_list_item_2,
							new String[]{"item", "subItem"},
							new int[]{android.R.id.text1, android.R.id.text2}
					);
					// Replacing the adapter also makes isEnabled reread the page just stored in
					// mMenuMethods.
					setListAdapter(adapter);
					// mRecogNo is cleared once the detector is started, so a later rebuild, such as the
					// one posted from onResume on return, shows the menu.
					if( mRecogNo < 0 )
						return true;

					startIntentNormal( mRecogNo, 0, "Detector");
					mRecogNo = -1;
				}
				break;

				case MSG_DT_GOOGLE_PLAY:		// 選択されたDocument TalkerをGoogle Playで表示
				{
					// msg.obj is the boxed index chosen in callGooglePlayDTalker's dialog; cases 0
					// to 3 follow that dialog's item order, and each opens a Google Play search
					// through a market: URI.
					switch ((int) msg.obj) {
						case 0:
							Uri uri = Uri.parse("market://search?q=pname:jp.co.dorvavio.dtalkerttskeiko");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivityForResult(intent, REQ_CODE_GOOGLE_PLAY);
							break;

						case 1:
							uri = Uri.parse("market://search?q=pname:jp.co.dorvavio.dtalkerttstakashi");
							intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivityForResult(intent, REQ_CODE_GOOGLE_PLAY);
							break;

						case 2:
							uri = Uri.parse("market://search?q=pname:jp.co.dorvavio");
							intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivityForResult(intent, REQ_CODE_GOOGLE_PLAY);
							break;
						case 3:
							uri = Uri.parse("market://search?q=pname:jp.co.dorvavio.DTalkerTtsDemo");
							intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivityForResult(intent, REQ_CODE_GOOGLE_PLAY);

							break;
					}
				}
				break;
			}
			return true;
		}
	});

	/**
	 * For a row click, method is the even entry of the row's pair; for example, page 1 position 2
	 * gives mMenuMethods[4] = 11.
	 */
	private void startIntentNormal(int mode, int position, final String title ) {

		// Switching classes and starting activities according to processing (menu) selected
		final int method = mode >= 0 ? mode : mMenuMethods[position * 2];
		// A given mode takes the flag of its own row in the page tables.
		boolean bArDisplay = (mode >= 0) ? usesBackend(mode) : (mMenuMethods[position * 2 + 1]) == 1;

		// Example: mode 13 from the intent is not in page 0's table but matches page 1's row {13,
		// 1}, so the backend check runs; a row click instead uses the odd entry of that row's own
		// pair.
		if( bArDisplay ) {
			// The check is asynchronous: onEnable either opens the camera with the same extras as
			// the default case, or marks the API unavailable and shows a notice.
			Nifty_Mobile_Backend backend = new Nifty_Mobile_Backend( this );
			backend.setOnEnableListener(new Nifty_Mobile_Backend.OnNiftyEnableListener() {
				@Override
				public void onEnable(boolean f) {
					if( f ) {	// Google Cloud Vision API が利用可能
						String help = getHelpFile(method);
						Intent intent = new Intent(getApplicationContext(), DTCA2_CameraActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.putExtra("DTCA2_Activity_method", method);
						intent.putExtra("DTCA2_Activity_menu_id", getMenuIds(method));
						intent.putExtra("DTCA2_Activity_PreviewSizeRate", mPreviewSize);		// プレビューサイズの比率
						intent.putExtra("DTCA2_Activity_Help", help);
						intent.putExtra("DTCA2_Activity_Title", title);

						startActivity(intent);
					} else {
						// After this the OK button rebuilds the list, so the flagged rows are
						// shown disabled through isEnabled.
						mGoogleCloudVisionApiEnabled = false;
						AlertDialog.Builder ad = new AlertDialog.Builder( mContext );
						ad.setTitle(title);
						ad.setMessage( getString( R.string.app_google_disable ));
						ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_MAIN_MENU_MAKE), 100);
							}
						});
						ad.show();
					}
				}
			});
			// The result arrives through onEnable; returning here keeps the switch below from also
			// starting the camera.
			backend.checkCounter();
			return;
		}

		// getHelpFile gives null for 90 and for any method it does not list.
		String help = getHelpFile(method);

		switch (method)
		{
			// Opens the bundled HTML help through DTalkerHelp_Lib rather than a camera screen.
			case 90:				// 「V」ヘルプ表示
			{
				DTalkerHelp_Lib dTalkerHelp_Lib = new DTalkerHelp_Lib.Builder()
						.activity( this )
						.title(mTitle)
						.content( "file:///android_asset/DTalkerCameraTalk.html" )
						.isFile( true )
						.isWeb( true )
						.build();
				dTalkerHelp_Lib.startHelp_Activity();
			}
			break;

			// No row in either table holds 7, so this case is reached only through a given mode
			// such as mRecogNo; the chosen image is handled in onActivityResult.
			case 7:				// 表示する画像ファイルを選択
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				startActivityForResult(intent, REQUEST_GALLERY);
			}
			break;

			// カメラによる認識
			default:
			{
				// Every other method opens the camera screen with its method number, menu
				// resource, preview-size index, help URL and title.
				Intent intent = new Intent(getApplicationContext(), DTCA2_CameraActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("DTCA2_Activity_method", method);
				intent.putExtra("DTCA2_Activity_menu_id", getMenuIds(method));
				intent.putExtra("DTCA2_Activity_PreviewSizeRate", mPreviewSize);		// プレビューサイズの比率
				intent.putExtra("DTCA2_Activity_Help", help);
				intent.putExtra("DTCA2_Activity_Title", title);

				startActivity(intent);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the image-picker result is handled; results for REQ_CODE_GOOGLE_PLAY are ignored.
		if( requestCode == REQUEST_GALLERY) {
			if( resultCode != RESULT_OK)
				return;

			Uri uri = null;
			if( data != null ){
				uri = data.getData();
			}
			// A cancelled pick, or one that returns no URI, ends here without opening the viewer.
			if( uri == null)
				return;

			Intent intent = new Intent(getApplicationContext(), DTCA2_PhotoViewActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			// Method 7 selects the photo-view help page and the photo menu resource for the
			// viewer.
			int method = 7;
			intent.putExtra("DTCA2_PhotoView_uri", uri.toString() );
			intent.putExtra("DTCA2_PhotoView_menu_id", getMenuIds(method));
			intent.putExtra("DTCA2_PhotoView_Help", getHelpFile(method));
			intent.putExtra("DTCA2_PhotoView_Title", "写真を見る");

			startActivity(intent);
		}
	}

	/**
	 * Checks storage, then camera, then audio, and requests only the first one missing, with
	 * request code 0; either branch of each rationale test sends the same request.
	 */
	private void checkPermission() {
		if (ContextCompat.checkSelfPermission( mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
			if (ContextCompat.checkSelfPermission( mContext, Manifest.permission.CAMERA )== PackageManager.PERMISSION_GRANTED) {
				if (ContextCompat.checkSelfPermission( mContext, Manifest.permission.RECORD_AUDIO )== PackageManager.PERMISSION_GRANTED) {
				}
				else
				{
					if (ActivityCompat.shouldShowRequestPermissionRationale( (Activity) mContext, Manifest.permission.RECORD_AUDIO )) {

						ActivityCompat.requestPermissions( (Activity)mContext, new String[]{ Manifest.permission.RECORD_AUDIO }, 0 );
					}
					else {
						ActivityCompat.requestPermissions( (Activity)mContext, new String[]{ Manifest.permission.RECORD_AUDIO }, 0 );
					}
				}
			}
			else {
				if (ActivityCompat.shouldShowRequestPermissionRationale( (Activity)mContext, Manifest.permission.CAMERA )) {
					ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.CAMERA}, 0 );
				} else {
					ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.CAMERA}, 0 );
				}
			}
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale( (Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 );
			} else {
				// アプリで初めてパーミッションを要求するときなどはここが実行されるらしい
				ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 );
			}
		}
	}
	/**
	 * Offers four install targets; the index chosen in the dialog becomes msg.obj for
	 * MSG_DT_GOOGLE_PLAY.
	 */
	private void callGooglePlayDTalker() {
		final String[]                  items = {"ドキュメントトーカ けいこ", "ドキュメントトーカ たかし", "ドキュメントトーカ for Android(太郎・花子)", "ドキュメントトーカ デモ版(太郎・花子)"};
		// A one-element array works as a mutable holder because the anonymous listeners can only
		// capture effectively final locals; 0 matches the preselected item.
		final int[]                     which = {0};

		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle(
				"ドキュメントトーカがインストールされておりません。\n" +
						"ドキュメントトーカをインストールすることをお薦め致します。");
		ad.setSingleChoiceItems(items, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						which[0] = whichButton;
					}
				});
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {    // OKボタン押下時の処理
				// Only msg.obj is read by the handler; arg1 and arg2 are not used there.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_DT_GOOGLE_PLAY, 1, 0,
						(Object) Integer.valueOf(which[0])));
			}
		});
		ad.setNegativeButton("Cansel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { // Cancel ボタン押下時の処理
			}
		});
		ad.show(); // AlertDialogを表示
	}

	//      設定情報読み込み/保存
	private void getParameter() {
		// putParameter uses the same preferences file name, so the two must stay in step.
		SharedPreferences pref = getSharedPreferences( "DTCA_Camera2_Activity_param", MODE_PRIVATE );

		if( pref != null ) {
			// Falls back to index 0 when nothing has been saved yet.
			mPreviewSize = pref.getInt(PREF_KEY_PREVIEW_SIZE, 0);
		}
	}
	private void putParameter() {

		SharedPreferences pref = getSharedPreferences( "DTCA_Camera2_Activity_param", MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(PREF_KEY_PREVIEW_SIZE, mPreviewSize);
		// commit writes synchronously before onPause continues.
		editor.commit();
	}
	// 処理方法の行のフラグ(1: Google Cloud Vision API を使う)
	private boolean usesBackend(int method) {
		// Searches page 0 and then page 1 and returns the flag of the first row whose method
		// matches; 90 appears on both pages with flag 0, and a method in neither table, such as 7,
		// gives false.
		for (int[] methods : new int[][] { main_menu1_method, main_menu2_method }) {
			for (int i = 0; i < methods.length; i += 2) {
				if (methods[i] == method) return (methods[i + 1] == 1);
			}
		}
		return false;
	}

	/* ヘルプファイルの選択
	*/
	private String getHelpFile(int method) {
		// Maps a method number to a bundled HTML help URL; 90 and any unlisted method give null.
		String help = null;
		switch( method ) {
			case 3:						// 「V」顔検出
				help = "file:///android_asset/HelpMsg_Face.html";
				break;
			case 6:					// 「V」デジタルカメラモード
				help = "file:///android_asset/HelpMsg_Photo.html";
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				help = "file:///android_asset/HelpMsg_Google_Ocr.html";
				break;
			case 1:							// 物体検出
			case 8:
				help = "file:///android_asset/HelpMsg_TF.html";
				break;
			case 2:					// ＱＲコード・バーコード
				help = "file:///android_asset/HelpMsg_QR.html";
				break;
			case 4:						// 色の認識
				help = "file:///android_asset/HelpMsg_Color.html";
				break;
			case 5:
				help = "file:///android_asset/HelpMsg_Light.html";
				break;
			case 7:						// 写真を見る
				help = "file:///android_asset/HelpMsg_Photo_view.html";
				break;
		}
		return help;
	}

	/* メンューIDの選択
	*/
	private int getMenuIds( int method )
	{
		// Maps a method number to the options-menu resource for the next screen; 6 and 7 share the
		// photo menu, and unlisted methods such as 90 give 0.
		int ids = 0;
		switch( method ) {
			case 3:						// 「V」顔検出
				ids = R.menu.activity_dtca2_camera_face;
				break;
			case 6:					// 「V」デジタルカメラモード
				ids = R.menu.activity_dtca2_camera_photo;
				break;
			case 1:							// 物体検出
			case 8:
				ids = R.menu.activity_dtca2_camera_tf;
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				ids = R.menu.activity_dtca2_camera_google;
				break;
			case 2:					// ＱＲコード・バーコード
				ids = R.menu.activity_dtca2_camera_barcode;
				break;
			case 4:						// 色の認識
				ids = R.menu.activity_dtca2_camera_color;
				break;
			case 5:
				ids = R.menu.activity_dtca2_camera_light;
				break;
			case 7:						// 写真を見る
				ids = R.menu.activity_dtca2_camera_photo;
				break;
		}
		return ids;
	}
};
