/*
 * Drives the book details screen against the stub server. Each test reaches a BookDetailsActivity,
 * either through the left menu's search and a tap on a result or by building it from an intent,
 * then checks what it shows and which activity it starts next. The field main keeps the
 * MainActivity that open() launched, so a later tab() call and refresh act on that same activity.
 * Two tests stop the server to follow the offline paths: one with a copy of the book in the
 * database, one without. Each started activity is found through nextStarted and then built by
 * hand, because Robolectric only records the intent.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.BookListActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.activities.PrimerApp;
import com.zalvibex.books.fragments.MyFavoriteFragment;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.stubserver.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8 the book details, J9 favourites, and the details' "no book" and offline paths. */
public class BookDetailsTest extends AppTestBase {

	/**
	 * Set by open(), which each test that calls it overwrites; only the favourites test reads it,
	 * to switch tabs and refresh in the activity the details were reached from.
	 */
	private MainActivity main;

	@Test
	public void detailsShowTheBookAndTagsSearchAndRecommendationsOpenTheirBook() throws Exception {
		// Position 1 of the "History" results; the recommendation check below expects this book's
		// first recommendation to have id 13.
		final BookDetailsActivity details = open("History", 1);
		// The title arrives asynchronously, so the other texts are read only once it is filled.
		waitFor(() -> texts(details.findViewById(R.id.book_details_title)).contains("World History I"));
		List<String> shown = texts(details.getWindow().getDecorView());
		assertTrue(shown.containsAll(Arrays.asList("World History I", "David Chen", "Publisher: Atlas Learning",
				"Published: 2022-09-01", "Language: English", "Downloads: 25", "Remove from favourites", "Download")));
		// trim() lets the check ignore any whitespace around the abstract.
		assertEquals("World History I by David Chen. 6 pages.",
				((TextView) details.findViewById(R.id.book_abstract_content)).getText().toString().trim());
		final ImageView cover = (ImageView) details.findViewById(R.id.book_details_img);
		// The cover loads apart from the text fields, so it gets its own wait.
		waitFor(() -> cover.getDrawable() != null);

		GridView tags = (GridView) details.findViewById(R.id.book_details_digest);
		assertEquals(Arrays.asList("history", "textbook"), texts(tags));
		// Tapping the first tag starts a keyword list, with the tag as its parameter and
		// SEARCH_WORD as its category.
		tags.performItemClick(tags.getChildAt(0), 0, 0);
		Intent search = nextStarted(details, BookListActivity.class);
		assertEquals("history", search.getStringExtra("URL_PARAMS"));
		assertEquals(BookListActivity.URL_CATEGORY.SEARCH_WORD.getIndex(), search.getIntExtra("URL_CATEGORY_KEY", 0));

		GridView recommended = recommended(details);
		assertEquals("World History II", texts(recommended.getChildAt(0)).get(0));
		recommended.performItemClick(recommended.getChildAt(0), 0, 0);
		// A recommendation opens another details screen, with the recommended book's id in
		// book_id.
		assertEquals("13", nextStarted(details, BookDetailsActivity.class).getStringExtra("book_id"));
	}

	@Test
	public void favouriteAddedInDetailsIsListedInFavouritesAndRemovedAgain() throws Exception {
		// Position 0 of the "Wonderland" results is book 24, as the favourite request checked
		// below shows.
		final BookDetailsActivity details = open("Wonderland", 0);
		final TextView button = (TextView) details.findViewById(R.id.book_collection_btn);
		// Waiting for exactly one title text ensures the details have loaded before the button's
		// first label is read.
		waitFor(() -> texts(details.findViewById(R.id.book_details_title)).size() == 1);
		assertEquals("Add to favourites", button.getText().toString());
		button.performClick();
		waitFor(() -> "Remove from favourites".equals(button.getText().toString()));
		// The add is sent as a POST naming the resource type and the book's id.
		assertTrue(server.requests().contains("POST /api/my/favorite/add res_type=book&res_id=24"));

		// Position 3 of the left menu is the favourites tab, whose grid loads from the server
		// after the add.
		View favourites = tab(main, 3, MyFavoriteFragment.class);
		final GridView grid = ((PullToRefreshGridView) favourites.findViewById(R.id.grid_view)).getRefreshableView();
		waitFor(() -> grid.getChildCount() > 0);
		assertEquals("Alice's Adventures in Wonderland", texts(grid.getChildAt(0)).get(0));

		// The details activity is still alive, so the same button turns the favourite off again.
		button.performClick();
		waitFor(() -> "Add to favourites".equals(button.getText().toString()));
		// The top bar's refresh reloads the grid; the wait holds once its first cell shows
		// Economics for Teens rather than the removed book.
		main.findViewById(R.id.top_menu_right_refresh).performClick();
		waitFor(() -> grid.getChildCount() > 0 && texts(grid.getChildAt(0)).contains("Economics for Teens"));
	}

	@Test
	public void aBookGoneFromTheServerShowsNoBook() throws Exception {
		BookDetailsActivity details = open("History", 1);
		GridView recommended = recommended(details);
		// Book 13 is marked deleted only after the recommendations arrived, so the tap still opens
		// its details, whose own load then finds nothing.
		server.book("13").put("deleted", true);
		recommended.performItemClick(recommended.getChildAt(0), 0, 0);
		BookDetailsActivity gone = Robolectric.buildActivity(BookDetailsActivity.class,
				nextStarted(details, BookDetailsActivity.class)).setup().get();
		// Besides the toast, both action buttons must be INVISIBLE exactly, not GONE.
		waitFor(() -> ShadowToast.showedToast("This book does not exist"));
		assertEquals(View.INVISIBLE, gone.findViewById(R.id.download_or_delete_btn).getVisibility());
		assertEquals(View.INVISIBLE, gone.findViewById(R.id.book_collection_btn).getVisibility());
	}

	@Test
	public void withTheServerUnreachableADownloadedBookShowsFromTheDatabase() throws Exception {
		BookDetailsActivity details = open("History", 1);
		GridView recommended = recommended(details);
		Book stored = (Book) recommended.getAdapter().getItem(0); // World History II, as the server sent it
		// Saving the copy marked as loaded lets the offline screen treat it as downloaded, hence
		// the Read label asserted below.
		stored.setDownloadStatus("loaded");
		((PrimerApp) details.getApplication()).getDataBaseHelper().createOrUpdateBookToDB(stored);
		// From here the next details screen can only get its data from the database; the toast
		// still reports the failed load.
		StubServer.stop();
		recommended.performItemClick(recommended.getChildAt(0), 0, 0);
		final BookDetailsActivity offline = Robolectric.buildActivity(BookDetailsActivity.class,
				nextStarted(details, BookDetailsActivity.class)).setup().get();
		waitFor(() -> texts(offline.findViewById(R.id.book_details_title)).contains("World History II"));
		assertEquals("David Chen", ((TextView) offline.findViewById(R.id.book_details_author)).getText().toString());
		assertEquals("Read", ((TextView) offline.findViewById(R.id.download_or_delete_btn)).getText().toString());
		assertTrue(ShadowToast.showedToast("Could not load data"));
	}

	@Test
	public void withTheServerUnreachableAndNoCopyTheButtonAndCoverOnlySayTheDownloadFailed() throws Exception {
		// With no server and nothing stored, book 1 has no data at all.
		StubServer.stop();
		BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class,
				new Intent().putExtra("book_id", "1").putExtra("SEQ_ID", "1")).setup().get();
		// The loading dialog is taken right after setup; the clicks wait until it closes, so they
		// run after the failed load is handled.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		details.findViewById(R.id.download_or_delete_btn).performClick();
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes the second check prove that the cover tap showed its own
		// toast, not the button's.
		ShadowToast.reset();
		details.findViewById(R.id.book_details_img).performClick();
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
	}

	/** From the left menu's search, the result list, then a tap on the book at this position. */
	private BookDetailsActivity open(String keyword, final int position) throws Exception {
		// Each call starts the app anew.
		main = startApp();
		EditText edit = (EditText) main.findViewById(R.id.search_text);
		edit.setText(keyword);
		main.findViewById(R.id.search_button).performClick();
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class, nextStarted(main, BookListActivity.class))
				.setup().get();
		final GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.more_course)).getRefreshableView();
		// Waiting for more children than the position ensures the cell to tap exists.
		waitFor(() -> grid.getChildCount() > position);
		grid.performItemClick(grid.getChildAt(position), position, position);
		return Robolectric.buildActivity(BookDetailsActivity.class, nextStarted(list, BookDetailsActivity.class))
				.setup().get();
	}

	/**
	 * Waits for at least one recommendation cell, since the callers read or tap cell 0.
	 */
	private static GridView recommended(BookDetailsActivity details) throws Exception {
		final GridView grid = (GridView) details.findViewById(R.id.book_details_recommend);
		waitFor(() -> grid.getChildCount() > 0);
		return grid;
	}
}
