/*
 * Tests the PDF reader, which is opened from the details screen of a downloaded book. read taps
 * the details button and builds the reader from the intent it started, openReader downloads the
 * book first, and pageText reads the current/total page field. The tests cover page buttons, typed
 * page numbers, the thumbnail strip, zoom, the view and learning-log reports to the server,
 * reopening at the last page, bitmap size on a dense screen and a file that is not a PDF.
 * readerView searches the view tree depth-first for the MainReaderView.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MainPreviewAdapter;
import com.artifex.mupdfdemo.MainReaderView;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.ZalvibexPdfActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J12: the reader, opened from the details of a book downloaded through the app. */
public class ReaderTest extends AppTestBase {
	/** Taps "Read" and builds the reader from the intent the details made. */
	static ActivityController<ZalvibexPdfActivity> read(BookDetailsActivity details) throws Exception {
		// On a loaded book this button reads Read, and the tap starts the reader intent that
		// nextStarted captures.
		details.findViewById(R.id.download_or_delete_btn).performClick();
		return Robolectric.buildActivity(ZalvibexPdfActivity.class,
				nextStarted(details, ZalvibexPdfActivity.class)).setup();
	}

	static ZalvibexPdfActivity openReader(String bookId) throws Exception {
		// download waits until the book is loaded, so the button opens the reader.
		return read(download(bookId)).get();
	}

	static String pageText(ZalvibexPdfActivity reader) {
		return ((EditText) reader.findViewById(R.id.text_page_num)).getText().toString();
	}

	static void typePage(ZalvibexPdfActivity reader, String text) {
		EditText page = (EditText) reader.findViewById(R.id.text_page_num);
		page.setText(text);
		// Fires the Go editor action as a keyboard would, which is when the field's text is
		// applied.
		page.onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	private static MainReaderView readerView(View view) {
		if (view instanceof MainReaderView) {
			return (MainReaderView) view;
		}
		// The instanceof test in the loop condition ends the search at leaf views. The first match
		// found depth-first is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			MainReaderView found = readerView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void opensDownloadedBookTurnsPagesZoomsFollowsThumbnailsAndRestoresLastPage() throws Exception {
		// Twelve pages give the strip and the first, last, next and previous buttons room to move.
		server.book("1").put("pages", 12);
		BookDetailsActivity details = download("1");
		ActivityController<ZalvibexPdfActivity> controller = read(details);
		final ZalvibexPdfActivity reader = controller.get();
		// The field reads current/total with pages counted from 1.
		assertEquals("1/12", pageText(reader));
		assertTrue(texts(reader.getWindow().getDecorView()).contains("Algebra I"));
		reader.findViewById(R.id.img_next).performClick();
		assertEquals("2/12", pageText(reader));
		reader.findViewById(R.id.img_goto_last).performClick();
		assertEquals("12/12", pageText(reader));
		reader.findViewById(R.id.img_prev).performClick();
		assertEquals("11/12", pageText(reader));
		reader.findViewById(R.id.img_goto_start).performClick();
		assertEquals("1/12", pageText(reader));
		typePage(reader, "9");
		assertEquals("9/12", pageText(reader));

		// seven thumbnails show: the strip keeps the page third from the left and marks it
		ViewPager strip = (ViewPager) reader.findViewById(R.id.preview_viewpager);
		// For page 9 the strip's current item is 5, and the red mark sits on thumbnail 8, the
		// zero-based index of page 9.
		assertEquals(5, strip.getCurrentItem());
		final MainPreviewAdapter thumbnails = (MainPreviewAdapter) strip.getAdapter();
		waitFor(() -> thumbnails.getItem(6).getView() != null);
		assertEquals(Color.RED, ((ColorDrawable) thumbnails.getItem(8).getView().getBackground()).getColor());
		// Tapping thumbnail 6 opens page 7 and moves the red mark to that thumbnail.
		thumbnails.getItem(6).getView().findViewById(R.id.imageview_preview).performClick();
		assertEquals("7/12", pageText(reader));
		assertEquals(Color.RED, ((ColorDrawable) thumbnails.getItem(6).getView().getBackground()).getColor());

		// zoom once the page is drawn
		final MainReaderView doc = readerView(reader.getWindow().getDecorView());
		// The page counts as drawn once its view exists and the ImageView in it has a drawable.
		waitFor(() -> doc.getNeedView(6) != null && ((ImageView) ((ViewGroup) doc.getNeedView(6)).getChildAt(0)).getDrawable() != null);
		final View page = doc.getNeedView(6);
		// Zooming in must widen the page, and zooming out must return it to exactly this width.
		final int width = page.getWidth();
		reader.findViewById(R.id.img_zoom_in).performClick();
		waitFor(() -> page.getWidth() > width);
		reader.findViewById(R.id.img_zoom_out).performClick();
		waitFor(() -> page.getWidth() == width);

		// Opening the book reports a view and a learning-log entry with res_id 1 to the server.
		waitForRequest("POST /api/book/add_views book_id=1");
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /api/my/learning_log res_type=book&")
				&& r.contains("\"res_id\":1")));
		controller.pause().stop().destroy();
		// A new reader built from the same details screen opens at page 7 again.
		assertEquals("7/12", pageText(read(details).get()));
	}

	@Test
	@Config(qualifiers = "+hdpi")
	public void thumbnailsFitTheirStripOnADenseScreen() throws Exception {
		startApp();
		ZalvibexPdfActivity reader = openReader("3");
		final ViewPager strip = (ViewPager) reader.findViewById(R.id.preview_viewpager);
		final MainPreviewAdapter thumbnails = (MainPreviewAdapter) strip.getAdapter();
		// A one-element array lets the lambda keep the image view it found.
		final ImageView[] first = new ImageView[1];
		waitFor(() -> thumbnails.getItem(0).getView() != null
				&& (first[0] = (ImageView) thumbnails.getItem(0).getView().findViewById(R.id.imageview_preview)).getDrawable() != null);
		// The bitmap must be taller than zero and no taller than the strip that holds it.
		int height = ((BitmapDrawable) first[0].getDrawable()).getBitmap().getHeight();
		assertTrue(height + " px in a strip of " + strip.getHeight(), height > 0 && height <= strip.getHeight());
	}

	@Test
	public void pageNumberFieldClampsOutOfRangeEmptyTextRestoresCurrentPageAndLettersAreRefused() throws Exception {
		ZalvibexPdfActivity reader = openReader("3");
		// 99 clamps to the last page and 0 to the first. Empty text brings back the current page,
		// and 2/3 is taken as page 2.
		typePage(reader, "99");
		assertEquals("3/3", pageText(reader));
		typePage(reader, "0");
		assertEquals("1/3", pageText(reader));
		typePage(reader, "");
		assertEquals("1/3", pageText(reader));
		typePage(reader, "2/3");
		assertEquals("2/3", pageText(reader));
		EditText page = (EditText) reader.findViewById(R.id.text_page_num);
		// A letter key leaves the text unchanged, while a digit key adds one character to the
		// three of 2/3.
		page.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals("2/3", pageText(reader));
		page.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		assertEquals(4, pageText(reader).length()); // a digit goes in
	}

	@Test
	public void fileThatIsNotAPdfFinishesTheReader() throws Exception {
		BookDetailsActivity details = download("3");
		// The only downloaded book is the single file in the Books folder under the app's files
		// directory.
		File book = new File(details.getFilesDir(), "Books").listFiles()[0];
		// Overwriting it with plain text makes the reader fail to open it.
		try (FileWriter out = new FileWriter(book)) {
			out.write("not a pdf");
		}
		ZalvibexPdfActivity reader = read(details).get();
		// The reader finishes itself and shows the Book not available toast.
		assertTrue(reader.isFinishing());
		assertEquals("Book not available", ShadowToast.getTextOfLatestToast());
	}
}
