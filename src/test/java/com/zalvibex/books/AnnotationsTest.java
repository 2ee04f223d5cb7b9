/*
 * Robolectric tests that drive the reader through its toolbar buttons and popups, then check three
 * things together: what the popup list shows, the status of bookmark and note rows in the local
 * database, and the requests the test server recorded. Being offline is simulated in two separate
 * ways, an unreachable base URL and the BooksUtil network flag. Syncs run in the background, so
 * most checks poll with waitFor instead of asserting at once.
 */
package com.zalvibex.books;

import static com.zalvibex.books.ReaderTest.openReader;
import static com.zalvibex.books.ReaderTest.pageText;
import static com.zalvibex.books.ReaderTest.read;
import static com.zalvibex.books.ReaderTest.typePage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.ZalvibexPdfActivity;
import com.zalvibex.books.model.BookNote;
import com.zalvibex.books.model.Bookmark;
import com.zalvibex.books.model.OFFLINE_STATUS;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.PrimerApi;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J13 bookmarks and J14 notes in the reader, with their sync and offline queue. */
public class AnnotationsTest extends AppTestBase {

	/** The server's name no longer resolves, and the app's flag says there is no network. */
	private static void offline(boolean networkFlag) {
		// The unreachable host makes requests fail, while the flag sets whether the app believes
		// it has network; false gives a plain offline run, true gives a failed sync with the
		// network apparently up.
		PrimerApi.setbaseApi("http://unreachable.example");
		BooksUtil.isNetworkConnected = networkFlag;
	}

	/**
	 * Runs after every test and is also called mid-test to come back online; requests made
	 * afterwards reach the test server again.
	 */
	@After
	public void online() {
		PrimerApi.setbaseApi("");
		BooksUtil.isNetworkConnected = true;
	}

	private static View popup() {
		// Takes the most recent popup from the application shadow and fails if it has closed, so
		// callers always act on the visible popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static ListView popupList() {
		// The bookmark popup and the note popup both use this pull-to-refresh id; its inner
		// ListView holds the rows.
		return ((PullToRefreshListView) popup().findViewById(R.id.bookmark_listView)).getRefreshableView();
	}

	/** Types into the popup's field and taps its send button. */
	private static void send(String text) {
		((TextView) popup().findViewById(R.id.edt_ann)).setText(text);
		popup().findViewById(R.id.btn_send).performClick();
	}
	/** Book 1's bookmarks in the database by page: "page status id". */
	private static String bookmarks() {
		// A TreeMap keyed by page keeps output in page order whatever the status, e.g. "[2
		// OFFICIAL id, 4 OFFICIAL id]"; "id" marks a row whose id is above zero, which the tests
		// expect after upload and not before.
		TreeMap<Integer, String> out = new TreeMap<Integer, String>();
		for (OFFLINE_STATUS status : OFFLINE_STATUS.values()) {
			for (Bookmark b : db().getBookmarkListByStatus(status)) {
				out.put(b.getPage(), b.getPage() + " " + status + (b.getId() > 0 ? " id" : " no id"));
			}
		}
		return out.values().toString();
	}

	private static int pageId(int page) {
		// Throws NoSuchElementException when that page has no bookmark, which fails the test.
		return db().getAllBookmarksByBookId(1).stream().filter(b -> b.getPage() == page).findFirst().get().getId();
	}

	@Test
	public void addsListsOpensAndDeletesBookmarksKeptInDatabaseAndOnServer() throws Exception {
		final ZalvibexPdfActivity reader = openReader("1");
		// Opening the reader syncs the server's bookmarks, so the database first holds pages 2 and
		// 4, both uploaded.
		waitFor(() -> bookmarks().equals("[2 OFFICIAL id, 4 OFFICIAL id]"));
		reader.findViewById(R.id.img_right_two).performClick();
		final ListView list = popupList();
		// Each row yields three texts, its page, its title and its Delete button.
		waitFor(() -> texts(list).equals(Arrays.asList("2", "Chapter 1", "Delete", "4", "Exercises", "Delete")));
		// Tapping the second row jumps the reader to page 4, shown as "4/4".
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("4/4", pageText(reader));

		// Adding on page 3 posts book id, text, time and page as JSON, and the row then turns
		// OFFICIAL with an id.
		typePage(reader, "3");
		reader.findViewById(R.id.img_right_three).performClick();
		assertTrue(texts(popup()).contains("Add bookmark"));
		send("Mine");
		waitFor(() -> bookmarks().equals("[2 OFFICIAL id, 3 OFFICIAL id, 4 OFFICIAL id]"));
		assertTrue(server.requests().contains("POST /api/book/bookmark/add book_bookmark=[{\"book_id\":\"1\","
				+ "\"content\":\"Mine\",\"file_time\":\"2024-03-01 08:00:00\",\"page\":3}]"));
		// A second add on the same page is refused with a toast instead of a popup.
		reader.findViewById(R.id.img_right_three).performClick();
		assertEquals("This page already has a bookmark", ShadowToast.getTextOfLatestToast());

		// The list popup, still open, refreshes to three rows with the new bookmark first, so row
		// 1 is page 2 and its delete sends page 2's id.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("Mine", texts(list.getChildAt(0)).get(1));
		int id = pageId(2);
		list.getChildAt(1).findViewById(R.id.bookMarkDeleteBtn).performClick();
		waitForRequest("POST /api/book/bookmark/delete book_bookmark_id=" + id);
		waitFor(() -> bookmarks().equals("[3 OFFICIAL id, 4 OFFICIAL id]") && list.getChildCount() == 2);
	}
	@Test
	public void addsNoteToPageAndListsThePagesPublicNotesPagedByPulling() throws Exception {
		final ZalvibexPdfActivity reader = openReader("1");
		// Moving to the next page makes the note requests below ask for page=2.
		reader.findViewById(R.id.img_next).performClick();
		reader.findViewById(R.id.img_annotation).performClick();
		assertTrue(texts(popup()).contains("Add note"));
		popup().findViewById(R.id.public_anno_layout).performClick();
		final PullToRefreshListView pull = (PullToRefreshListView) popup().findViewById(R.id.bookmark_listView);
		final ListView list = pull.getRefreshableView();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(Arrays.asList("Cathy Liu", "2024/04/03 14:40", "Example 3 has a typo."), texts(list));
		// Pulling up asks for the following page, with before set to this note's id from the
		// server data.
		String seqId = server.data().getJSONArray("notes").getJSONObject(1).getString("id");
		assertTrue(server.requests().contains("GET /api/book/note book_id=1&page=2&count=20&before=&after="));
		pullUp(pull);
		waitForRequest("GET /api/book/note book_id=1&page=2&count=20&before=" + seqId + "&after=");
		synchronized (server) { // pulling down empties the list while the first page is asked for again
			long t = SystemClock.uptimeMillis();
			// A down, a 300-pixel downward move and an up near the top of the list make the
			// pull-down gesture that starts the reload.
			for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
				pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], pull.getWidth() / 2f, 10 + e[1], 0));
			}
			waitFor(() -> list.getChildCount() == 0);
		}
		waitFor(() -> list.getChildCount() == 1);

		popup().findViewById(R.id.add_anno_layout).performClick();
		send("Nice page");
		// The note is uploaded, stored as OFFICIAL, and comes first when the public tab is opened
		// again.
		waitFor(() -> "Added".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.requests().contains("POST /api/book/note book_note=[{\"book_id\":\"1\","
				+ "\"content\":\"Nice page\",\"file_time\":\"2024-03-01 08:00:00\",\"page\":2}]"));
		List<BookNote> notes = db().getAllBookNotesByBookId(1);
		assertEquals(1, notes.size());
		assertEquals(OFFLINE_STATUS.OFFICIAL, notes.get(0).getStatus());
		popup().findViewById(R.id.public_anno_layout).performClick();
		waitFor(() -> list.getChildCount() == 2);
		assertTrue(texts(list.getChildAt(0)).contains("Nice page"));
	}

	@Test
	public void bookmarksAddedOrDeletedWhileServerIsUnreachableWaitInDatabaseAndSyncAtNextOpen() throws Exception {
		BookDetailsActivity details = download("1");
		ActivityController<ZalvibexPdfActivity> controller = read(details);
		ZalvibexPdfActivity reader = controller.get();
		waitFor(() -> bookmarks().equals("[2 OFFICIAL id, 4 OFFICIAL id]"));
		int chapter1 = pageId(2);
		offline(false);
		typePage(reader, "3");
		reader.findViewById(R.id.img_right_three).performClick();
		send("Offline");
		waitFor(() -> bookmarks().contains("3 TO_UPLOAD"));
		typePage(reader, "1");
		reader.findViewById(R.id.img_right_three).performClick();
		send("Dropped");
		// Both offline adds wait as TO_UPLOAD without an id.
		waitFor(() -> bookmarks().equals("[1 TO_UPLOAD no id, 2 OFFICIAL id, 3 TO_UPLOAD no id, 4 OFFICIAL id]"));
		reader.findViewById(R.id.img_right_two).performClick();
		final ListView list = popupList();
		waitFor(() -> list.getChildCount() == 4 && texts(list.getChildAt(0)).contains("Dropped"));
		// one never uploaded goes at once; one on the server waits to be deleted there
		list.getChildAt(0).findViewById(R.id.bookMarkDeleteBtn).performClick();
		waitFor(() -> list.getChildCount() == 3 && texts(list.getChildAt(1)).contains("Chapter 1"));
		list.getChildAt(1).findViewById(R.id.bookMarkDeleteBtn).performClick();
		// Deleting the never-uploaded page 1 removed its row, while page 2 stays as TO_DELETE and
		// keeps the id the server call needs.
		waitFor(() -> bookmarks().equals("[2 TO_DELETE id, 3 TO_UPLOAD no id, 4 OFFICIAL id]"));

		// Reopening online runs the sync, which uploads page 3 and deletes page 2 on the server.
		controller.pause().stop().destroy();
		online();
		read(details);
		waitFor(() -> bookmarks().equals("[3 OFFICIAL id, 4 OFFICIAL id]"));
		assertTrue(server.requests().contains("POST /api/book/bookmark/add book_bookmark=[{\"book_id\":\"1\","
				+ "\"content\":\"Offline\",\"file_time\":\"2024-03-01 08:00:00\",\"page\":3}]"));
		// The sync's delete request writes each id followed by a comma.
		assertTrue(server.requests().contains("POST /api/book/bookmark/delete book_bookmark_id=" + chapter1 + ","));
	}

	@Test
	public void bookmarkAddedOfflineAfterTheLastServerPageIsKeptOnceItSyncs() throws Exception {
		// Six pages let a bookmark on page 5 lie past page 4, the last page the server has a
		// bookmark for.
		server.book("1").put("pages", 6);
		BookDetailsActivity details = download("1");
		ActivityController<ZalvibexPdfActivity> controller = read(details);
		waitFor(() -> bookmarks().equals("[2 OFFICIAL id, 4 OFFICIAL id]"));
		offline(false);
		typePage(controller.get(), "5");
		controller.get().findViewById(R.id.img_right_three).performClick();
		send("Offline five");
		waitFor(() -> bookmarks().contains("5 TO_UPLOAD"));
		controller.pause().stop().destroy();

		online();
		ZalvibexPdfActivity reader = read(details).get();
		waitFor(() -> bookmarks().equals("[2 OFFICIAL id, 4 OFFICIAL id, 5 OFFICIAL id]"));
		reader.findViewById(R.id.img_right_two).performClick();
		final ListView list = popupList();
		waitFor(() -> list.getChildCount() == 3 && texts(list.getChildAt(2)).contains("Offline five"));
	}

	@Test
	public void failedSyncShowsOfflineModeWithLocalBookmarksWithoutNetworkElseAsksToWaitAndRetries() throws Exception {
		BookDetailsActivity details = download("1");
		ActivityController<ZalvibexPdfActivity> controller = read(details);
		waitFor(() -> bookmarks().equals("[2 OFFICIAL id, 4 OFFICIAL id]"));
		controller.pause().stop().destroy();

		// With the flag false, the failed sync falls back to offline mode and still lists the two
		// local bookmarks.
		offline(false);
		controller = read(details);
		waitFor(() -> "Offline mode".equals(ShadowToast.getTextOfLatestToast()));
		controller.get().findViewById(R.id.img_right_two).performClick();
		final ListView list = popupList();
		waitFor(() -> list.getChildCount() == 2);
		controller.pause().stop().destroy();

		// With the flag true but the server unreachable, adding is blocked with a wait toast
		// instead of offline mode.
		offline(true);
		final ZalvibexPdfActivity reader = read(details).get();
		final View add = reader.findViewById(R.id.img_right_three);
		add.performClick();
		assertEquals("Syncing, please wait", ShadowToast.getTextOfLatestToast());
		online();
		// each tap while the failed sync stands starts it again, until it succeeds
		waitFor(() -> {
			add.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return popup.isShowing() && texts(popup.getContentView()).contains("Add bookmark");
		});
	}

	@Test
	public void noteViewAndReadingRecordMadeWhileServerIsUnreachableAreKeptAndUploadedAtNextStart() throws Exception {
		BookDetailsActivity details = download("1");
		// Opening the reader offline also records a view and a reading span, each kept in its own
		// table.
		offline(false);
		ZalvibexPdfActivity reader = read(details).get();
		reader.findViewById(R.id.img_next).performClick();
		reader.findViewById(R.id.img_annotation).performClick();
		send("Offline note");
		waitFor(() -> "Added".equals(ShadowToast.getTextOfLatestToast()));
		popup().findViewById(R.id.public_anno_layout).performClick();
		final ListView list = ((PullToRefreshListView) popup().findViewById(R.id.bookmark_listView)).getRefreshableView();
		waitFor(() -> list.getChildCount() == 1 && texts(list).contains("Offline note"));
		assertEquals(1, db().getBookNoteListByStatus(OFFLINE_STATUS.TO_UPLOAD).size());
		waitFor(() -> db().getBookBrowsingTimesFromDB().size() == 1 && db().getBookReadingRecordFromDB().size() == 1);

		online();
		// Starting the app online uploads the queued note, view and reading record, after which
		// both queue tables are empty and the note is OFFICIAL.
		startApp();
		waitForRequest("POST /api/book/note book_note=[{\"book_id\":\"1\",\"content\":\"Offline note\","
				+ "\"file_time\":\"2024-03-01 08:00:00\",\"page\":2}]");
		waitForRequest("POST /api/book/add_views book_id=1");
		waitFor(() -> db().getBookNoteListByStatus(OFFLINE_STATUS.OFFICIAL).size() == 1
				&& db().getBookBrowsingTimesFromDB().isEmpty() && db().getBookReadingRecordFromDB().isEmpty());
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /api/my/learning_log") && r.contains("\"res_id\":1")));
	}
}
