/*
 * Plays the device's part for the app under Robolectric, its host here (a device is not rebuilt):
 * the media decoder knows the app's movie and squash sound, a SurfaceView gets its surface
 * callbacks with a holder that draws on a bitmap, and what the game writes on that screen is kept
 * in screenTexts, as a person would read it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sydavex.ikuratubushi.R;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public final class Device {
	public static final Set<String> screenTexts = ConcurrentHashMap.newKeySet();
	private static final List<Runnable> destroyers = new ArrayList<>();

	public static void registerMedia() {
		for (int id : new int[] { R.drawable.ikura_movie_sma, R.raw.pupo }) {
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://net.sydavex.ikuratubushi/" + id),
					new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
	}

	/** Gives the SurfaceView with this id a 400 x 800 surface and calls its callbacks. */
	public static SurfaceView showSurface(Activity activity, int id) {
		SurfaceView view = activity.findViewById(id);
		ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
		Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (!method.getName().equals("lockCanvas")) {
						return method.invoke(fake, args);
					}
					return new Canvas(bitmap) {
						@Override
						public void drawText(String text, float x, float y, Paint paint) {
							screenTexts.add(text);
							super.drawText(text, x, y, paint);
						}
					};
				});
		for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 400, 800);
			destroyers.add(() -> callback.surfaceDestroyed(holder));
		}
		return view;
	}

	/** Destroys every surface that showSurface gave, which stops the app's threads on them. */
	public static void destroySurfaces() {
		destroyers.forEach(Runnable::run);
		destroyers.clear();
	}

	/**
	 * Lets the main looper run on the real clock for this many seconds, and prints and returns each
	 * caption that the three text views show, in order.
	 */
	public static List<String> watchCaptions(Activity activity, int seconds) throws InterruptedException {
		List<String> captions = new ArrayList<>();
		String shown = "";
		long last = System.currentTimeMillis();
		for (long end = last + seconds * 1000L; last < end;) {
			Thread.sleep(100);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			String caption = "";
			for (int id : new int[] { R.id.messageTop, R.id.messageMiddle, R.id.messageBottom }) {
				caption = (caption + " " + ((TextView) activity.findViewById(id)).getText()).trim();
			}
			if (!caption.isEmpty() && !caption.equals(shown)) {
				System.out.println("caption: " + caption);
				captions.add(caption);
			}
			shown = caption;
		}
		return captions;
	}
}
