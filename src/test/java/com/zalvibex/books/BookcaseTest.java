/*
 * Checks the bookcase tab of downloaded books: books are downloaded through their details screens,
 * the app is started, and the bookcase grid's titles are compared in order. file(), imported from
 * DownloadTest, maps a database book to a File, which the delete paths check no longer exists. One
 * test changes server records before startup to see how the bookcase marks changed and removed
 * books, and one starts with no downloads to reach the empty-bookcase dialog.
 */
package com.zalvibex.books;

import static com.zalvibex.books.DownloadTest.*;
import static org.junit.Assert.*;

import android.app.DialogFragment;
import android.view.View;
import android.widget.GridView;

import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.fragments.BookCaseFragment;
import com.zalvibex.books.fragments.FlippedLearningFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J11: the bookcase of downloaded books. */
public class BookcaseTest extends AppTestBase {

	/**
	 * Physics is book 5 and Earth is book 8, as the details calls below show.
	 */
	private static final String PHYSICS = "Physics: Motion and Forces", EARTH = "Earth and Space";

	@Test
	public void bookcaseListsDownloadsByTimeFollowsThemAndDeletesOnLongPress() throws Exception {
		// Both details screens stay alive, so their buttons can be pressed and read later.
		final BookDetailsActivity earth = details("8"), physics = details("5");
		synchronized (server) { // StubServer answers nothing while its lock is held
			earth.findViewById(R.id.download_or_delete_btn).performClick();
			physics.findViewById(R.id.download_or_delete_btn).performClick();
			// Earth was queued first, yet the grid is expected to list Physics first.
			physics.findViewById(R.id.download_or_delete_btn).performClick(); // a waiting book starts first
		}
		waitFor(() -> "Read".equals(button(earth)) && "Read".equals(button(physics)));
		MainActivity main = startApp();
		final GridView grid = bookcase(main);
		waitFor(() -> texts(grid).equals(Arrays.asList(PHYSICS, EARTH)));
		// Once shown, the bookcase asks the server about its books in a single request, ids joined
		// by commas.
		waitForRequest("GET /api/my/download/book book_id=5,8");

		// A book downloaded while the bookcase is shown appears at its end without a refresh.
		download("3");
		waitFor(() -> texts(grid).equals(Arrays.asList(PHYSICS, EARTH, "Geometry Basics")));
		earth.findViewById(R.id.read_book_btn).performClick(); // deletes the loaded book
		waitFor(() -> texts(grid).equals(Arrays.asList(PHYSICS, "Geometry Basics")));

		// The file is taken before the delete, because the book's row is gone afterwards.
		File file = file(db().getBookById("5"));
		// A long press shows the delete control only on the pressed cell, as the check on cell 1
		// confirms.
		grid.getChildAt(0).performLongClick();
		final View delete = grid.getChildAt(0).findViewById(R.id.text_del_book);
		waitFor(delete::isShown);
		assertFalse(grid.getChildAt(1).findViewById(R.id.text_del_book).isShown());
		delete.performClick();
		waitFor(() -> texts(grid).equals(Arrays.asList("Geometry Basics")));
		assertNull(db().getBookById("5"));
		assertFalse(file.exists());
	}

	@Test
	public void serverCheckFlagsChangedBooksAndDropsRemovedOnesOnTap() throws Exception {
		download("5");
		download("8");
		download("3");
		File file = file(db().getBookById("3"));
		// A new file_time for book 8 and a deletion of book 3 on the server, made before startup,
		// are what the check should flag; book 5 stays unchanged.
		server.book("8").put("file_time", "2024-06-01 08:00:00");
		server.book("3").put("deleted", true);
		MainActivity main = startApp();
		final GridView grid = bookcase(main);
		// Cells 1 and 2 are Earth and Geometry Basics, in download order.
		waitFor(() -> flagged(grid, 1) && flagged(grid, 2));
		assertFalse(flagged(grid, 0));

		// Tapping a book the server removed shows a toast and deletes its row and file instead of
		// opening it.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("This book has been removed from the server", ShadowToast.getTextOfLatestToast());
		waitFor(() -> texts(grid).equals(Arrays.asList(PHYSICS, EARTH)));
		assertNull(db().getBookById("3"));
		assertFalse(file.exists());

		// A changed book, unlike a removed one, still opens its details.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("8", nextStarted(main, BookDetailsActivity.class).getStringExtra("book_id"));
	}

	@Test
	public void emptyBookcaseOffersTheBookstore() throws Exception {
		final MainActivity main = startApp();
		bookcase(main);
		// The empty bookcase adds a dialog fragment under this tag; its dialog shows later, hence
		// the wait.
		final DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("no_data_dialog");
		waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
		View view = dialog.getView();
		assertEquals(Arrays.asList("Your bookcase is empty", "Find books to read in the bookstore.", "Go to the bookstore"),
				texts(view));
		view.findViewById(R.id.studyBtn).performClick();
		// The button must both remove the dialog and bring up the bookstore fragment.
		waitFor(() -> !dialog.isAdded() && main.getFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof FlippedLearningFragment && f.isAdded()));
	}

	/**
	 * A book counts as flagged when its reload icon is shown.
	 */
	private static boolean flagged(GridView grid, int position) {
		return grid.getChildAt(position).findViewById(R.id.img_reload).isShown();
	}

	/** Taps "Bookcase" in the left menu; gives the bookcase's grid. */
	private static GridView bookcase(MainActivity main) throws Exception {
		// Position 2 of the left menu is the bookcase.
		return ((PullToRefreshGridView) tab(main, 2, BookCaseFragment.class).findViewById(R.id.grid_view)).getRefreshableView();
	}
}
