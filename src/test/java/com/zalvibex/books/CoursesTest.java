/*
 * Covers the course screens: the main activity's two course grids, the more-courses list, course
 * search by id or by name, enrolment through the top bar's dialog, and chapters with their
 * resources. Tests change the stub server's course records through course() and check what the
 * screens show after a refresh or an enrolment. Recorded request lines show the query each screen
 * sent and what was logged. enrol() and tap() are the shared steps: enrol drives the dialog and
 * returns the answer text, tap clicks a row by its adapter position.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.books.activities.BookDetailsActivity;
import com.zalvibex.books.activities.ChapterListActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.activities.MoreCourseActivity;
import com.zalvibex.books.activities.PrimerApp;
import com.zalvibex.books.activities.ResourceListActivity;
import com.zalvibex.books.activities.SearchCourseActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J2-J5: my courses, more courses and search, enrolment, chapters and resources. */
public class CoursesTest extends AppTestBase {

	/**
	 * The first page of taught courses: 20 per page, an empty before, all resource types.
	 */
	private static final String TEACH = "GET /api/my/course/teach count=20&before=&res_type=all&app=book";

	@Test
	public void myCoursesShowOngoingAndFinishedGridsOpenChaptersAndRefresh() throws Exception {
		final MainActivity main = startApp();
		// The top grid holds ongoing courses and the bottom one finished courses, as course 304
		// moving after its state change shows.
		final View top = main.findViewById(R.id.gridview_teaching), bottom = main.findViewById(R.id.gridview_finish);
		waitFor(() -> texts(top).contains("Science Lab") && texts(bottom).contains("World History"));
		assertTrue(texts(main.findViewById(R.id.menu_main)).containsAll(Arrays.asList("Courses I teach", "Courses I joined")));
		assertTrue(texts(top).containsAll(Arrays.asList("Grade 7 Math", "English Reading")));
		assertTrue(texts(bottom).contains("Art and Music"));
		assertFalse(texts(top).contains("World History"));

		tap((AbsListView) top, 0); // 303, the highest seq_id first
		assertEquals("303", nextStarted(main, ChapterListActivity.class).getStringExtra(ChapterListActivity.URL_PARAMS_KEY));

		// Course 304 becomes ongoing on the server, but moves to the top grid only after the
		// refresh.
		course("304").put("state", "ongoing");
		main.findViewById(R.id.top_menu_right_refresh).performClick();
		waitFor(() -> texts(top).contains("World History"));
	}

	@Test
	public void emptyCourseListShowsItsNoticeUntilAnEnrolmentFillsIt() throws Exception {
		// Finishing 301 to 303 leaves the top grid empty, so its notice should show.
		course("301").put("state", "finished");
		course("302").put("state", "finished");
		course("303").put("state", "finished");
		final MainActivity main = startApp();
		final View notice = main.findViewById(R.id.tvNnotice1);
		waitFor(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals("No courses", ((TextView) notice).getText().toString());
		// Only the top grid's notice shows; the finished grid still has courses.
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.tvNnotice2).getVisibility());

		// Enrolling in 306 adds Physics Basics to the top grid, which hides the notice.
		assertEquals("You are now enrolled", enrol(main, false, "306"));
		waitFor(() -> texts(main.findViewById(R.id.gridview_teaching)).contains("Physics Basics"));
		assertEquals(View.GONE, notice.getVisibility());
	}

	@Test
	public void moreLinkListsTaughtCoursesAndSearchByNameOpensMatches() throws Exception {
		final MainActivity main = startApp();
		// The more link may not exist right after startup, so the test waits until it can be
		// found.
		waitFor(() -> main.findViewById(R.id.more_text_first) != null);
		main.findViewById(R.id.more_text_first).performClick();
		MoreCourseActivity more = Robolectric.buildActivity(MoreCourseActivity.class,
				nextStarted(main, MoreCourseActivity.class)).setup().get();
		final View grid = more.findViewById(R.id.more_course);
		waitFor(() -> texts(grid).containsAll(Arrays.asList("Grade 7 Math", "English Reading", "Art and Music")));
		assertFalse(texts(grid).contains("Science Lab"));

		more.findViewById(R.id.top_menu_right_search_course).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_course_id)).setText("art");
		// With no radio chosen, the text is searched by name; "art" finds only Art and Music,
		// course 305.
		dialog.findViewById(R.id.button_confirm).performClick();
		SearchCourseActivity search = Robolectric.buildActivity(SearchCourseActivity.class,
				nextStarted(more, SearchCourseActivity.class)).setup().get();
		final GridView found = ((PullToRefreshGridView) search.findViewById(R.id.more_course)).getRefreshableView();
		waitFor(() -> texts(found).contains("Art and Music"));
		assertEquals(1, found.getAdapter().getCount());
		tap(found, 0);
		assertEquals("305", nextStarted(search, ChapterListActivity.class).getStringExtra(ChapterListActivity.URL_PARAMS_KEY));
	}

	@Test
	public void courseSearchRefusesEmptyFieldFindsByIdOrNameAndTellsNoMatch() throws Exception {
		// The joined-courses list, built straight from an intent with state join.
		MoreCourseActivity more = Robolectric.buildActivity(MoreCourseActivity.class,
				new Intent().putExtra("state", "join")).setup().get();
		more.findViewById(R.id.top_menu_right_search_course).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty field starts nothing and leaves the dialog open.
		dialog.findViewById(R.id.button_confirm).performClick();
		assertNull(shadowOf(more).getNextStartedActivity());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.radioCourseID).performClick();
		EditText field = (EditText) dialog.findViewById(R.id.edittext_course_id);
		field.setText("304");
		dialog.findViewById(R.id.button_confirm).performClick();
		SearchCourseActivity byId = Robolectric.buildActivity(SearchCourseActivity.class,
				nextStarted(more, SearchCourseActivity.class)).setup().get();
		final View grid = byId.findViewById(R.id.more_course);
		waitFor(() -> texts(grid).contains("World History"));
		// An id search adds search_item and search_value to the joined list's query.
		assertTrue(server.requests().contains(
				"GET /api/my/course/join count=20&before=&res_type=all&app=book&search_item=id&search_value=304"));

		field.setText("301"); // taught, not joined
		dialog.findViewById(R.id.button_confirm).performClick();
		final SearchCourseActivity none = Robolectric.buildActivity(SearchCourseActivity.class,
				nextStarted(more, SearchCourseActivity.class)).setup().get();
		waitFor(() -> texts(none.findViewById(R.id.search_result_text)).contains("No matching courses"));

		// Renaming 304 gives a name with a percent sign to search for.
		course("304").put("name", "History 100%");
		dialog.findViewById(R.id.radioCourseName).performClick();
		field.setText("100%"); // goes to the server as typed
		dialog.findViewById(R.id.button_confirm).performClick();
		final SearchCourseActivity byName = Robolectric.buildActivity(SearchCourseActivity.class,
				nextStarted(more, SearchCourseActivity.class)).setup().get();
		waitFor(() -> texts(byName.findViewById(R.id.more_course)).contains("History 100%"));
	}

	@Test
	public void lastCoursePageStopsPullUpAndRefreshReplacesTheList() throws Exception {
		// The taught list, built directly without the main activity.
		MoreCourseActivity more = Robolectric.buildActivity(MoreCourseActivity.class,
				new Intent().putExtra("state", "teach")).setup().get();
		PullToRefreshGridView grid = (PullToRefreshGridView) more.findViewById(R.id.more_course);
		final GridView inner = grid.getRefreshableView();
		// Three taught courses make a short first page.
		waitFor(() -> inner.getAdapter().getCount() == 3 && inner.getChildCount() == 3);

		pullUp(grid); // 3 < 20: the last page, nothing more to load
		more.findViewById(R.id.top_menu_right_refresh).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The refresh repeats the exact first-page request; waiting also for the progress dialog
		// to close ensures the list has been replaced.
		waitFor(() -> server.requests().stream().filter(TEACH::equals).count() >= 2 && !progress.isShowing());
		// Exactly two teach requests prove the pull up sent none, and a count of 3 shows the
		// refresh replaced the list rather than appending to it.
		assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /api/my/course/teach")).count());
		assertEquals(3, inner.getAdapter().getCount());
	}

	@Test
	public void enrolByCourseIdPostsRequestShowsSuccessAndRefreshesCourses() throws Exception {
		final MainActivity main = startApp();
		// The enrol request carries the user's id text, so the profile must be loaded first.
		waitFor(() -> ((PrimerApp) main.getApplication()).getCurrentUserProfile() != null
				&& texts(main.findViewById(R.id.gridview_teaching)).contains("Grade 7 Math"));
		assertEquals("You are now enrolled", enrol(main, false, "306"));
		String line = server.requests().stream().filter(r -> r.contains("Check_Course_Id_and_Join")).findFirst().get();
		// The line carries a JSON object after "req="; the 4 skips those characters.
		JSONObject req = JSON.parseObject(line.substring(line.indexOf("req=") + 4));
		// "0" is the ID_Type sent when the radio stays on course id.
		assertEquals("0", req.getString("ID_Type"));
		assertEquals("alice / Alice Wang", req.getString("user ID"));
		assertEquals("306", req.getString("Course ID"));
		waitFor(() -> texts(main.findViewById(R.id.gridview_teaching)).contains("Physics Basics"));
	}

	@Test
	public void enrolShowsEachServerAnswer() throws Exception {
		MainActivity main = startApp();
		assertEquals("Request sent, waiting for approval", enrol(main, true, "CHEM2"));
		assertEquals("No course has this ID", enrol(main, false, "999")); // course ID again after a pass ID
		assertEquals("No course has this pass code", enrol(main, true, "NOPE"));
		assertEquals("You are already enrolled in this course", enrol(main, false, "301"));
		assertEquals("No course has this ID", enrol(main, false, "308")); // unpublished
	}

	@Test
	public void chaptersOpenResourcesWhichOpenBookAudioAndLinkAndAreLogged() throws Exception {
		// Chapters of course 301, opened directly by its id.
		ChapterListActivity chapters = Robolectric.buildActivity(ChapterListActivity.class,
				new Intent().putExtra(ChapterListActivity.URL_PARAMS_KEY, "301")).setup().get();
		final AbsListView list = (AbsListView) chapters.findViewById(R.id.listview);
		// Each chapter row shows its number and its title.
		waitFor(() -> texts(list).containsAll(Arrays.asList("1", "Integers", "2", "Shapes")));
		// The header shows the course's name, id and teacher, and two numbers.
		assertTrue(texts(chapters.getWindow().getDecorView()).containsAll(Arrays.asList("Grade 7 Math", "301", "Mr Lee", "3", "17")));

		tap(list, 0);
		ResourceListActivity resources = Robolectric.buildActivity(ResourceListActivity.class,
				nextStarted(chapters, ResourceListActivity.class)).setup().get();
		final AbsListView rows = (AbsListView) resources.findViewById(R.id.resource_listview);
		waitFor(() -> texts(rows).containsAll(Arrays.asList("Book", "Algebra I", "Audio", "Lesson 1 audio", "Link", "Number line game")));
		assertTrue(texts(resources.findViewById(R.id.top_left_text)).contains("1. Integers"));

		// The first resource is a book, opening book 1's details.
		tap(rows, 0);
		assertEquals("1", nextStarted(resources, BookDetailsActivity.class).getStringExtra("book_id"));
		tap(rows, 1);
		Intent audio = shadowOf(resources).getNextStartedActivity();
		assertEquals(server.base + "/media/audio/301-1.wav", audio.getDataString());
		assertEquals("audio/*", audio.getType());
		waitFor(() -> logged("POST /api/log/audio_playing ", "id=30112", "type=audio"));
		// The link resource opens its URL, which is logged as well.
		tap(rows, 2);
		assertEquals("https://example.org/numberline", shadowOf(resources).getNextStartedActivity().getDataString());
		waitFor(() -> logged("POST /api/log/hyperlink ", "id=30113", "url=https://example.org/numberline"));
	}

	/**
	 * Finds the course with this id in server.data(); get() fails the test if there is none.
	 */
	private JSONObject course(String id) {
		return server.data().getJSONArray("courses").stream().map(o -> (JSONObject) o)
				.filter(c -> id.equals(c.getString("id"))).findFirst().get();
	}

	/**
	 * True when a recorded request starts with start and its rest, split at &, contains every
	 * param in any order.
	 */
	private boolean logged(String start, String... params) {
		return server.requests().stream().anyMatch(r -> r.startsWith(start)
				&& Arrays.asList(r.substring(start.length()).split("&")).containsAll(Arrays.asList(params)));
	}

	/** Types a code in the top bar's enrol dialog, confirms, and gives the answer shown (which then closes itself). */
	private static String enrol(MainActivity main, boolean passId, String code) throws Exception {
		main.findViewById(R.id.top_menu_right_enroll_course).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		if (passId) {
			input.findViewById(R.id.radioPassID).performClick();
		}
		((EditText) input.findViewById(R.id.edittext_course_id)).setText(code);
		input.findViewById(R.id.button_confirm).performClick();
		final TextView[] answer = new TextView[1];
		// Waits for any showing dialog that has the result view; the array holds it because a
		// lambda cannot assign a local.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& (answer[0] = (TextView) d.findViewById(R.id.textview_add_course_result)) != null));
		String text = answer[0].getText().toString();
		// 3 s on the main looper lets the answer dialog close before the next call.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		return text;
	}

	/**
	 * Child views are indexed from the first visible row, while the click takes the adapter
	 * position and its item id.
	 */
	private static void tap(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}
}
