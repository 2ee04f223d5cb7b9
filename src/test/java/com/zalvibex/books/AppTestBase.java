package com.zalvibex.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.LibraryActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.activities.PrimerApp;
import com.zalvibex.books.database.BookManage;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.stubserver.StubServer;
import com.zalvibex.books.utils.BrowsingTimesManage;
import com.zalvibex.books.utils.DownloadTimesManage;
import com.zalvibex.books.utils.FileCache;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.books.utils.ReadingRecordManage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the server replacement for each test and gives each test a fresh process: the app's
 * singletons, which a real process starts without, are emptied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void freshProcessAndServer() throws Exception {
		server = StubServer.start();
		server.reset();
		clear(BookManage.class, "bookManage");
		clear(DownloadTimesManage.class, "manage");
		clear(BrowsingTimesManage.class, "manage");
		clear(ReadingRecordManage.class, "recordManage");
		clear(FileCache.class, "imgCache");
		clear(FileCache.class, "booksCache");
		PrimerApi.setUserName("");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper, as the app's own thread would, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Waits until the server has received the given request line. */
	protected void waitForRequest(final String line) throws Exception {
		waitFor(() -> server.requests().contains(line));
	}

	/** The launcher, the 3 s splash, then the activity it starts. */
	protected MainActivity startApp() throws Exception {
		LibraryActivity splash = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		Intent next = nextStarted(splash, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	protected static Intent nextStarted(final Activity from, Class<?> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	protected static DataBaseHelper db() {
		return ((PrimerApp) RuntimeEnvironment.getApplication()).getDataBaseHelper();
	}

	/** A book's details, opened with the extras BooksUtil.startBookDetailActivity puts, once they have arrived. */
	protected static BookDetailsActivity details(String id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity.class);
		intent.putExtra("book_id", id);
		intent.putExtra("SEQ_ID", "1");
		final BookDetailsActivity d = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
		waitFor(() -> ((TextView) d.findViewById(R.id.book_details_title)).getText().length() > 0);
		return d;
	}

	/** The text of the details' download button. */
	protected static String button(BookDetailsActivity d) {
		return ((TextView) d.findViewById(R.id.download_or_delete_btn)).getText().toString();
	}

	/** The book's details, with the book downloaded through them unless it is there already. */
	protected static BookDetailsActivity download(String id) throws Exception {
		final BookDetailsActivity d = details(id);
		if (!"Read".equals(button(d))) {
			d.findViewById(R.id.download_or_delete_btn).performClick();
			waitFor(() -> "Read".equals(button(d)));
		}
		return d;
	}

	/** Scrolls the list to its end, then drags it up and lets go, as a finger pulling for more. */
	protected static void pullUp(PullToRefreshBase<?> view) throws Exception {
		final AbsListView list = view.getRefreshableView();
		list.setSelection(list.getCount() - 1);
		waitFor(() -> !list.canScrollVertically(1));
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dy = 50; dy <= 300; dy += 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 300, 0));
	}

	/** Clicks the left menu's entry at this position and returns the view of the tab it shows. */
	protected static View tab(MainActivity main, int position, Class<?> type) {
		ListView menu = (ListView) main.findViewById(R.id.books_category_list);
		menu.performItemClick(menu.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		return null;
	}

	/** The texts a user sees under the view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
