/*
 * Exercises three left-menu tabs of the main screen and how the tabs stack. Each test starts the
 * app and gets a tab's view from a menu position and an expected fragment class. It polls with
 * waitFor until background loads have filled the views, then checks what is shown and the exact
 * query lines in the server's request record. The last test compares pixels of drawn bitmaps, then
 * advances the main looper in 20 ms steps while the menu slides away and sends a raw tap through
 * the window.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.fragments.BookCaseFragment;
import com.zalvibex.books.fragments.FlippedLearningFragment;
import com.zalvibex.books.fragments.MyFavoriteFragment;
import com.zalvibex.books.fragments.RecentlyReadFragment;
import com.zalvibex.books.fragments.VersionFragment;
import com.zalvibex.books.model.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The left menu's Recently read (J15), Version info (J16) and Favourites (J9) tabs. */
public class ShelvesTest extends AppTestBase {

	@Test
	public void recentlyReadListsBooksByDateAndMoreOpensThatDaysList() throws Exception {
		MainActivity main = startApp();
		final ViewGroup days = (ViewGroup) tab(main, 4, RecentlyReadFragment.class).findViewById(R.id.resently_content);
		// Waits for three day groups, the third holding four texts: its date, the "More books"
		// link and two book titles.
		waitFor(() -> days.getChildCount() == 3 && texts(days.getChildAt(2)).size() == 4);
		assertEquals(Arrays.asList("2024-04-28", "More books", "English Grammar in Use", "Physics: Motion and Forces"),
				texts(days.getChildAt(2)));
		// Days are listed newest first, so the oldest date, 2024-04-28, is the third group.
		assertEquals("2024-05-02", texts(days.getChildAt(0)).get(0));
		assertEquals("2024-05-01", texts(days.getChildAt(1)).get(0));

		// The second group is 2024-05-01, so the list it opens must ask for that date, with an
		// empty before= (first page) and count=20.
		days.getChildAt(1).findViewById(R.id.more_recently_text).performClick();
		BookListActivity day = Robolectric.buildActivity(BookListActivity.class, nextStarted(main, BookListActivity.class))
				.setup().get();
		final GridView grid = ((PullToRefreshGridView) day.findViewById(R.id.more_course)).getRefreshableView();
		// Twenty items is one full first page.
		waitFor(() -> grid.getAdapter().getCount() == 20);
		assertTrue(server.requests().contains("GET /api/my/learning_log/more date=2024-05-01&res_type=book&before=&count=20"));
	}

	@Test
	public void versionInfoShowsTheAppVersion() throws Exception {
		MainActivity main = startApp();
		assertTrue(texts(tab(main, 5, VersionFragment.class)).contains("Version 1.0.0"));
	}

	@Test
	public void favouritesArePagedByPullingUpUntilAShortPage() throws Exception {
		MainActivity main = startApp();
		PullToRefreshGridView pull = (PullToRefreshGridView) tab(main, 3, MyFavoriteFragment.class).findViewById(R.id.grid_view);
		final GridView grid = pull.getRefreshableView();
		// Also waits for child rows, because reading the texts of row 0 needs the grid to have
		// laid out at least one item view.
		waitFor(() -> grid.getAdapter().getCount() == 20 && grid.getChildCount() > 0);
		assertEquals("Economics for Teens", texts(grid.getChildAt(0)).get(0));
		// The seq id of the 20th and last item is what the next page request must carry as
		// before=.
		String seq = ((Book) grid.getAdapter().getItem(19)).getSeq_id();
		pullUp(pull);
		// A second page of one book, fewer than the 20 asked for, is a short page.
		waitFor(() -> grid.getAdapter().getCount() == 21);
		assertEquals("Algebra I", ((Book) grid.getAdapter().getItem(20)).getName());
		pullUp(pull); // a short page ended paging
		main.findViewById(R.id.top_menu_right_refresh).performClick();
		// The refresh reloads from the first page, so the adapter drops back to 20 items and a
		// third favourites request appears.
		waitFor(() -> favourites().size() == 3 && grid.getAdapter().getCount() == 20);
		String first = "GET /api/my/favorite res_type=book&count=20&before=";
		// First page, then the next page with before=seq, then the refresh's first page again; the
		// pull after the short page added no request.
		assertEquals(Arrays.asList(first, first + seq, first), favourites());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachTabShowsAloneOverTheTabsBeforeItAndTakesTheirTaps() throws Exception {
		MainActivity main = startApp();
		waitFor(() -> texts(main.findViewById(R.id.menu_main)).contains("Grade 7 Math"));
		Class<?>[] tabs = { FlippedLearningFragment.class, BookCaseFragment.class, MyFavoriteFragment.class,
				RecentlyReadFragment.class, VersionFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			View tab = tab(main, i + 1, tabs[i]);
			// Drawing the tab alone must give the same pixels as the tab's rectangle cut from the
			// drawn menu, so nothing from the tabs beneath it shows through.
			assertTrue(tabs[i].getSimpleName(), drawn(tab).sameAs(Bitmap.createBitmap(drawn(main.findViewById(R.id.menu_main)),
					tab.getLeft(), tab.getTop(), tab.getWidth(), tab.getHeight())));
		}
		// with the menu slid away, a tap beside the version text, on a "more" of the recently read tab
		// under it, starts nothing
		final ViewGroup days = (ViewGroup) main.findViewById(R.id.resently_content);
		waitFor(() -> days.getChildCount() == 3);
		main.findViewById(R.id.top_menu_left_icon).performClick(); // the menu slides away frame by frame
		View screen = main.getWindow().getDecorView();
		// Drawing the window before each 20 ms step lets the slide run frame by frame; 50 steps
		// give it one second to finish.
		for (int frame = 0; frame < 50; frame++) {
			drawn(screen);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
		assertFalse(main.isOpenPanel());
		int[] more = new int[2];
		// The "more" link's top-left corner in window coordinates; the tap goes 5 px inside it.
		days.getChildAt(0).findViewById(R.id.more_recently_text).getLocationInWindow(more);
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, more[0] + 5, more[1] + 5, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, more[0] + 5, more[1] + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing started means the tap went to the tab above, not to the recently read "more"
		// beneath it.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static Bitmap drawn(View view) {
		// The view must already be laid out: Bitmap.createBitmap throws for a width or height of
		// 0.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	private List<String> favourites() {
		List<String> out = new ArrayList<String>();
		for (String line : server.requests()) {
			// The trailing space keeps only list requests and leaves out paths that continue with
			// /add or /delete.
			if (line.startsWith("GET /api/my/favorite ")) {
				out.add(line);
			}
		}
		return out;
	}
}
