/*
 * Robolectric tests for the app-level guards: logging out from MainActivity's menu, the no-network
 * dialog, and the relaunch that follows a change of server in server.txt or of the sync account.
 * Accounts are added through ShadowAccountManager, server.txt is written in external storage, and
 * a relaunch is detected as a killed process plus a launcher intent for LibraryActivity. The
 * @After method deletes server.txt so a file from one test cannot trigger a relaunch in the next.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;

import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.activities.ChapterListActivity;
import com.zalvibex.books.activities.LibraryActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.activities.MoreCourseActivity;
import com.zalvibex.books.activities.ResourceListActivity;
import com.zalvibex.books.activities.SearchCourseActivity;
import com.zalvibex.books.activities.ZalvibexPdfActivity;
import com.zalvibex.books.knowledgetree.KnowledgeSearchActivity;
import com.zalvibex.books.utils.PrimerApi;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** J17 log out and J20 the offline dialog and the server.txt and sync account guards. */
public class AppGuardsTest extends AppTestBase {

	/**
	 * The account type under which the tests add and count the sync account.
	 */
	private static final String TYPE = "com.zalvibex.lms.sync";
	private Application app;
	private ShadowAccountManager accounts;
	private File serverTxt;

	@Before
	public void signedOut() {
		app = RuntimeEnvironment.getApplication();
		accounts = shadowOf(AccountManager.get(app));
		// server.txt sits at the root of external storage.
		serverTxt = new File(Environment.getExternalStorageDirectory(), "server.txt");
	}

	@After
	public void noServerTxtLeft() {
		serverTxt.delete();
	}

	@Test
	public void logoutCancelClosesDialogConfirmRemovesAccountAndEndsApp() throws Exception {
		accounts.addAccount(new Account("alice", TYPE));
		final MainActivity main = startApp();
		AlertDialog dialog = clickLogout(main);
		// Cancel only closes the dialog, and the account stays.
		dialog.findViewById(R.id.cancel_logout).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, AccountManager.get(app).getAccountsByType(TYPE).length);

		final AlertDialog confirm = clickLogout(main);
		// Confirm removes the account, kills the process, finishes MainActivity and shows the
		// removal result as a toast, here "result:true".
		confirm.findViewById(R.id.confirm_logout).performClick();
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()) && !confirm.isShowing());
		assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
		assertTrue(main.isFinishing());
		assertEquals("result:true", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkTheDialogOffersTheSettings() throws Exception {
		// A null active network reads as no connection, and the task list reports MainActivity on
		// top before the app starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
		startApp();
		AlertDialog dialog = null;
		// The last shown dialog that is still showing is the one checked.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			dialog = shown.isShowing() ? (AlertDialog) shown : dialog;
		}
		assertEquals("Network error", shadowOf(dialog).getTitle());
		assertEquals("No network connection. Showing offline data.", shadowOf(dialog).getMessage());
		// The positive button closes the dialog and opens the system settings, and no app version
		// request was made while offline.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(server.requests().toString().contains("/api/app_version"));
	}

	@Test
	public void changedServerTxtRelaunchesTheAppOnResume() throws Exception {
		ActivityController<MainActivity> main = mainController();
		// A textbook line naming another server makes the next resume relaunch the app.
		write("textbook=http://lms.cn-host.example");
		main.pause().resume();
		assertRelaunched(main.get(), true);
	}

	@Test
	public void guardsRelaunchOnlyForOtherServerOrAccount() throws Exception {
		accounts.addAccount(new Account("alice", TYPE));
		ActivityController<MainActivity> main = mainController();
		assertEquals("alice", PrimerApi.getUserName());
		// Writing the current server back changes nothing.
		write("textbook=" + PrimerApi.getbaseApi());
		main.pause().resume();
		assertRelaunched(main.get(), false);
		// Deleted so the following resumes test only the account.
		serverTxt.delete();

		accounts.removeAllAccounts();
		// An account name that differs only in case counts as the same user.
		accounts.addAccount(new Account("ALICE", TYPE));
		main.pause().resume();
		assertRelaunched(main.get(), false);

		accounts.removeAllAccounts();
		// Another user, or below no account at all, does relaunch.
		accounts.addAccount(new Account("bob", TYPE));
		main.pause().resume();
		assertRelaunched(main.get(), true);

		accounts.removeAllAccounts();
		main.pause().resume();
		assertRelaunched(main.get(), true);
	}

	@Test
	public void serverTxtWithoutAServerIsIgnored() throws Exception {
		assertTrue(serverTxt.createNewFile());
		ActivityController<MainActivity> main = mainController();
		// A line with no server value is ignored, both on resume and when each listed screen
		// starts.
		write("textbook");
		main.pause().resume();
		assertRelaunched(main.get(), false);
		for (Class<? extends Activity> screen : Arrays.asList(BookListActivity.class, BookDetailsActivity.class,
				ChapterListActivity.class, ResourceListActivity.class, MoreCourseActivity.class,
				SearchCourseActivity.class, ZalvibexPdfActivity.class, KnowledgeSearchActivity.class)) {
			Robolectric.buildActivity(screen, new Intent().putExtra("book_id", "1")).setup();
			assertFalse(screen.getName(), ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	private AlertDialog clickLogout(MainActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.books_category_list);
		// Row 7 of the category menu is log out.
		menu.performItemClick(menu.getChildAt(7), 7, 7);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Log out of this account?"));
		return dialog;
	}

	/** The launcher, the splash, and MainActivity with its controller to pause and resume it. */
	private ActivityController<MainActivity> mainController() throws Exception {
		LibraryActivity splash = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// Three seconds of idling let the splash start MainActivity, and the intent it started is
		// used to build MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				nextStarted(splash, MainActivity.class)).setup();
		// A normal start of MainActivity launches nothing further.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		return main;
	}

	private void write(String line) throws Exception {
		try (FileWriter out = new FileWriter(serverTxt)) {
			out.write(line + "\n");
		}
	}

	private static void assertRelaunched(MainActivity main, boolean expected) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(expected, ShadowProcess.wasKilled(Process.myPid()));
		if (expected) {
			assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
			// Drains the remaining started intents so the next check sees only new ones.
			while (shadowOf(main).getNextStartedActivity() != null) {
				// a second relaunch asked for by the same resume
			}
		} else {
			assertNull(next);
		}
		// Clearing the kill record lets a later check in the same test start fresh.
		ShadowProcess.clearKilledProcesses();
	}
}
