package net.sydavex.ikuratubushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import counter.CounterServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class TitleMovieActivityTest {

	@After
	public void tearDown() {
		Device.destroySurfaces();
	}

	/**
	 * Joins the parts with single spaces and looks up Integer parts as string ids; for example,
	 * caption(a, "9,999,999,999,877", b) gives a's text, the number and b's text, each one space
	 * apart.
	 */
	private static String caption(Object... parts) {
		StringBuilder caption = new StringBuilder();
		for (Object part : parts) {
			caption.append(' ').append(part instanceof Integer ? RuntimeEnvironment.getApplication().getString((Integer) part) : part);
		}
		return caption.toString().trim();
	}

	/**
	 * Media info goes in before the activity is built, so the movie's data source is known; the
	 * movie view then gets its surface.
	 */
	private static Activity show(Intent intent) {
		Device.registerMedia();
		Activity title = Robolectric.buildActivity(TitleMovieActivity.class, intent).setup().get();
		Device.showSurface(title, R.id.titleMovieView);
		return title;
	}

	@Test
	public void captionsComeInOrderAndTheLastShowsTheRemainingCount() throws Exception {
		// This title opens with no server up; its question marks are checked only after the online
		// run.
		Activity offline = show(null);
		// The wait comes before the server starts, so the offline title spends its first half
		// second with no server.
		Thread.sleep(500);
		// A count of 123 shows as 9,999,999,999,877 remaining (ten trillion minus 123) in the last
		// caption.
		Server server = CounterServer.start(80, 123);
		try {
			Activity online = show(null);
			assertEquals(Arrays.asList(caption(R.string.title_blue_planet),
					caption(R.string.title_worst_accident_hasCome1, R.string.title_worst_accident_hasCome2),
					caption(R.string.title_huge_ammount_of_ikura1, R.string.title_huge_ammount_of_ikura2, R.string.title_huge_ammount_of_ikura3),
					caption(R.string.title_push_ikras),
					caption(R.string.title_can_earth_survive1, R.string.title_can_earth_survive2),
					caption(R.string.title_human_beeing_must_squash1, "9,999,999,999,877", R.string.title_human_beeing_must_squash2)),
					Device.watchCaptions(online, 22));
			assertEquals("?????", ((TextView) offline.findViewById(R.id.messageMiddle)).getText().toString());
		} finally {
			server.stop();
		}
	}

	/**
	 * Taps the movie, which must finish the title, and returns what it started, or null if
	 * nothing.
	 */
	private static Intent tap(Intent intent) {
		Activity title = show(intent);
		title.findViewById(R.id.titleMovieView).performClick();
		assertTrue(title.isFinishing());
		return shadowOf(title).getNextStartedActivity();
	}

	@Test
	public void tapOpensSettingsUntilANameIsSavedThenTheGameOrOnlyClosesForResult() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher is the title movie.
		assertEquals(TitleMovieActivity.class.getName(), launch.getComponent().getClassName());
		// No name is saved yet, so a tap goes to settings.
		assertEquals(SettingActivity.class.getName(), tap(launch).getComponent().getClassName());
		app.getSharedPreferences("", 0).edit().putString(IkuraActivity.PREFERENCE_KEY_NAME, "Aiko").commit();
		// With a name saved, a tap goes to the game.
		assertEquals(IkuraActivity.class.getName(), tap(null).getComponent().getClassName());

		Activity game = Robolectric.setupActivity(IkuraActivity.class);
		TitleMovieActivity.forwardForResult(game, 0);
		// Opened for a result from the game, a tap only finishes.
		assertNull(tap(shadowOf(game).getNextStartedActivity()));
	}
}
