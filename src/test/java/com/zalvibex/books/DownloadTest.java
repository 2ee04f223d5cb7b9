/*
 * Drives the book download flow from the details screen and the top-bar popup under Robolectric.
 * Each test taps buttons, then waits on the button label, the top-bar count, the book's row in the
 * database, the file on disk and the request lines the stub server records. Holding the server's
 * monitor in a synchronized block stops its replies, so queued, waiting and paused states can be
 * checked before any bytes arrive. A partial download is faked by writing the first 1000 of the
 * server's bytes, and the test then expects a request with range=bytes=1000- and a byte-for-byte
 * match. noTaskRunning, idling the main looper and stepUntil fix the order of background tasks and
 * main-thread messages.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvibex.books.activities.BaseActivity;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.network.DownloadTask;
import com.zalvibex.books.utils.FileCache;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J10: downloading a book from its details page, the download queue and its top-bar popup. */
public class DownloadTest extends AppTestBase {

	/**
	 * The request line the stub records for book 8's file when no range is sent. A resumed request
	 * is this line followed by " range=bytes=N-", and tests compare whole lines.
	 */
	private static final String FILE_8 = "GET /files/books/8_20240105100000.pdf";

	@Test
	public void downloadShowsProgressThenReadAndIsCounted() throws Exception {
		final BookDetailsActivity d = details("8");
		final View ring = d.findViewById(R.id.book_details_progress);
		final View count = d.findViewById(R.id.top_loading_layout);
		assertEquals("Download", button(d));
		d.findViewById(R.id.download_or_delete_btn).performClick();
		// Running one main-looper task at a time lets the check stop while the ring shows a
		// non-zero percentage, before later messages move it on.
		stepUntil(() -> ring.isShown() && !texts(ring).contains("0%"));
		// Only 1% to 99% matches, so a ring still at 0% or already at 100% fails.
		assertTrue(texts(ring).get(0).matches("[1-9][0-9]?%"));
		assertEquals("Downloading", button(d));
		// The count layout holds its label and the number of queued books, here the one book being
		// loaded.
		assertEquals(Arrays.asList("Downloads", "1"), texts(count));
		// Completion shows as the button reading Read with both the ring and the count hidden.
		waitFor(() -> "Read".equals(button(d)) && !ring.isShown() && !count.isShown());
		// The server counts a download only after it succeeds. The missing-file test checks that
		// this request is never sent on failure.
		waitForRequest("POST /api/book/add_downloads/8");
		Book book = db().getBookById("8");
		assertEquals("loaded", book.getDownloadStatus());
		// Comparing the file length with the bytes fetched straight from the file URL shows that
		// the whole book was written.
		assertEquals(serverBytes(book).length, file(book).length());
	}

	@Test
	public void popupPausesAndContinuesFromThePartOnDisk() throws Exception {
		final BookDetailsActivity d = details("8");
		final ListView rows;
		// The click and the popup both happen before any reply, so the pause tap lands before a
		// single byte arrives.
		synchronized (server) { // StubServer answers nothing while its lock is held
			d.findViewById(R.id.download_or_delete_btn).performClick();
			rows = popup(d);
			assertEquals(Arrays.asList("Earth and Space"), texts(rows));
			// img1 on a row toggles the download: here it pauses it, and further down the same tap
			// continues it.
			rows.getChildAt(0).findViewById(R.id.img1).performClick();
			waitFor(() -> texts(rows).contains("Paused") && "Paused".equals(button(d)));
		}
		Book book = db().getBookById("8");
		assertEquals("pause", book.getDownloadStatus());
		File file = file(book);
		// Waits until no thread has a DownloadTask frame, so the task cannot write to the file
		// while the test overwrites it below.
		waitFor(() -> file.exists() && noTaskRunning()); // the task stopped without reading
		shadowOf(Looper.getMainLooper()).idle(); // and its last message is handled
		byte[] all = serverBytes(book);
		// copyOf keeps only the first 1000 bytes, leaving a partial file the continue must
		// complete.
		Files.write(file.toPath(), Arrays.copyOf(all, 1000)); // as if paused after 1000 bytes
		rows.getChildAt(0).findViewById(R.id.img1).performClick();
		waitFor(() -> "Read".equals(button(d)) && !rows.isShown());
		// Continuing asks for the rest from byte 1000. The final file must equal the server's
		// bytes, so the kept part and the rest were joined in order.
		assertTrue(server.requests().contains(FILE_8 + " range=bytes=1000-"));
		assertArrayEquals(all, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void oneBookLoadsAtATimeAndThePopupStartsAWaitingOneFirstOrDeletesIt() throws Exception {
		final BookDetailsActivity a = details("8"), b = details("5"), c = details("3");
		synchronized (server) { // StubServer answers nothing while its lock is held
			// All three taps happen while replies are held, so book 8 starts loading and books 5
			// and 3 are queued behind it.
			for (BookDetailsActivity x : Arrays.asList(a, b, c)) {
				x.findViewById(R.id.download_or_delete_btn).performClick();
			}
			final ListView rows = popup(c);
			// The loading book's row shows only its title, and each queued row shows its title
			// followed by Waiting.
			assertEquals(Arrays.asList("Earth and Space", "Physics: Motion and Forces", "Waiting", "Geometry Basics",
					"Waiting"), texts(rows));
			assertEquals("Waiting", button(b));
			// img2 on a waiting row removes it: the row and the database entry for book 3 go, its
			// button returns to Download and the count drops from 3 to 2.
			row(rows, "Geometry Basics").findViewById(R.id.img2).performClick();
			waitFor(() -> !texts(rows).contains("Geometry Basics") && "Download".equals(button(c)));
			assertEquals("2", ((TextView) c.findViewById(R.id.top_loading_count_text)).getText().toString());
			assertNull(db().getBookById("3"));
			// img1 on a waiting row starts it ahead of the loading one. That is why the file
			// requests below run 8, then 5, then 8 again.
			row(rows, "Physics: Motion and Forces").findViewById(R.id.img1).performClick();
		}
		waitFor(() -> "Read".equals(button(a)) && "Read".equals(button(b)));
		List<String> files = new ArrayList<String>();
		for (String line : server.requests()) {
			if (line.startsWith("GET /files/")) {
				files.add(line);
			}
		}
		// Book 8 is requested a second time without a range, because no bytes of it had arrived
		// while the replies were held.
		assertEquals(Arrays.asList(FILE_8, "GET /files/books/5_20240105100000.pdf", FILE_8), files);
	}

	@Test
	public void loadedBookIsDeletedAndANewerFileOnTheServerIsOffered() throws Exception {
		// download returns the details screen once the book is loaded.
		final BookDetailsActivity d = download("8");
		File old = file(db().getBookById("8"));
		final View second = d.findViewById(R.id.read_book_btn);
		second.performClick(); // on a loaded book this button deletes it
		// Deleting brings the label back to Download and hides the second button.
		waitFor(() -> "Download".equals(button(d)) && !second.isShown());
		assertNull(db().getBookById("8"));
		assertFalse(old.exists());

		// Loads the book again so a loaded copy exists before the server's file time changes.
		d.findViewById(R.id.download_or_delete_btn).performClick();
		waitFor(() -> "Read".equals(button(d)));
		// A newer file_time on the server makes a fresh details screen offer Download again and
		// show the update marker.
		server.book("8").put("file_time", "2024-06-01 08:00:00");
		final BookDetailsActivity again = details("8");
		assertEquals("Download again", button(again));
		assertTrue(again.findViewById(R.id.updateView).isShown());
		again.findViewById(R.id.download_or_delete_btn).performClick();
		waitFor(() -> "Read".equals(button(again)));
		Book book = db().getBookById("8");
		// The new download stores the server's new file_time on the book.
		assertEquals("2024-06-01 08:00:00", book.getFile_time());
		assertEquals(serverBytes(book).length, file(book).length());
	}

	@Test
	public void fileTheServerLacksLeavesTheBookUnloadedAndUncounted() throws Exception {
		final BookDetailsActivity d = details("8");
		// The deleted flag makes the stub lack the file. The request is still made, but the book
		// is neither stored, counted nor left on disk.
		server.book("8").put("deleted", true);
		d.findViewById(R.id.download_or_delete_btn).performClick();
		waitFor(() -> db().getBookById("8") == null && "Download".equals(button(d))
				&& !d.findViewById(R.id.top_loading_layout).isShown());
		assertTrue(server.requests().contains(FILE_8));
		assertFalse(server.requests().contains("POST /api/book/add_downloads/8"));
		// An empty books directory shows that no partial file was kept.
		assertEquals(0, FileCache.getBooksDirectory(d).list().length);
	}

	@Test
	public void mainResumesAnUnfinishedDownloadButNotAPausedOne() throws Exception {
		download("8");
		download("5");
		download("3");
		// as an earlier run left them: 8 stopped after 1000 bytes, 3 paused
		Book book = db().getBookById("8");
		byte[] all = serverBytes(book);
		Files.write(file(book).toPath(), Arrays.copyOf(all, 1000));
		// A loading status with a partial file mimics a download cut off by an exit. Book 5 stays
		// loaded and book 3 is marked paused.
		status("8", "loading");
		status("3", "pause");
		// Only the requests made after this point, that is after the app starts, are examined
		// below.
		final int before = server.requests().size();
		final BaseActivity main = startApp();
		waitFor(() -> "loaded".equals(db().getBookById("8").getDownloadStatus()));
		assertArrayEquals(all, Files.readAllBytes(file(book).toPath()));
		List<String> after = server.requests().subList(before, server.requests().size());
		// Startup resumes only book 8, asking for the rest from byte 1000.
		assertTrue(after.contains(FILE_8 + " range=bytes=1000-"));
		// Book 5 is already loaded and book 3 is paused, so neither file may be fetched.
		assertFalse(after.toString().contains("GET /files/books/5_") || after.toString().contains("GET /files/books/3_"));
		assertEquals("pause", db().getBookById("3").getDownloadStatus());
		// The count in the main screen's top bar settles at 1 once book 8 has loaded.
		waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.top_loading_count_text)).getText().toString()));
	}

	@Test
	public void bookStartedAheadOfTheLoadingOneGetsItQueuedOnceWhenItsTaskEnds() throws Exception {
		download("8");
		status("8", "pause"); // paused with its whole file on disk: the server answers 416 and it loads again
		// The whole file's length is where the continue request below starts its range.
		final long length = file(db().getBookById("8")).length();
		final BookDetailsActivity a = details("8"), b = details("5");
		synchronized (server) { // StubServer answers nothing while its lock is held
			final ListView rows = popup(a);
			// The first tap continues the paused book 8. Book 5 is then started, and tapping its
			// row starts it ahead of 8.
			row(rows, "Earth and Space").findViewById(R.id.img1).performClick();
			b.findViewById(R.id.download_or_delete_btn).performClick();
			waitFor(() -> texts(rows).contains("Physics: Motion and Forces"));
			row(rows, "Physics: Motion and Forces").findViewById(R.id.img1).performClick();
		}
		waitFor(() -> "loaded".equals(db().getBookById("8").getDownloadStatus())
				&& "loaded".equals(db().getBookById("5").getDownloadStatus()));
		List<String> files = new ArrayList<String>();
		for (String line : server.requests()) {
			if (line.startsWith("GET /files/")) {
				files.add(line);
			}
		}
		// The expected order is the first full download of 8, the ranged continue, book 5, then 8
		// once more after 5's task ends.
		assertEquals(Arrays.asList(FILE_8, FILE_8 + " range=bytes=" + length + "-", "GET /files/books/5_20240105100000.pdf",
				FILE_8), files);
	}

	@Test
	public void serverWithoutRangesOrLengthsStillGivesTheWholeBook() throws Exception {
		// This flag makes the stub ignore ranges and send no lengths, so the end of the stream
		// alone completes a download.
		server.plainFiles = true;
		download("8"); // the length is unknown: the end of the file completes it
		Book book = db().getBookById("8");
		byte[] all = serverBytes(book);
		assertArrayEquals(all, Files.readAllBytes(file(book).toPath()));
		Files.write(file(book).toPath(), Arrays.copyOf(all, 1000)); // as if paused after 1000 bytes
		status("8", "pause");
		final BookDetailsActivity d = details("8");
		popup(d).getChildAt(0).findViewById(R.id.img1).performClick();
		waitFor(() -> "Read".equals(button(d)));
		// The continue still asks for a range, and the full reply must replace the 1000-byte part
		// instead of being added to it.
		assertTrue(server.requests().contains(FILE_8 + " range=bytes=1000-"));
		assertArrayEquals(all, Files.readAllBytes(file(book).toPath())); // the whole file replaced the part
	}

	/**
	 * Writes a download status straight into the database to set up the state of an earlier run.
	 */
	private static void status(String id, String status) {
		Book book = db().getBookById(id);
		book.setDownloadStatus(status);
		db().createOrUpdateBookToDB(book);
	}
	/** True once no download task runs on any thread. */
	private static boolean noTaskRunning() {
		// Returns false as soon as any thread's stack holds a frame of DownloadTask, so true means
		// no such task is running at that moment.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(DownloadTask.class.getName())) {
					return false;
				}
			}
		}
		return true;
	}

	static File file(Book book) {
		// The book's path under the books directory, named by getLoadingNameFromUrl. The tests
		// read and write both partial and whole files here.
		return new File(FileCache.getBooksDirectory(RuntimeEnvironment.getApplication()), book.getLoadingNameFromUrl());
	}

	private static byte[] serverBytes(Book book) throws Exception {
		// Reads every byte of the book's file URL in one go, giving the content the download must
		// reproduce.
		try (InputStream in = new URL(book.getFile()).openStream()) {
			return in.readAllBytes();
		}
	}
	/** The extras BooksUtil.startBookDetailActivity puts. */
	/** Taps the top-bar download count; gives the rows of the popup it opens. */
	private static ListView popup(BaseActivity activity) throws Exception {
		// The popup opens from the count layout, which appears only while books are queued.
		waitFor(() -> activity.findViewById(R.id.top_loading_layout).isShown());
		activity.findViewById(R.id.top_loading_layout).performClick();
		// The popup is taken as the application's most recent PopupWindow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final ListView rows = (ListView) popup.getContentView().findViewById(R.id.top_loading_listview);
		// The list fills after layout, so an empty list would make the callers' getChildAt calls
		// fail.
		waitFor(() -> rows.getChildCount() > 0);
		return rows;
	}

	private static View row(ListView rows, String name) {
		// Only the rows that have child views are searched. The first whose texts include the name
		// is returned.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (texts(rows.getChildAt(i)).contains(name)) {
				return rows.getChildAt(i);
			}
		}
		// Failing with the row texts shows which titles were present instead.
		throw new AssertionError("no row " + name + " in " + texts(rows));
	}

	/** Like waitFor, but runs the main looper one task at a time, so passing states are seen. */
	private static void stepUntil(Callable<Boolean> condition) throws Exception {
		// Fifteen seconds after the start the assertion fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			// When the main looper is idle, a 5 ms sleep lets background threads post work.
			// Otherwise exactly one task runs before the condition is checked again.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}
}
