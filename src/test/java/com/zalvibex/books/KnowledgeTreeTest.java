/*
 * Tests the knowledge tree search screen. It is opened for a result from the main screen's left
 * menu and shows four ListViews in a ViewFlipper, with each level fetched from the stub server's
 * knowledge data. Tests edit that data in place through JSONPath and switch the stub's status code
 * to make requests fail. openSearch must run first, because it sets the main, search and flipper
 * fields that the list and nextLevel helpers read. The picked point is handed back to the main
 * screen by hand, because Robolectric does not deliver activity results on its own.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONPath;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.knowledgetree.KnowledgeSearchActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19: the knowledge tree from the left menu, four levels from the knowledge server, the picked point. */
public class KnowledgeTreeTest extends AppTestBase {

	/**
	 * Set by openSearch and read by every test after it.
	 */
	private MainActivity main;
	private KnowledgeSearchActivity search;
	private ViewFlipper flipper;

	@Test
	public void browseFourLevelsBackAndPickAPointThatTheFragmentShows() throws Exception {
		// "One variable" has points under it, which the fourth and last level offers no arrow to
		((JSONArray) JSONPath.eval(server.data(), "$.knowledge[0][2][0][2][0][2][0]")).add(JSON.parseArray("[[\"11111\", \"Fractions\"]]"));
		// The returned request is needed later to deliver the search result back to main.
		IntentForResult request = openSearch();
		assertEquals(Arrays.asList("Mathematics", "Science", "Languages"), texts(list(R.id.listView1)));
		nextLevel(R.id.listView1, 0, 1);
		// Each deeper level starts with a Back row ahead of its items.
		assertEquals(Arrays.asList("Back", "Algebra", "Geometry"), texts(flipper.getCurrentView()));
		// Back from the second level returns the flipper to its first child.
		search.findViewById(R.id.backward2).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		nextLevel(R.id.listView1, 0, 1);
		nextLevel(R.id.listView2, 0, 2);
		nextLevel(R.id.listView3, 0, 3);
		assertEquals(Arrays.asList("One variable", "Systems"), texts(list(R.id.listView4)));
		// The fourth level is the last, so its rows hide the arrow image.
		assertFalse(list(R.id.listView4).getChildAt(0).findViewById(R.id.know_image).isShown());
		// Picking row 1 of the last level ends the search screen with RESULT_OK.
		list(R.id.listView4).performItemClick(list(R.id.listView4).getChildAt(1), 1, 1);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The result intent is given to main together with the intent of the original request.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		// The menu then contains the text 1112 from the picked point.
		assertTrue(texts(main.findViewById(R.id.menu_main)).contains("1112"));
	}

	@Test
	public void serverErrorToastsStaysOnLevelAndClosesTheFirstLevel() throws Exception {
		IntentForResult request = openSearch();
		// A 503 from the stub shows the timeout toast, and the flipper stays on the first level.
		server.knowledgeStatus = 503;
		list(R.id.listView1).getChildAt(1).findViewById(R.id.know_image).performClick();
		waitFor(() -> "The network timed out".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, flipper.getDisplayedChild());
		server.knowledgeStatus = 200;
		// With the status back to 200, the same arrow now opens the next level.
		nextLevel(R.id.listView1, 1, 1);
		assertEquals(Arrays.asList("Back", "Physics", "Chemistry"), texts(flipper.getCurrentView()));

		server.knowledgeStatus = 503;
		ShadowToast.reset();
		main.findViewById(R.id.knowledge_search_btn).performClick();
		// The new search screen's first-level fetch fails, so it finishes itself with
		// RESULT_CANCELED after the toast.
		search = Robolectric.buildActivity(KnowledgeSearchActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> search.isFinishing());
		assertEquals("The network timed out", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
	}

	@Test
	public void replyThatIsNoCategoryListClosesTheProgressAndTheCategoryCanBeTriedAgain() throws Exception {
		openSearch();
		// The children of the second top-level category, into which an empty point is pushed.
		JSONArray science = (JSONArray) JSONPath.eval(server.data(), "$.knowledge[1][2]");
		science.add(new JSONArray()); // a point without id or name: the server answers an error
		list(R.id.listView1).getChildAt(1).findViewById(R.id.know_image).performClick();
		// Waits until the request for that category is recorded, then until the progress dialog
		// has closed.
		waitForRequest("GET /api/v1/knowledge knowledge=2");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Removing the empty point at index 2, after Physics and Chemistry, lets the retry
		// succeed.
		science.remove(2);
		nextLevel(R.id.listView1, 1, 1);
		assertEquals(Arrays.asList("Back", "Physics", "Chemistry"), texts(flipper.getCurrentView()));
	}

	/** Starts the app, opens "Knowledge tree" from the left menu and its search screen with the first level loaded. */
	private IntentForResult openSearch() throws Exception {
		main = startApp();
		ListView menu = (ListView) main.findViewById(R.id.books_category_list);
		// Item 6 of the left menu opens the knowledge tree, with 6 given as both position and id.
		menu.performItemClick(menu.getChildAt(6), 6, 6);
		// The search button exists only once that menu item's view is shown.
		waitFor(() -> main.findViewById(R.id.knowledge_search_btn) != null);
		main.findViewById(R.id.knowledge_search_btn).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// Guards that the for-result intent targets the search screen before it is built from that
		// intent.
		assertEquals(KnowledgeSearchActivity.class.getName(), request.intent.getComponent().getClassName());
		search = Robolectric.buildActivity(KnowledgeSearchActivity.class, request.intent).setup().get();
		flipper = (ViewFlipper) search.findViewById(R.id.knowflipper);
		// The first level is ready once its three categories are listed.
		waitFor(() -> list(R.id.listView1).getChildCount() == 3);
		return request;
	}

	private ListView list(int id) {
		return (ListView) search.findViewById(id);
	}

	/** Taps the arrow of a row and waits for the next level to show. */
	private void nextLevel(int listId, int row, final int level) throws Exception {
		// Only the arrow image descends a level, not a tap on the row itself.
		list(listId).getChildAt(row).findViewById(R.id.know_image).performClick();
		// Waits until the flipper shows the wanted level and the ListView, the second child of
		// that level's view, has rows.
		waitFor(() -> flipper.getDisplayedChild() == level && ((ListView) ((android.view.ViewGroup) flipper.getCurrentView())
				.getChildAt(1)).getChildCount() > 0);
	}
}
