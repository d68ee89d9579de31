package net.sydavex.ikuratubushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.sydavex.ikuratubushi.entity.PrizeData;

import org.eclipse.jetty.server.Server;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import counter.CounterServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class IkuraActivityTest {
	private Server server;
	/**
	 * Holds the shadow of every MediaPlayer created after play sets the create listener; the test
	 * with both switches off expects it to stay empty.
	 */
	private final List<ShadowMediaPlayer> squashSounds = new CopyOnWriteArrayList<>();

	@After
	public void tearDown() throws Exception {
		// Ends the game's render and send threads before the server goes away; destroySurfaces
		// also clears its static list, so surfaces never carry into the next test.
		Device.destroySurfaces();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so that
	 * posted main-thread work, such as closing the progress dialog, gets to run; the final
	 * assertTrue turns a timeout into a failure rather than a hang.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Saves the settings as a first run does, then opens the game that Save goes on to. */
	private IkuraActivity play(boolean vib, boolean sound) {
		// On a first run, the settings screen's Save is what starts IkuraActivity, so the game is
		// built from the intent that this click started.
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		((EditText) setting.findViewById(R.id.nameText)).setText("Aiko");
		((ToggleButton) setting.findViewById(R.id.vibToggle)).setChecked(vib);
		((ToggleButton) setting.findViewById(R.id.soundToggle)).setChecked(sound);
		setting.findViewById(R.id.settingButton).performClick();
		// Registered before the game is built, so the squash player's data source is known and the
		// listener catches that player in squashSounds.
		Device.registerMedia();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> squashSounds.add(shadow));
		IkuraActivity game = Robolectric.buildActivity(IkuraActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		// screenTexts is static and shared by every test, so it is cleared before this game draws
		// anything.
		Device.screenTexts.clear();
		// Device.destroySurfaces in tearDown undoes this, and squash touches this same view.
		Device.showSurface(game, R.id.fullscreen_content);
		return game;
	}

	private static void squash(IkuraActivity game) {
		// Sends a single ACTION_DOWN at (200, 400), the middle of the 400 x 800 surface that
		// Device gives, with no ACTION_UP; the test counts it as one squash.
		game.findViewById(R.id.fullscreen_content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
	}

	@Test
	public void squashVibratesSoundsSendsCountsAndEarnsAPrize() throws Exception {
		// Port 80 with a count of 999, so this player's one squash makes the count 1000 and the
		// screen 9,999,999,999,000, a multiple of 1000.
		server = CounterServer.start(80, 999);
		IkuraActivity game = play(true, true);
		// The progress dialog is up at first; the test waits for it to close before squashing.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing());

		squash(game);
		// The text "  1" is this player's own squash count as drawn, padded to three places.
		await(() -> Device.screenTexts.contains("9,999,999,999,000") && Device.screenTexts.contains("  1"));
		assertTrue(Device.screenTexts.contains("Aiko "));
		assertEquals(1, game.getSharedPreferences("", 0).getLong(IkuraActivity.PREFERENCE_KEY_LOCAL_TUBUSHI_NUMBER, 0));
		assertEquals(50, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(1, squashSounds.size());
		assertEquals(DataSource.toDataSource("android.resource://net.sydavex.ikuratubushi/" + R.raw.pupo), squashSounds.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, squashSounds.get(0).getState());

		// The span is the largest power of ten that divides 9,999,999,999,000, which is 1000.
		List<PrizeData> prizes = PrizeData.load(game);
		assertEquals(1, prizes.size());
		assertEquals(1000, prizes.get(0).span);
		assertEquals(9999999999000L, prizes.get(0).count);
	}

	@Test
	public void switchesOffAndOtherPlayersMultiplesEarnNothing() throws Exception {
		// Same start as the first test: the other client's 100 messages take the count to 1099
		// (9,999,999,998,901), and this player's squash takes it to 1100 (9,999,999,998,900). The
		// 1000 mark falls to the other key, so this player earns nothing.
		server = CounterServer.start(80, 999);
		IkuraActivity game = play(false, false);
		// A second player on the same WebSocket URL that sends 100 messages under the key other as
		// soon as it opens; its reply, close and error callbacks do nothing.
		WebSocketClient other = new WebSocketClient(new URI(IkuraActivity.WS_URL)) {
			public void onOpen(ServerHandshake handshake) {
				for (int i = 0; i < 100; i++) {
					send("{\"key\":\"other\"}");
				}
			}

			public void onMessage(String message) {
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception e) {
			}
		};
		// getLatestDialog is read on each poll; the other player connects only after the game's
		// dialog has closed.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		other.connectBlocking();
		await(() -> Device.screenTexts.contains("9,999,999,998,901"));
		squash(game);
		await(() -> Device.screenTexts.contains("9,999,999,998,900"));
		other.closeBlocking();

		assertTrue(PrizeData.load(game).isEmpty());
		// Both switches were off in play, so neither a vibration nor a squash player is expected.
		assertEquals(0, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
		assertTrue(squashSounds.isEmpty());
	}

	@Test
	public void unreachableServerOpensSoldOutAndTheGameCloses() throws Exception {
		// No server is started here, so the game's connection fails.
		IkuraActivity game = play(true, true);
		await(game::isFinishing);
		Intent soldout = shadowOf(game).getNextStartedActivity();
		assertEquals(SoldoutActivity.class.getName(), soldout.getComponent().getClassName());
		// Building the sold-out screen from that intent checks that it starts with its layout.
		Robolectric.buildActivity(SoldoutActivity.class, soldout).setup();
	}

	/** The game's own threads: the render thread and the send thread. */
	private static long gameThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(IkuraActivity.class.getName())).count();
	}

	@Test
	public void aChangedSurfaceKeepsOneGameAndADestroyedOneEndsIt() throws Exception {
		server = CounterServer.start(80, 999);
		IkuraActivity game = play(true, true);
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing());
		// A second showSurface gives the same callbacks another created and changed call; the same
		// dialog and exactly two game threads show that the game was not started twice.
		Device.showSurface(game, R.id.fullscreen_content);
		assertSame(progress, ShadowDialog.getLatestDialog());
		await(() -> gameThreads() == 2);
		// Runs surfaceDestroyed once for each showSurface call; all the game's threads must then
		// end.
		Device.destroySurfaces();
		await(() -> gameThreads() == 0);
	}

	@Test
	public void menuOpensEachScreenForResult() {
		IkuraActivity game = Robolectric.setupActivity(IkuraActivity.class);
		int[] items = { R.id.action_setting, R.id.action_prize, R.id.action_title_movie };
		Class<?>[] screens = { SettingActivity.class, PrizeActivity.class, TitleMovieActivity.class };
		for (int i = 0; i < 3; i++) {
			// clickMenuItem is true when the item is handled, and each item must start its screen
			// for a result rather than plainly.
			assertTrue(shadowOf(game).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
		// Exactly these three items make up the menu.
		assertEquals(3, shadowOf(game).getOptionsMenu().size());
	}
}
