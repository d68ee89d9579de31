/*
 * Starts the app under Robolectric, its host here: opens the launcher activity that the manifest
 * names, plays the device's part (Device), prints each caption as it shows, then taps the movie
 * and prints the screen that opened. With the counter stand-in up: mvn test -Dtest=Start
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.sydavex.ikuratubushi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("started: " + activity.getLocalClassName());
		Device.registerMedia();
		Device.showSurface(activity, R.id.titleMovieView);
		Device.watchCaptions(activity, 22);
		activity.findViewById(R.id.titleMovieView).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("tap opened: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
		Device.destroySurfaces();
	}
}
