/*
 * Checks the app start: the full start ends on a main screen with the menu list, the user profile
 * and the course grid filled in, and back pressed on the splash screen before its delay finishes
 * it without starting the next screen.
 */
package com.zalvibex.books;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.zalvibex.books.activities.LibraryActivity;
import com.zalvibex.books.activities.MainActivity;
import com.zalvibex.books.activities.PrimerApp;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1: the splash, the sign-in, and MainActivity with the left menu open on "My courses". */
public class StartTest extends AppTestBase {

	@Test
	public void splashSignsInAndOpensMainWithMenuAndProfile() throws Exception {
		final MainActivity main = startApp();
		final ListView menu = (ListView) main.findViewById(R.id.books_category_list);
		assertEquals("My courses", texts(menu.getChildAt(0)).get(0));
		assertTrue(texts(menu).containsAll(java.util.Arrays.asList("Bookstore", "Knowledge tree", "Log out")));
		// The profile arrives from a background request, so the test polls for it before reading
		// the name.
		waitFor(() -> ((PrimerApp) main.getApplication()).getCurrentUserProfile() != null);
		assertEquals("Alice Wang", ((PrimerApp) main.getApplication()).getCurrentUserProfile().getFullname());
		waitFor(() -> texts(main.findViewById(R.id.menu_main)).contains("Grade 7 Math"));
	}

	@Test
	public void backOnTheSplashBeforeTheDelayOpensNothing() throws Exception {
		ActivityController<LibraryActivity> splash = Robolectric.buildActivity(LibraryActivity.class).setup();
		// Back is pressed one second in, while the start of the next screen is still pending.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		splash.get().onBackPressed();
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		// Idling three more seconds carries the clock past the delay; any start still queued would
		// be recorded as the next started activity.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
