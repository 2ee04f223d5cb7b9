/*
 * Covers the bookstore tab and the paged list of BookListActivity against the stub server. Tests
 * read the store's two grids, the new and the hot books, and the lists reached through each more
 * link or a keyword search from the left menu. Server data is changed in place through
 * server.data() and server.book() before the screens load or refresh. The request lines the server
 * records show which page each fetch asked for, with the before parameter carrying the seq_id of
 * the last book already loaded.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.fragments.FlippedLearningFragment;
import com.zalvibex.books.model.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J6 the bookstore, J7 the keyword search, and the paging of BookListActivity. */
public class BookstoreTest extends AppTestBase {

	@Test
	public void bookstoreShowsNewAndHotBooksAndMoreOpensTheFullList() throws Exception {
		MainActivity main = startApp();
		View store = tab(main, 1, FlippedLearningFragment.class);
		final GridView top = (GridView) store.findViewById(R.id.gridview_teaching);
		final GridView bottom = (GridView) store.findViewById(R.id.gridview_finish);
		// Each store grid shows five books.
		waitFor(() -> texts(top).size() == 5 && texts(bottom).size() == 5);
		assertEquals(Arrays.asList("Aesop's Fables", "Alice's Adventures in Wonderland", "Treasure Island", "數學入門",
				"Economics for Teens"), texts(top));
		assertEquals("Treasure Island", texts(bottom).get(0));
		bottom.performItemClick(bottom.getChildAt(0), 0, 0);
		// Treasure Island is book 23.
		assertEquals("23", nextStarted(main, BookDetailsActivity.class).getStringExtra("book_id"));
		store.findViewById(R.id.more_text_first).performClick();
		// The first more link's list is checked only through its intent, category index 1.
		assertEquals(1, nextStarted(main, BookListActivity.class).getIntExtra("URL_CATEGORY_KEY", 0));

		store.findViewById(R.id.more_text_second).performClick();
		BookListActivity hot = Robolectric.buildActivity(BookListActivity.class, nextStarted(main, BookListActivity.class))
				.setup().get();
		GridView grid = grid(hot);
		// The hot list's first page is full at 20; an empty before asks for the first page.
		waitFor(() -> grid.getAdapter().getCount() == 20 && grid.getChildCount() > 0);
		assertTrue(server.requests().contains("GET /api/flip/book/hot before=&count=20"));
		assertEquals("Treasure Island", texts(grid.getChildAt(0)).get(0));
	}

	@Test
	public void emptyStoreShowsNoBooksUntilRefreshBringsItsListsBack() throws Exception {
		// Marking every book deleted empties both store lists before the app starts.
		for (Object book : server.data().getJSONArray("books")) {
			((JSONObject) book).put("deleted", true);
		}
		MainActivity main = startApp();
		final View store = tab(main, 1, FlippedLearningFragment.class);
		final View newNotice = store.findViewById(R.id.tvNnotice1), hotNotice = store.findViewById(R.id.tvNnotice2);
		waitFor(() -> newNotice.getVisibility() == View.VISIBLE && hotNotice.getVisibility() == View.VISIBLE);
		assertEquals("No books", ((TextView) newNotice).getText().toString());

		for (Object book : server.data().getJSONArray("books")) {
			((JSONObject) book).put("deleted", false);
		}
		// Undoing the deletion changes nothing on screen until the top bar's refresh fetches
		// again.
		main.findViewById(R.id.top_menu_right_refresh).performClick();
		waitFor(() -> texts(store.findViewById(R.id.gridview_teaching)).size() == 5);
		// Both notices return to GONE once books come back.
		assertEquals(View.GONE, newNotice.getVisibility());
		assertEquals(View.GONE, hotNotice.getVisibility());
	}

	@Test
	public void keywordFromTheLeftMenuListsMatchesWithTheirCountAndEmptyKeywordOnlyPrompts() throws Exception {
		MainActivity main = startApp();
		BookListActivity list = search(main, "History");
		waitFor(() -> texts(grid(list)).size() == 2);
		assertEquals(Arrays.asList("World History II", "World History I"), texts(grid(list)));
		// The count text quotes the keyword as typed.
		assertEquals("2 results for \"History\"", texts(list.findViewById(R.id.search_result_text)).get(0));

		BookListActivity none = search(main, "zzz");
		waitFor(() -> texts(none.findViewById(R.id.search_result_text)).contains("0 results for \"zzz\""));
		assertEquals(0, grid(none).getAdapter().getCount());

		// The ampersand must reach the server as part of the keyword, else the count would not be
		// 1.
		server.book("16").put("name", "Blues and R&B");
		BookListActivity amp = search(main, "R&B");
		waitFor(() -> texts(amp.findViewById(R.id.search_result_text)).contains("1 results for \"R&B\""));
		assertEquals(Arrays.asList("Blues and R&B"), texts(grid(amp)));

		((EditText) main.findViewById(R.id.search_text)).setText("   ");
		// A keyword of only spaces is refused with a toast and starts no activity.
		main.findViewById(R.id.search_button).performClick();
		assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void pullUpLoadsTheNextPageUntilAShortPageAndRefreshStartsAgain() throws Exception {
		// "textbook" matches 22 books: a full page of 20, then a short page of 2.
		final BookListActivity list = search(startApp(), "textbook");
		final GridView grid = grid(list);
		waitFor(() -> grid.getAdapter().getCount() == 20);
		// The seq_id of the last loaded book becomes the before parameter of the next page
		// request.
		String seq = ((Book) grid.getAdapter().getItem(19)).getSeq_id();
		pullUp((PullToRefreshGridView) list.findViewById(R.id.more_course));
		waitFor(() -> grid.getAdapter().getCount() == 22);
		pullUp((PullToRefreshGridView) list.findViewById(R.id.more_course)); // the short page ended paging: nothing more is asked
		// Refresh asks for the first page again and replaces the list, so it is back to 20.
		list.findViewById(R.id.top_menu_right_refresh).performClick();
		// Three searches in all: first page, second page and the refresh; the second pull sent
		// none.
		waitFor(() -> searches().size() == 3 && grid.getAdapter().getCount() == 20);
		assertEquals(Arrays.asList("GET /api/book search=textbook&before=&count=20",
				"GET /api/book search=textbook&before=" + seq + "&count=20", "GET /api/book search=textbook&before=&count=20"),
				searches());
	}

	/**
	 * Keeps only the book search requests, in the order received.
	 */
	private List<String> searches() {
		List<String> out = new ArrayList<String>();
		for (String line : server.requests()) {
			if (line.startsWith("GET /api/book ")) {
				out.add(line);
			}
		}
		return out;
	}

	/** Types the keyword into the left menu, presses Enter and opens the result list. */
	private static BookListActivity search(MainActivity main, String keyword) throws Exception {
		EditText edit = (EditText) main.findViewById(R.id.search_text);
		edit.setText(keyword);
		// Enter, sent as a down and an up key event, starts the search in place of the search
		// button.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return Robolectric.buildActivity(BookListActivity.class, nextStarted(main, BookListActivity.class)).setup().get();
	}

	private static GridView grid(BookListActivity list) {
		return ((PullToRefreshGridView) list.findViewById(R.id.more_course)).getRefreshableView();
	}
}
