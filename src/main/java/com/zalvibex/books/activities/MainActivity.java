/*
 * Main library screen: a sliding left menu picks which content fragment fills the main area, and
 * each fragment is kept in a cache keyed by its menu item's string id. On create and on each
 * resume, the server named in server.txt and the first sync account are compared with the stored
 * base API and user name. On a mismatch a fresh launch intent is started and this process is
 * killed. Start-up also requests the user profile and blocks on a version check, which can lead to
 * a signature-checked APK download and install. Course enrollment and logout run their blocking
 * network or account work on worker threads and return results to the UI through a Handler or
 * runOnUiThread.
 */
package com.zalvibex.books.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalvibex.books.R;
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.fragments.BaseFragment;
import com.zalvibex.books.fragments.BookCaseFragment;
import com.zalvibex.books.fragments.FragmentFactory;
import com.zalvibex.books.fragments.KnowledgeTreeFragment;
import com.zalvibex.books.fragments.LeftMenuFragment;
import com.zalvibex.books.fragments.RecentlyReadFragment;
import com.zalvibex.books.fragments.TitleFragment;
import com.zalvibex.books.model.UserProfileJson;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.NoDataCallBack;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registered as the left menu's listener in initLeftMenu, so menu taps arrive in
 * onLeftMenuClicked. noDataCallback receives a menu item id and picks the empty-state dialog from
 * it.
 */
public class MainActivity extends BaseActivity implements LeftMenuFragment.LeftMenuClickListener, NoDataCallBack {

	private static final String TAG = "MainACtivity.java";


	/**
	 * Keyed by the menu item's string resource id. switchToContent looks up the entry for
	 * currentLeftItemId to find the outgoing fragment, so an entry must be stored before the
	 * switch, as onLeftMenuClicked does.
	 */
	private SparseArray<BaseFragment> fragmentCache = new SparseArray<BaseFragment>();

	protected FrameLayout leftMenuLayout;
	protected SlidingPaneLayout paneLayout;

	/**
	 * Set first thing in onDestroy; the profile callback checks it so a reply that arrives after
	 * destruction leaves the application state alone.
	 */
	private boolean isDestory;

	/**
	 * Starts at 0, which matches no cached key, so the first switch has no outgoing fragment to
	 * hide.
	 */
	private int currentLeftItemId;

	private LeftMenuFragment leftMenu;

	/**
	 * Stays true only while an update is pending: cleared when the versions match or the check
	 * gives nothing, and when the user picks "later" in the update dialog.
	 */
	private boolean initLogin = true;


	/**
	 * Static and set in onCreate from the display metrics, so other classes can read it once an
	 * instance has been created.
	 */
	public static float density ;

	/**
	 * Filled by CheckVersion from the server's "result" object: [0] version, [1] update address,
	 * [2] message, [3] forced-close flag. A slot stays null when the request fails before reaching
	 * it.
	 */
	private String[] version_get = new String[4];
	private EditText inputID ;
	/**
	 * "0" means the input is a course ID and "1" a pass ID. It is sent with the enrollment request
	 * and chooses which failure message is shown.
	 */
	private String ID_Type = "0";
    /**
     * Created at the end of onCreate, on the main thread, so runnables the enrollment worker posts
     * through it run on the UI thread.
     */
    Handler mHandler;
	private AccountManager mAccountManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_library);
		super.onCreate(savedInstanceState);
		mAccountManager = AccountManager.get(this);

		// Only the first account of the sync type is used. Its name becomes the user name the
		// later checks compare against.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
		if (accounts.length > 0) {
			PrimerApi.setUserName(accounts[0].name);
		}

		setTopMenuLeftIcon(R.drawable.selector_top_menu_left_btn);

		density = this.getResources().getDisplayMetrics().density;
		paneLayout = (SlidingPaneLayout) this.findViewById(R.id.slidingpanellayout);

		registerPanelListener();

		initLeftMenu();

		BookManage.instanceBookManage(this).continueUnfinishedTask();


		// The server and account checks run only once a base API is known. A mismatch starts a
		// fresh launch intent and then kills this process.
		if (PrimerApi.getbaseApi() != null) {
			// Restart the app when the server configured in server.txt differs from the current one
			try {
				// The first line must look like key=value, and its value is compared with the base
				// API. An empty file gives a null line (NullPointerException), and a line without
				// '=' gives an ArrayIndexOutOfBoundsException. Both are caught, so the check is
				// skipped.
				File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
				if (file.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()
							+ "/server.txt"));
					String line = br.readLine();
					br.close();
					String[] parts = line.split("=");
					Log.v("@@@@@@real", PrimerApi.getbaseApi());
					// Relaunches only when the file's server differs and the current base API is
					// non-empty; for example, a current base API of "" never triggers a restart
					// here.
					if (!PrimerApi.getbaseApi().equals(parts[1]) && !"".equals(PrimerApi.getbaseApi())) {
						Log.v("&&&&&&&real", "&&&&&&&");
						openApp(this, "com.zalvibex.books");
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("*******real", "*******");
					} else
						Log.v("$$$$$real", "$$$$$");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			// Restart the app when the sync account was removed or changed
			if (!PrimerApi.getUserName().equals("") && accounts.length == 0) {
				openApp(this, "com.zalvibex.books");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			// Every pass compares with accounts[0], not ac, and ignores case, so a stored "Reader"
			// matches an account named "reader". An empty stored name never forces a relaunch.
			for (Account ac : accounts) {
				Log.i("--Get Account Example--", ac.name);
				Log.i("--Get Account Example--", ac.type);
				if (PrimerApi.getUserName().equals("")) {
					Log.v("startttt1", "startttt1");
				} else if (!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())) {
					Log.v("startttt2", PrimerApi.getUserName());
					openApp(this, "com.zalvibex.books");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The profile request finishes asynchronously; this catch only sees exceptions thrown
		// while the request is being started, and those restart the app.
		try {
			getCurrentUserProfile();
		} catch (Exception e) {
			openApp(this, "com.zalvibex.books");
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		ConnectivityManager mConnectivityManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// With no connected network, the version check and update dialog are skipped and a notice
		// is shown instead.
		if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
			BooksUtil.showNetworkInActiveDialog(this);
		} else {
			// CheckVersion returns only after its thread ends, so version_get is settled here. For
			// example, an installed "1.2" against a server "1.3" opens the dialog. A failed
			// request leaves version_get[0] null, and initLogin is then cleared.
			CheckVersion(PrimerApi.getbaseApi() + "/api/app_version?app=textbook");
			String CurrntVersion = getCurrntAppVersion();
			if (initLogin && version_get[0] != null && !CurrntVersion.equals(version_get[0])) {
				showUpdateDialog();
			} else {
				initLogin = false;
			}
		}
		// The menu starts open with the course list selected.
		paneLayout.openPane();
		onLeftMenuClicked(R.string.BOOK_COURSE);

		mHandler = new Handler();
	}

	/**
	 * Reads this package's versionName from the PackageManager. It returns "" if the lookup throws
	 * NameNotFoundException, and that value then differs from any server version.
	 */
	private String getCurrntAppVersion() {
		String versionname = "";
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			versionname = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionname;
	}

	/**
	 * Sends an OAuth GET for the profile. A reply whose state is "OK" stores its result in the
	 * application object, where getUserInfoString reads it. Any other state is passed to onFailure
	 * with code 1, which only logs it.
	 */
	private void getCurrentUserProfile(){
		OAuthHelper.get(PrimerApi.getApiUrl("/api/my/profile"), new OAuthCallback() {
			@Override
			public void onSuccess(String response) {
				if (!isDestory) {
					final UserProfileJson up = JSON.parseObject(response, UserProfileJson.class);
					if("OK".equals(up.getState())){
						Log.d("NewBook","get user profile ok");
						getMyApplication().setCurrentUserProfile(up.getResult());
					}else {
						onFailure(1,response);
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String retString) {
				Log.e("NewBook","get user profile failed:" + retString);
			}
		});
	}


	/**
	 * Must run before the first onLeftMenuClicked, which calls leftMenu.setSelectedItemBg. The
	 * fragment replaces whatever is in the left_menu container.
	 */
	private void initLeftMenu() {
		leftMenuLayout = (FrameLayout) this.findViewById(R.id.left_menu);
		leftMenu = new LeftMenuFragment();
		leftMenu.setOnLeftMenuClickListener(this);
		this.getFragmentManager().beginTransaction().replace(R.id.left_menu, leftMenu).commit();
	}

	/**
	 * While sliding, the panel's current left edge in pixels is passed to the visible fragment. On
	 * close, focus is cleared from the menu's text field.
	 */
	private void registerPanelListener() {
		paneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				slideMoreButtonLocation(panel.getLeft());
			}

			@Override
			public void onPanelOpened(View panel) {
			}

			@Override
			public void onPanelClosed(View panel) {
				leftMenu.clearEditTextFocus();
			}
		});
	}

	/**
	 * Routes the top bar buttons: the left icon toggles the menu, refresh reloads the visible
	 * fragment, and the enroll button opens the enrollment dialog.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_menu_left_icon:
			openOrCloseLeftMenu();
			break;
		case R.id.top_menu_right_refresh:
			refreshViewData();
			break;
		case R.id.top_menu_right_enroll_course:
			confirmEnroll();
			break;
		}
	}
	/**
	 * Acts only on the fragment cached for the current item; nothing happens before any item has
	 * been shown.
	 */
	private void refreshViewData() {
		BaseFragment baseFragment = fragmentCache.get(currentLeftItemId);
		if (baseFragment != null) {
			baseFragment.refreshDataView();
		}
	}

	/**
	 * Only the course, store and recently-read fragments follow the panel edge. The casts rely on
	 * the cache holding a TitleFragment for the first two ids and a RecentlyReadFragment for the
	 * third.
	 */
	private void slideMoreButtonLocation(int panelLeftCoord) {
		switch (currentLeftItemId) {
		case R.string.BOOK_COURSE:
		case R.string.BOOKSTORE:
			TitleFragment tf = (TitleFragment) fragmentCache.get(currentLeftItemId);
			if (tf != null) {
				tf.moveViewlsitener(panelLeftCoord);
			}
			break;
		case R.string.BOOK_RECENTLY:
			RecentlyReadFragment fragment = (RecentlyReadFragment) fragmentCache.get(currentLeftItemId);
			if (fragment != null) {
				fragment.moveViewlsitener(panelLeftCoord);
			}
			break;
		}
	}

	@Override
	public void onLeftMenuClicked(int leftItemId) {
		if (leftItemId == R.string.LOGOUT) {
			showLogoutDialog();
		} else {

			leftMenu.setSelectedItemBg(leftItemId);
			BaseFragment fragment = fragmentCache.get(leftItemId);
			switch (leftItemId) {
			// BOOKSTORE clears ones and then falls through, so it shares the TitleFragment setup
			// with BOOK_COURSE, including the fixed width of 210.
			case R.string.BOOKSTORE:
				ones = false;
			case R.string.BOOK_COURSE:
				TitleFragment tf = (TitleFragment) FragmentFactory.getFragment(leftItemId, this);
				tf.setLeftMenuWidth(210);
				fragment = tf;
				break;
			case R.string.BOOK_RECENTLY:
				RecentlyReadFragment rr = (RecentlyReadFragment) FragmentFactory.getFragment(R.string.BOOK_RECENTLY,
						this);
				rr.setLeftMenuWidth(leftMenuLayout.getWidth());
				fragment = rr;
				ones = false;
				break;
			case R.string.KNOWLEDGE_TREE:
				fragment = KnowledgeTreeFragment.instance(this);
				ones = false;
				break;
			default:
				fragment = FragmentFactory.getFragment(leftItemId, this);
				ones = false;
			}

			fragmentCache.put(leftItemId, fragment);

			switchToContent(fragment, leftItemId);
		}
	}

	/**
	 * The outgoing fragment is hidden and released only when the incoming one was added earlier. A
	 * first-time fragment is added and committed directly; an earlier one gets setData and is
	 * shown. Tapping the current item again hides, releases, reloads and shows the same fragment
	 * in one transaction.
	 */
	private void switchToContent(BaseFragment gf, int clickedLeftItemId) {
	    FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

		BaseFragment frag = fragmentCache.get(currentLeftItemId);

		if(frag != null && gf.isAdded()){
			transaction.hide(frag);
			frag.releaseResource();
		}

		if (!gf.isAdded()) {
			transaction.add(R.id.menu_main, gf, currentLeftItemId+"").commit();
		} else {
			gf.setData();
			transaction.show(gf).commit();
		}
		// Updated only after the transaction, so the lookup at the top still finds the outgoing
		// fragment.
		currentLeftItemId = clickedLeftItemId;

		// The enroll button is visible only on the course list.
		if (currentLeftItemId == R.string.BOOK_COURSE) {
			topMenuRightEnrollCourse.setVisibility(View.VISIBLE);
		}else {
			topMenuRightEnrollCourse.setVisibility(View.INVISIBLE);
		}
	}

	public void openOrCloseLeftMenu() {
		if (paneLayout.isOpen()) {
			paneLayout.closePane();
		} else {
			paneLayout.openPane();
		}
	}

	@Override
	protected void onDestroy() {
		isDestory = true;

		leftMenuLayout = null;
		paneLayout = null;
		leftMenu = null;
		super.onDestroy();
		System.gc();
	}

	/**
	 * Set false by every menu switch except the course list. noDataCallback for the course list
	 * turns it from false to true and shows no dialog.
	 */
	boolean ones = false;
	@Override
	public void noDataCallback(int position) {
		switch (position) {
		case R.string.BOOK_RECENTLY:
			BooksUtil.showNoDataDialog(this, R.string.book_dialog_recently_title, R.string.book_dialog_suggest,
					R.string.book_dialog_button);
			break;
		case R.string.BOOKCASE:
			BooksUtil.showNoDataDialog(this, R.string.book_dialog_title, R.string.book_dialog_suggest,
					R.string.book_dialog_button);
			break;
		case R.string.BOOK_FAVORITE:
			BooksUtil.showNoDataDialog(this, R.string.book_dialog_favorite_title, R.string.book_dialog_favorite_suggest,
					R.string.book_dialog_button);
			break;
		case R.string.BOOKSTORE:
			BooksUtil.showNoDataDialog(this, R.string.book_dialog_store_title, R.string.book_dialog_friendly_suggest,
					R.string.book_dialog_ensure_button);
			break;
		case R.string.BOOK_COURSE:
			if(!ones){ ones = true;
			} else
			break;
		}
	}

	@Override
	protected void refreshSubClassView(String id, int percent, String status) {
		if("loaded".equals(status) || "unload".equals(status)){
			BaseFragment fragment = fragmentCache.get(R.string.BOOKCASE);
			if(fragment != null){
				((BookCaseFragment) fragment).bookDownloadedOrDeleted(id, status);
			}
		}
	}


	public boolean isOpenPanel() {
		return paneLayout.isOpen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("packageName", this.getPackageName());
		if (PrimerApi.getbaseApi() != null) {
			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
				if (file.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()
							+ "/server.txt"));
					String line = br.readLine();
					br.close();
					String[] parts = line.split("=");
					Log.v("@@@@@@real", PrimerApi.getbaseApi());
					if (!PrimerApi.getbaseApi().equals(parts[1])) {
						Log.v("&&&&&&&real", "&&&&&&&");
						openApp(this, "com.zalvibex.books");
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("*******real", "*******");
					} else
						Log.v("$$$$$real", "$$$$$");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
			if (!PrimerApi.getUserName().equals("") && accounts.length == 0) {
				openApp(this, "com.zalvibex.books");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			for (Account ac : accounts) {
				Log.i("--Get Account Example--", ac.name);
				Log.i("--Get Account Example--", ac.type);
				if (PrimerApi.getUserName().equals("")) {
					Log.v("startttt1", "startttt1");
				} else if (!PrimerApi.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())) {
					Log.v("startttt2", PrimerApi.getUserName());
					openApp(this, "com.zalvibex.books");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	}

	/**
	 * Returns false without doing anything when the package has no launch intent. setFlags
	 * replaces any flags the intent carried with SINGLE_TOP. The callers kill the process whatever
	 * this returns.
	 */
	public static boolean openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(packageName);
		if (i == null) {
			return false;
		}
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
		return true;
	}

	/**
	 * The request runs on a worker thread, but join() blocks the caller until it ends, which the
	 * connection and read timeouts bound. version_get is therefore filled, or left unchanged on any
	 * error or timeout, before onCreate reads it.
	 */
	private void CheckVersion(final String url) {
		Thread t = new Thread() {
			public void run() {
				try {
					@SuppressWarnings("resource")
					HttpClient client = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpGet get = new HttpGet(url);
					get.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					Log.v("ssdfdsfdsf", "" + PrimerApi.getApiUrl("/api/app_version?app=textbook"));
					HttpResponse response = client.execute(get);
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {
						@SuppressWarnings("deprecation")
						JSONObject newjson = (JSONObject) new JSONTokener(EntityUtils.toString(resEntity))
								.nextValue();
						// Each slot is read from "result" in order, so a reply missing "msg" fills
						// [0] and [1], then throws, and leaves [2] and [3] null. A JSON null
						// becomes the string "null".
						version_get[0] = String.valueOf(newjson.getJSONObject("result").get("version"));
						version_get[1] = String.valueOf(newjson.getJSONObject("result").get("update_address"));
						version_get[2] = String.valueOf(newjson.getJSONObject("result").get("msg"));
						version_get[3] = String.valueOf(newjson.getJSONObject("result").get("is_forced_close"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap. "Now" starts the download from
	 * version_get[1] and disables itself against repeat downloads. "Later" dismisses the dialog
	 * and clears initLogin.
	 */
	private void showUpdateDialog() {
		View alert_view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = ad.create();
		alertDialog.setView(alert_view, 0, 0, 0, 0);
		alertDialog.setCancelable(false);
		final TextView update_address = (TextView) alert_view.findViewById(R.id.update_address);
		final Button now_update_button = (Button) alert_view.findViewById(R.id.now_update_button);
		final Button latter_update_button = (Button) alert_view.findViewById(R.id.latter_update_button);
		alertDialog.show();
		now_update_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				update_address.setText("正在下載中...請稍候");
				DownloadNewVersion(version_get[1]);
				now_update_button.setClickable(false);
			}
		});
		latter_update_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
				initLogin = false;
			}
		});
		// A flag of "1" makes the update mandatory: the "later" button stops responding, and the
		// dialog was already made non-cancelable. A reply without the flag leaves it optional.
		if ("1".equals(version_get[3])) {
			update_address.setText("必要更新");
			latter_update_button.setClickable(false);
		}
	}
	/**
	 * Builds the input dialog and the result dialog up front; each confirm tap starts its own
	 * worker thread. The worker posts the form field "req" holding a JSON object and reads the
	 * reply as one string.
	 */
	public void confirmEnroll(){
		View alert_view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course, null);
		RadioGroup radioCodeType = (RadioGroup)alert_view.findViewById(R.id.radioCodeType);
		RadioButton radioCourseID = (RadioButton)alert_view.findViewById(R.id.radioCourseID);
		radioCourseID.setChecked(true);
		// Resets the type every time the dialog is built, because a previous dialog may have left
		// it at "1".
		ID_Type = "0"; // the dialog opens on "course ID"; the listener below is not yet set
		RadioButton radioPassID = (RadioButton)alert_view.findViewById(R.id.radioPassID);
		inputID = (EditText)alert_view.findViewById(R.id.edittext_course_id);
		radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radioCourseID:{
						inputID.setHint(R.string.edittext_course_id_hint);
						ID_Type = "0";
						break;}
					case R.id.radioPassID:{
						inputID.setHint(R.string.edittext_pass_id_hint);
						ID_Type = "1";
						break;}
					}
			}
		});
		Button confirm_enroll = (Button) alert_view.findViewById(R.id.button_confirm);

		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialog));
		final AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.dimAmount = 0.7f;
		alertDialog.getWindow().setAttributes(params);
		alertDialog.setView(alert_view, 0, 0, 0, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialog));
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course_result, null);
		final TextView textview = (TextView)view.findViewById(R.id.textview_add_course_result);
		final AlertDialog alertDialogbuilder = builder.create();
		alertDialogbuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams paramsbuilder = alertDialogbuilder.getWindow().getAttributes();
		paramsbuilder.width = WindowManager.LayoutParams.WRAP_CONTENT;
		paramsbuilder.height = WindowManager.LayoutParams.WRAP_CONTENT;
		paramsbuilder.dimAmount = 0.7f;
		alertDialogbuilder.getWindow().setAttributes(paramsbuilder);
		alertDialogbuilder.setView(view, 0, 0, 0, 0);

		confirm_enroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays enabled, so each tap sends another request.
				Thread t = new Thread(){
					public void run() {

						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
						JSONObject json = new JSONObject();
						try {
							String url = PrimerApi.getApiUrl("/api/my/validate_join_course/Check_Course_Id_and_Join");
							Log.v(TAG, url);
							HttpPost post = new HttpPost(url);
							json.put("ID_Type", ID_Type);
							// Empty when the profile has not loaded yet.
							json.put("user ID", getUserInfoString());
							// Read from the EditText on the worker thread when the request is
							// built, so the text at tap time is sent.
							json.put("Course ID", inputID.getText().toString());
							Log.i("jason Object", json.toString());
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
							Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
							post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse response = client.execute(post);

							if (response != null){
								InputStream in = response.getEntity().getContent();
								String serverRespose = convertStreamToString(in);
								Log.i("Read from server :", serverRespose);
								// The checks run in this order and the first match wins. A reply
								// containing both "success" and "wait" counts as success, and a
								// reply matching none of the phrases shows nothing.
								if(serverRespose.contains("success")){
									Log.i(TAG, "I can analysis false  condition");
									if(alertDialog.isShowing())
										alertDialog.dismiss();
									// The shared result dialog is shown on the main thread and
									// closes itself after 3000 ms. Its dismiss listener refreshes
									// the current fragment and cancels the pending auto-close, so
									// closing early leaves nothing queued.
									mHandler.post(new Runnable() {
										public void run() {
											textview.setText(getResources().getString(R.string.enroll_success));
											alertDialogbuilder.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(alertDialogbuilder.isShowing())
														alertDialogbuilder.dismiss();
												}
											};
											// Each show replaces the previous dismiss listener on
											// the shared dialog, so only the latest outcome's
											// handling runs; only success refreshes the data.
											alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													refreshViewData();
													handler.removeCallbacks(runnable);
												}
											});
											handler.postDelayed(runnable, 3000);
										}
									});
								} else if(serverRespose.contains("wait")){
									Log.i(TAG, "Wait for commit");
									if(alertDialog.isShowing())
										alertDialog.dismiss();
									mHandler.post(new Runnable() {
										public void run() {
											textview.setText(getResources().getString(R.string.wait));
											alertDialogbuilder.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(alertDialogbuilder.isShowing())
														alertDialogbuilder.dismiss();
												}
											};
											alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													handler.removeCallbacks(runnable);
												}
											});
											handler.postDelayed(runnable, 3000);
										}
									});
								} else if(serverRespose.contains("no match")) {
									Log.i(TAG, "no match");
									// Unlike success, the input dialog stays open so the ID can be
									// corrected. The message depends on ID_Type: "1" shows the
									// pass-ID text in place of the course-ID text.
									mHandler.post(new Runnable() {
										public void run() {
											textview.setText(getResources().getString(R.string.no_course_id_fail));
											if(ID_Type.equals("1"))
												textview.setText(getResources().getString(R.string.no_pass_id_fail));
											alertDialogbuilder.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(alertDialogbuilder.isShowing())
														alertDialogbuilder.dismiss();
												}
											};
											alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													handler.removeCallbacks(runnable);
												}
											});
											handler.postDelayed(runnable, 3000);
										}
									});
								} else if(serverRespose.contains("already enroll")){
									Log.i(TAG, "already enroll");
									if(alertDialog.isShowing())
										alertDialog.dismiss();
									mHandler.post(new Runnable() {
										public void run() {
											textview.setText(getResources().getString(R.string.already_enroll));
											alertDialogbuilder.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(alertDialogbuilder.isShowing())
														alertDialogbuilder.dismiss();
												}
											};
											alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													handler.removeCallbacks(runnable);
												}
											});
											handler.postDelayed(runnable, 3000);
										}
									});
								} else if(serverRespose.contains("unpublished")){
									Log.i(TAG, "unpublished");
									// Shows the same course-ID or pass-ID message as "no match"
									// and also leaves the input dialog open.
									mHandler.post(new Runnable() {
										public void run() {
											textview.setText(getResources().getString(R.string.no_course_id_fail));
											if(ID_Type.equals("1"))
												textview.setText(getResources().getString(R.string.no_pass_id_fail));
											alertDialogbuilder.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(alertDialogbuilder.isShowing())
														alertDialogbuilder.dismiss();
												}
											};
											alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													handler.removeCallbacks(runnable);
												}
											});
											handler.postDelayed(runnable, 3000);
										}
									});
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Error", "Cannot Estabilish Connection"+ ":" + e.getMessage());
							// Any exception, from the connection to JSON building, ends in a toast
							// posted to the UI thread.
							mHandler.post(new Runnable() {
								public void run() {
									BooksUtil.showToast(MainActivity.this);
								}
							});
						}
					}
				};
				t.start();
			}
		});
		alertDialog.show();
	}
	/**
	 * Joins the lines without separators, so "ok\nsuccess" becomes "oksuccess". The reader uses
	 * the platform default charset.
	 */
	private String convertStreamToString(InputStream is)
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}
	/**
	 * Formats the current profile as "user name / full name" and returns "" when no profile has
	 * been stored.
	 */
	public String getUserInfoString() {
		return getMyApplication().getCurrentUserProfile() != null ? getMyApplication().getCurrentUserProfile().getUserName()+" / " + getMyApplication().getCurrentUserProfile().getFullname() : "";
	}

	/**
	 * Confirm removes the sync account and closes the app. Cancel only dismisses the dialog.
	 */
	private void showLogoutDialog() {
		View alert_view = LayoutInflater.from(this).inflate(R.layout.logout_confirm_dialog, null);
		Button confirm_logout = (Button) alert_view.findViewById(R.id.confirm_logout);
		Button cancel_logout = (Button) alert_view.findViewById(R.id.cancel_logout);

		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialog));
		final AlertDialog alertDialog = ad.create();

		alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.dimAmount = 0.7f;
		alertDialog.getWindow().setAttributes(params);
		alertDialog.setView(alert_view, 0, 0, 0, 0);

		confirm_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAccount(alertDialog);
			}
		});
		cancel_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Only the first sync account is removed. The callback shows the result as a toast, while a
	 * separate thread blocks on the same future, since getResult waits for completion. On true it
	 * closes the dialog and ends the process. With no account present, the app closes at once.
	 */
	private void removeAccount(final AlertDialog alertDialog) {
		Account[] availableAccounts = mAccountManager.getAccountsByType("com.zalvibex.lms.sync");
		if (availableAccounts.length > 0) {
			final AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(availableAccounts[0],
					new AccountManagerCallback<Boolean>() {
						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							try {
								Boolean result = future.getResult();
								showMessage("result:" + result);
							} catch (Exception e) {
								e.printStackTrace();
								showMessage(e.getMessage());
							}
						}
					}, null);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Boolean result = future.getResult();
						Log.d(TAG, "Thread's result:" + result);
						if (result) {
							alertDialog.dismiss();
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					} catch (Exception e) {
						e.printStackTrace();
						showMessage(e.getMessage());
					}
				}
			}).start();
		} else {
			alertDialog.dismiss();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Skips null or empty text. It hands the toast to the UI thread, so worker threads and account
	 * callbacks can call it.
	 */
	private void showMessage(final String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!isOpenPanel()) {
			paneLayout.openPane();
		}else {
			finish();
			System.exit(0);
		}
	}
	/**
	 * Always downloads to Book.apk in the public downloads folder. Any earlier file there is
	 * deleted first, so the path checked later holds this download. A receiver registered for
	 * download completion handles the install.
	 */
	public void DownloadNewVersion(String updateURL) {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String destination = folder + "/";
		String fileName = "Book.apk";
		destination += fileName;
		final Uri uri = Uri.parse("file://" + destination);
		final String apkPath = destination;

		File file = new File(destination);
		if (file.exists())
			file.delete();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
		request.setDescription("Update......");
		request.setTitle("UpdateBook");
		request.setDestinationUri(uri);
		final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		final long downloadId = manager.enqueue(request);
		// Launch the installer once the download has finished
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			public void onReceive(Context ctxt, Intent intent) {
				// Completions of other downloads are ignored. The -1 default never equals an id
				// returned by enqueue.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) {
					return;
				}
				// An APK that cannot be parsed or does not match this app's package and signatures
				// is deleted and never installed. A download that failed leaves no parseable file
				// and takes this path too.
				if (!hasSameSignatureAsThisApp(apkPath)) {
					unregisterReceiver(this);
					new File(apkPath).delete();
					return;
				}

				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The MIME type comes from DownloadManager for this download id. The receiver is
				// unregistered after starting the installer so it fires once.
				installIntent.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
				MainActivity.this.startActivity(installIntent);

				unregisterReceiver(this);

				finish();
			}
		};
		registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * Returns true only when the archive parses, carries signatures and has this app's package
	 * name, and its signature set equals the installed one. Order does not matter: {A, B} equals
	 * {B, A}, but {A, B} differs from {A}. Any exception returns false.
	 */
	private boolean hasSameSignatureAsThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
