/*
 * Exercises the app's update flow against the test server's version answer. Before each test, the
 * installed package is given one known signature. Each test sets the version reply, starts the app
 * and looks for the update dialog among the dialogs shown after a recorded count. Clicking "update
 * now" is checked against Robolectric's download manager. A finished download is faked by
 * broadcasting ACTION_DOWNLOAD_COMPLETE with an id and idling the main looper. The archive info
 * registered for the APK path then decides whether the file is kept or deleted and whether
 * anything is started.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.utils.PrimerApi;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** J18: the update check at start, the update dialog, the APK download and the check before installing. */
public class UpdateTest extends AppTestBase {

	/**
	 * The signature of the installed package; an archive reporting it counts as signed like the
	 * installed app.
	 */
	private static final Signature OURS = new Signature("0a0b0c0d");
	/**
	 * The destination the download request must name, and the file the tests create to stand for a
	 * finished download.
	 */
	private final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Book.apk");
	private Context app;

	@Before
	public void installedWithSignature() {
		app = RuntimeEnvironment.getApplication();
		// Signatures are set on the shadow's mutable package info so the app's package lookups
		// report them.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { OURS };
	}

	@Test
	public void newerVersionOffersUpdateDownloadsAndPassesOurApkOnToInstall() throws Exception {
		// Version 1.1.0 with is_forced_close "0": an optional update.
		server.setVersion("1.1.0", server.base + "/apk/Book.apk", "Bug fixes", "0");
		MainActivity main = startApp();
		// Counting from 0 takes any update dialog shown so far in this test.
		AlertDialog dialog = updateDialogFrom(0);
		assertTrue(dialog.findViewById(R.id.latter_update_button).isClickable());
		long id = updateNow(main, dialog);
		// After the click, the dialog's address text is replaced by the downloading message.
		assertEquals("正在下載中...請稍候", ((TextView) dialog.findViewById(R.id.update_address)).getText().toString());
		// Same package name and signature as installed, and the file exists, so the receiver's
		// check passes.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive(app.getPackageName(), OURS));
		assertTrue(apk.createNewFile());
		// Past the check the receiver asks the download manager for the file's MIME type, a column
		// Robolectric's download manager lacks: the installer intent itself cannot be reached here.
		IllegalArgumentException noMimeType = assertThrows(IllegalArgumentException.class, () -> complete(id));
		// The stack trace shows the failure came from the MIME-type lookup, which the receiver
		// reaches only after the check.
		assertTrue(Arrays.toString(noMimeType.getStackTrace()).contains("getMimeTypeForDownloadedFile"));
		assertTrue(apk.exists());
	}

	@Test
	public void updateOfferedOnlyForAnotherVersionAndForcedOnFlag() throws Exception {
		// Each round records the shown-dialog count first, so a dialog from an earlier start in
		// the same test is not counted.
		int shown = ShadowDialog.getShownDialogs().size();
		// With the server's default answer no dialog appears.
		startApp();
		assertNull(updateDialogFrom(shown));

		server.versionBody = "not json";
		shown = ShadowDialog.getShownDialogs().size();
		startApp();
		assertNull(updateDialogFrom(shown));

		// A well-formed answer with state ERROR is also ignored.
		server.versionBody = "{\"state\":\"ERROR\",\"msg\":\"no version\"}";
		shown = ShadowDialog.getShownDialogs().size();
		startApp();
		assertNull(updateDialogFrom(shown));

		server.versionBody = "{\"state\":\"OK\",\"result\":{\"version\":\"1.1.0\",\"update_address\":\"\",\"msg\":\"\"}}";
		shown = ShadowDialog.getShownDialogs().size();
		startApp(); // no is_forced_close: an update that may wait
		assertTrue(updateDialogFrom(shown).findViewById(R.id.latter_update_button).isClickable());

		// Clearing the verbatim body makes the server answer with setVersion's fields again; 0.9.0
		// is older but still another version, and "1" forces it.
		server.versionBody = null;
		server.setVersion("0.9.0", server.base + "/apk/Book.apk", "", "1");
		shown = ShadowDialog.getShownDialogs().size();
		startApp();
		AlertDialog forced = updateDialogFrom(shown);
		// A forced update disables "later", cannot be cancelled, and shows the forced text in
		// place of the address.
		assertFalse(forced.findViewById(R.id.latter_update_button).isClickable());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals("必要更新", ((TextView) forced.findViewById(R.id.update_address)).getText().toString());
	}

	@Test
	public void unansweredVersionCheckGivesUpAndTheStartGoesOn() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port.
		HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		silent.createContext("/", x -> {
			try {
				// The version request is held for up to 20 s, until the latch opens; every other
				// path gets 404 with no body.
				if (x.getRequestURI().getPath().equals("/api/app_version")) {
					done.await(20, TimeUnit.SECONDS);
				}
				x.sendResponseHeaders(404, -1);
			} catch (Exception e) {
			}
			x.close();
		});
		silent.setExecutor(Executors.newCachedThreadPool());
		silent.start();
		PrimerApi.setbaseApi("http://127.0.0.1:" + silent.getAddress().getPort());
		try {
			int shown = ShadowDialog.getShownDialogs().size();
			long start = System.currentTimeMillis();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Setup returning within 12 s shows the check gave up instead of waiting out the 20 s
			// hold.
			assertTrue(System.currentTimeMillis() - start < 12000);
			assertNull(updateDialogFrom(shown));
			assertTrue(main.isOpenPanel());
		} finally {
			// Opening the latch releases the held handler thread before the server stops.
			done.countDown();
			silent.stop(0);
			PrimerApi.setbaseApi("");
		}
	}

	@Test
	public void apkOfOtherPackageOrSignatureIsDeletedNotInstalled() throws Exception {
		server.setVersion("1.1.0", server.base + "/apk/Book.apk", "", "0");
		MainActivity main = startApp();
		long id = updateNow(main, updateDialogFrom(0));
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive(app.getPackageName(), OURS));
		// An id other than the enqueued one is ignored: nothing starts and the activity stays
		// open.
		complete(id + 1000);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());

		// Right signature but another package name: the finished file is deleted and nothing is
		// installed.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive("com.other.books", OURS));
		assertTrue(apk.createNewFile());
		complete(id);
		assertFalse(apk.exists());
		assertNull(shadowOf(main).getNextStartedActivity());

		int shown = ShadowDialog.getShownDialogs().size();
		MainActivity again = startApp();
		id = updateNow(again, updateDialogFrom(shown));
		// Right package name but a different signature: nothing is started.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive(app.getPackageName(), new Signature("0e0f")));
		complete(id);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
	}

	/** The first update dialog shown since the given count of shown dialogs, or null. */
	private static AlertDialog updateDialogFrom(int shown) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// The count must not exceed the list size, or subList throws.
		for (Dialog dialog : all.subList(shown, all.size())) {
			// Only a dialog still showing that has the "update now" button counts.
			if (dialog.isShowing() && dialog.findViewById(R.id.now_update_button) != null) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Clicks "update now" and returns the id of the download it enqueued. */
	private long updateNow(MainActivity main, AlertDialog dialog) {
		ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		int before = downloads.getRequestCount();
		dialog.findViewById(R.id.now_update_button).performClick();
		// Exactly one download is enqueued per click; with no earlier requests the id is 0.
		assertEquals(before + 1, downloads.getRequestCount());
		long id = before; // the download manager numbers its requests from 0
		DownloadManager.Request request = downloads.getRequest(id);
		assertEquals(server.base + "/apk/Book.apk", shadowOf(request).getUri().toString());
		assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
		return id;
	}

	private void complete(long id) {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling runs the receiver on the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Archive info reporting one package name and a single signature.
	 */
	private static PackageInfo archive(String packageName, Signature signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] { signature };
		return info;
	}
}
