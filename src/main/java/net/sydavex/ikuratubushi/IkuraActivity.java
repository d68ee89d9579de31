/*
 * Runs the main game screen, where ikura drops drawn on a SurfaceView fall down the screen and
 * touches crush them; each crush vibrates, plays a sound and is reported to a counter server over
 * a WebSocket. The touch listener pushes touch points onto eventStack on the UI thread. A drawing
 * thread started in surfaceChanged pops those points each frame, maps them to a coarse grid and
 * marks the drops it hits as crushed. Each crush pushes a marker onto tubushiEventStack and wakes
 * a separate send thread, which sends one JSON message per marker and counts it in the
 * preferences. Server replies carry the remaining total, which is shown on screen, and every
 * thousandth total sent with this user's key records a prize and plays a fading prize image.
 */
package net.sydavex.ikuratubushi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

import net.sydavex.ikuratubushi.entity.PrizeData;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

@SuppressLint({ "ClickableViewAccessibility", "DefaultLocale" })
public class IkuraActivity extends Activity {

	// Display density, set in setupView. The Ikura size constants read it only once, when that
	// class is first loaded, so it must be set before the drawing thread creates the first drop.
	private static float screenScale;

	public static final String PREFERENCE_KEY_NAME = "preferenceKeyName";
	public static final String HOST_NAME = "counter.example";
	public static final String WS_URL = "ws://" + HOST_NAME;
	public static final String HTTP_URL = "http://" + HOST_NAME;
	// Base from which a server id is subtracted to give the remaining count; for example, an id of
	// 9,999,999,999,000 leaves 1,000.
	public static final long SQLITE_MAX = 10000000000000L;
	private boolean soundOn;
	private boolean vibOn;
	private String userKey;
	private String userKeySecret;
	private String userName;
	// Number of crushes this device has sent; after each message the send thread increments it and
	// writes it back under PREFERENCE_KEY_LOCAL_TUBUSHI_NUMBER.
	long localTubushiNumber;
	// Last remaining total from the server; while it is zero, neither the counters nor the prize
	// animation are drawn.
	private long totalRemainIkuraCount;
	protected static final float GESTURE_THRESHOLD_DIP = 16;

	protected static final String PREFERENCE_KEY_LOCAL_TUBUSHI_NUMBER = "preferenceKeyLOCALTUBUSHINUMBER";
	protected static final String PREFERENCE_KEY_VIB = "preferenceKeyVIB";
	protected static final String PREFERENCE_KEY_SOUND = "preferenceKeyPREFERENCE_KEY_SOUND";
	protected static final String PREFERENCE_KEY_USERKEY = "preferenceKeyUserKey";
	protected static final String PREFERENCE_KEY_USERKEYSECRET = "preferenceKeyUserKeySECRET";

	// Reports the outcome of the connection; both methods are called off the UI thread, either by
	// the WebSocket client or by the send thread.
	private interface OnServerConnectCallback {
		public void onError();
		public void onConnect();
	}
	
	// Thread that sends crush messages. Clearing this field is what tells it to stop, and a null
	// value lets the next surface change open a new connection.
	private Thread tubushiSendThread;
	private WebSocketClient webSocketClient;

	// Starts this screen only once a name is stored; with no name, the setting screen opens
	// instead, so the name shown beside the local count is set first.
	public static void forward(Context context) {
		SharedPreferences pref = context.getSharedPreferences("", Context.MODE_PRIVATE);
		if (pref.getString(PREFERENCE_KEY_NAME, null) == null) {
			SettingActivity.forward(context);
		} else {
			Intent intent = new Intent(context, IkuraActivity.class);
			context.startActivity(intent);
		}
	}
	
	@Override
	protected void onStop() {
		// Closing here reaches onClose with onOpened still true, so a normal stop is not reported
		// as an error.
		webSocketClient.close();
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The layout and surface callbacks are set again on each start, so a restart gets a new
		// surface and, through surfaceChanged, a new drawing thread.
		setupView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads the user's name, the sound and vibration switches (both on by default), the server
		// key pair and the local crush count, from the same preferences the send thread writes.
		SharedPreferences pref = getSharedPreferences("", Context.MODE_PRIVATE);
		userName = pref.getString(PREFERENCE_KEY_NAME, "");
		vibOn = pref.getBoolean(PREFERENCE_KEY_VIB, true);
		soundOn = pref.getBoolean(PREFERENCE_KEY_SOUND, true);
		userKey = pref.getString(PREFERENCE_KEY_USERKEY, null);
		userKeySecret = pref.getString(PREFERENCE_KEY_USERKEYSECRET, null);
		localTubushiNumber = pref.getLong(PREFERENCE_KEY_LOCAL_TUBUSHI_NUMBER, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Each item opens its screen with request code 0, and the event is always reported as
      // handled.
      int itemId = item.getItemId();
      if (R.id.action_setting == itemId) {
    	  SettingActivity.forwardForResult(this, 0);
      } else if (R.id.action_prize == itemId) {
    	  PrizeActivity.forwardForResult(this, 0);
      } else if (R.id.action_title_movie == itemId) {
    	  TitleMovieActivity.forwardForResult(this, 0);
      }
      return true;
    }

	private void setupView() {
		setContentView(R.layout.activity_ikura);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		        .addTestDevice("TEST_DEVICE_ID")
				.build();

		adView.loadAd(adRequest);
		
		// Density is read before the surface callback is added, because everything the callback
		// draws scales by it.
		screenScale = getResources().getDisplayMetrics().density;
		SurfaceView surface = (SurfaceView) findViewById(R.id.fullscreen_content);
		surface.getHolder().addCallback(surfaceCallback);
		surface.setOnTouchListener(surfaceTouchListener);

	}
	
	Vibrator vib;
	// Fetches the vibrator once and reuses it, giving a 50 ms pulse per crush only when vibration
	// is on.
	private void vibrate() {
		if (vib == null) {
			vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if(this.vibOn){
			vib.vibrate(50);
		}
	}

	// Creates a fresh player for every crush so that sounds can overlap, and releases each one
	// when it finishes; any failure is only logged.
	private void sound() {
		Log.v("", "  d-----" + this.soundOn);
		if (this.soundOn) {
			try {
				MediaPlayer soundPlayer = MediaPlayer.create(this, R.raw.pupo);
				soundPlayer.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				soundPlayer.start();
				Log.v("", "  d-----olay--------------");
			} catch (Throwable e) {
				Log.v("", "", e);
			}
		}
	}



	// Shared by the drops and the drawing thread for positions, yolk offsets, spawning and the
	// uneven fall.
	static Random random = new Random();
	private int screenHeight;
	private int screenWidth;
	private boolean ikuraReady;
	private Prize currentPrize;
	
	// One falling drop, drawn from ovals whose bounds are offsets from its top-left corner (x, y)
	// in units of 32 dp; at density 2, SHIROMI_WIDTH is 1.4 × 32 × 2 = 89.6 px. A crushed drop is
	// drawn as a thin oval near the bottom of that box, without highlight or outline.
	private static class Ikura {
		public static float TUBURE_SHIROMI_LEFT_MARGIN = 0 * screenScale;
		public static float TUBURE_SHIROMI_TOP_MARGIN = 1 * 32 * screenScale;
		public static float TUBURE_SHIROMI_WIDTH = 1.4f * 32 * screenScale;
		public static float TUBURE_SHIROMI_BOTTOM = 1.2f * 32 * screenScale;
		public static float TUBURE_KIMI_LEFT_MARGIN = 0.5f * 32 * screenScale;
		public static float TUBURE_KIMI_TOP_MARGIN = TUBURE_SHIROMI_TOP_MARGIN + 0.04f * 32 * screenScale;
		public static float TUBURE_KIMI_WIDTH = 1.0f * 32 * screenScale;
		public static float TUBURE_KIMI_BOTTOM = 1.1f * 32 * screenScale;

		public static float SHIROMI_LEFT_MARGIN = 0 * screenScale;
		public static float SHIROMI_TOP_MARGIN = 0 * screenScale;
		public static float SHIROMI_WIDTH = 1.4f * 32 * screenScale;
		public static float SHIROMI_BOTTOM = 1.2f * 32 * screenScale;

		public static float KIMI_LEFT_MARGIN = 0.5f * 32 * screenScale;
		public static float KIMI_TOP_MARGIN = SHIROMI_TOP_MARGIN + 0.1f * 32 * screenScale;
		public static float KIMI_WIDTH = 1.0f * 32 * screenScale;
		public static float KIMI_BOTTOM = 0.5f * 32 * screenScale;

		public static float HIKARI_LEFT_MARGIN = 0.4f * 32 * screenScale;
		public static float HIKARI_TOP_MARGIN = SHIROMI_TOP_MARGIN + 0.14f * 32 * screenScale;
		public static float HIKARI_WIDTH = 0.9f * 32 * screenScale;
		public static float HIKARI_BOTTOM = 0.3f * 32 * screenScale;
		
		public float x;
		public float y;
		public boolean tubure;
		
		static Paint wakuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		static Paint shiromiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		static Paint kimiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		static Paint hikariPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Shifts the yolk 0 to 10 px to the right so that drops differ, and also takes part in
		 * equals and hashCode.
		 */
		float ikuraRandom = random.nextFloat() * 10;
		
		static {
			wakuPaint.setColor(0xffaa6633);
			wakuPaint.setStyle(Paint.Style.STROKE);
			wakuPaint.setStrokeWidth(1.5f);

			shiromiPaint.setColor(0xf9ff9966);
			kimiPaint.setColor(0xddff6633);
			hikariPaint.setColor(0x99ffffff);
		}
		
		/**
		 * Whole drops are drawn as white, then yolk, then highlight, with the outline last so that
		 * it sits on top of the fills.
		 */
		public void draw(Canvas canvas) {
			if (tubure) {
				canvas.drawOval(new RectF(x + TUBURE_SHIROMI_LEFT_MARGIN,
						y + TUBURE_SHIROMI_TOP_MARGIN, x + TUBURE_SHIROMI_WIDTH, y
								+ TUBURE_SHIROMI_BOTTOM), shiromiPaint);
				canvas.drawOval(new RectF(x + TUBURE_KIMI_LEFT_MARGIN + ikuraRandom, y
						+ TUBURE_KIMI_TOP_MARGIN, x + TUBURE_KIMI_WIDTH + ikuraRandom, y
						+ TUBURE_KIMI_BOTTOM), kimiPaint);
			} else {
				canvas.drawOval(new RectF(x + SHIROMI_LEFT_MARGIN,
						y + SHIROMI_TOP_MARGIN, x + SHIROMI_WIDTH, y
								+ SHIROMI_BOTTOM), shiromiPaint);
				canvas.drawOval(new RectF(x + KIMI_LEFT_MARGIN + ikuraRandom, y
						+ KIMI_TOP_MARGIN, x + KIMI_WIDTH + ikuraRandom, y
						+ KIMI_BOTTOM), kimiPaint);
				canvas.drawOval(new RectF(x + HIKARI_LEFT_MARGIN, y
						+ HIKARI_TOP_MARGIN, x + HIKARI_WIDTH, y
						+ HIKARI_BOTTOM), hikariPaint);
				canvas.drawOval(new RectF(x + SHIROMI_LEFT_MARGIN,
						y + SHIROMI_TOP_MARGIN, x + SHIROMI_WIDTH, y
								+ SHIROMI_BOTTOM), wakuPaint);
			}
		}
		
		private Ikura() {
			
		}

		/**
		 * Combines the same fields as equals, truncating to int after adding x and after adding y.
		 */
		@Override
		public int hashCode() {
			int prime = 31;
			int result = 1;
			result = prime * result + Float.floatToIntBits(ikuraRandom);
			result = (int) (prime * result + x);
			result = (int) (prime * result + y);
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Ikura other = (Ikura) obj;
			if (Float.floatToIntBits(ikuraRandom) != Float
					.floatToIntBits(other.ikuraRandom)) {
				return false;
			}
			if (x != other.x) {
				return false;
			}
			if (y != other.y) {
				return false;
			}
			return true;
		}
	}

	// Prize image being shown: the bitmap, its scale to the screen, and an alpha counter that
	// drives the fade.
	private static class Prize{
		public Bitmap bitmap;
		protected double scale;
		public int x;
		protected int alpha;
		protected long total;
	}

	int max = Integer.MAX_VALUE;
	
	// Touch points from the UI thread, drained by the drawing thread each frame. Stack's methods
	// are synchronized, so both threads can use it, and order does not matter because every point
	// only marks a grid cell.
	Stack<TouchedEvent> eventStack = new Stack<TouchedEvent>();
	
	OnTouchListener surfaceTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the position is kept; returning false leaves the event unconsumed.
			eventStack.push(new TouchedEvent(event.getX(), event.getY()));
			return false;
		}
	};

	// Owns the drawing thread and the drop lists; the lists live as long as this callback, so
	// drops survive a surface change.
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		private Thread thread;
		private boolean[] touched;
		// Side of a hit-grid cell, in pixels.
		private int touchedSample = 100;
		List<Ikura> ikuras;
		List<Ikura> touchedIkura;
		List<Ikura> outIkura;

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The drawing loop runs only while thread equals itself, so clearing the field ends
			// the loop after the current frame.
			thread = null;
			Thread sendThread = tubushiSendThread;
			tubushiSendThread = null;
			if (sendThread != null) {
				// wakes the send thread, so that it sees the cleared field and ends
				synchronized (sendThread) {
					sendThread.notifyAll();
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format, int width,
				int height) {
			screenWidth = width;
			screenHeight = height;
			// Rebuilt on every size change, because its index is derived from the width.
			touched = new boolean[width * height / touchedSample];

			// Assigning a new thread also ends any older loop, since that loop's thread == this
			// check now fails.
			thread = new Thread() {
				public void run() {
					// Fills the screen once with 250 drops; x leaves room for a whole drop's
					// width, and y starts up to 100 px above the top.
					if (ikuras == null) {
						ikuras = new ArrayList<Ikura>(1000);
						touchedIkura = new ArrayList<Ikura>();
						outIkura = new ArrayList<Ikura>();
						
						for (int i = 0; i < 250; i++) {
							Ikura ikura = new Ikura();
							ikura.x = random.nextInt((int) (screenWidth - Ikura.SHIROMI_WIDTH));
							ikura.y = random.nextInt(screenHeight) - 100;
							ikuras.add(ikura);
						}
					}
					Paint bgPaint = new Paint();
					bgPaint.setStyle(Paint.Style.FILL);
					bgPaint.setColor(0xffffcc99);
					
					Paint totalNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					totalNumberPaint.setStyle(Paint.Style.FILL);
					totalNumberPaint.setColor(0xffaa1155);
					totalNumberPaint.setTextSize(25 * screenScale);
					Paint totalNumberBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					totalNumberBackgroundPaint.setStyle(Paint.Style.FILL);
					totalNumberBackgroundPaint.setColor(0xffffffff);
					totalNumberBackgroundPaint.setTextSize(25 * screenScale);
					
					Paint localNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					localNumberPaint.setStyle(Paint.Style.FILL);
					localNumberPaint.setColor(0xffaa1155);
					localNumberPaint.setTextSize(20 * screenScale);
					Paint localNumberBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					localNumberBackgroundPaint.setStyle(Paint.Style.FILL);
					localNumberBackgroundPaint.setColor(0xffffffff);
					localNumberBackgroundPaint.setTextSize(20 * screenScale);
					
					Paint totalTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					totalTitlePaint.setStyle(Paint.Style.FILL);
					totalTitlePaint.setColor(0xffaa1155);
					totalTitlePaint.setTextSize(15 * screenScale);
					
					Paint totalTitleBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					totalTitleBackgroundPaint.setStyle(Paint.Style.FILL);
					totalTitleBackgroundPaint.setColor(0xffffffff);
					totalTitleBackgroundPaint.setTextSize(15 * screenScale);

					Paint localTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					localTitlePaint.setStyle(Paint.Style.FILL);
					localTitlePaint.setColor(0xffaa1155);
					localTitlePaint.setTextSize(10 * screenScale);
					
					Paint localTitleBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					localTitleBackgroundPaint.setStyle(Paint.Style.FILL);
					localTitleBackgroundPaint.setColor(0xffffffff);
					localTitleBackgroundPaint.setTextSize(10 * screenScale);
					
					FontMetrics fontMetrics = totalNumberPaint.getFontMetrics();
					fontMetrics.top = 100;
					// Label placed before the remaining total, with a trailing space as a gap.
					String remainsText = getResources().getString(R.string.remains) + " ";
					
					while (thread == this) {
						long s = System.currentTimeMillis();
						try {
							// A null canvas skips the whole frame.
							Canvas canvas = holder.lockCanvas();
							if (canvas != null) {
								try {
									canvas.drawRect(0, 0, screenWidth, screenHeight, bgPaint);
									
									// Until the server connection opens, only the background is
									// drawn. The continue still runs the finally block, which
									// posts the canvas, may spawn a drop and paces the frame.
									if (!ikuraReady) {
										Thread.sleep(10);
										continue;
									}
									
									// The grid is cleared only when new touches arrive, so cells
									// from earlier touches stay marked until a drop falls into
									// them.
									if (!eventStack.isEmpty()) {
										Arrays.fill(touched, false);
									}
									// mark touched cells of the coarse hit grid
									while (!eventStack.isEmpty()) {
										TouchedEvent event = eventStack.pop();
										try {
											// The touch is shifted up and left by half a drop (0.7
											// × 32 dp and 0.6 × 32 dp), so a tap on a drop's
											// center lands in the cell of its top-left corner,
											// which is what the drop loop tests. Example at width
											// 1080 and density 3: a tap at (500, 700) gives row
											// (700 − 57.6) / 100 = 6 and column (500 − 67.2) / 100
											// = 4, so the index is 6 × 1080 / 100 + 4 = 68. An
											// index outside the array throws, and that touch is
											// dropped.
											touched[(int) ((event.y - 0.6 * 32 * screenScale) / touchedSample) * screenWidth / touchedSample + (int) ((event.x - 0.7 * 32 * screenScale) / touchedSample)] = true;
										} catch (RuntimeException e) {
											
										}
									}

									touchedIkura.clear();
									outIkura.clear();

									for (Ikura ikura : ikuras) {
										// Same index formula without the offset; a drop at (420,
										// 630) also maps to 6 × 1080 / 100 + 4 = 68, so the tap
										// above hits it.
										int point = ((int) (ikura.y / touchedSample)) * screenWidth / touchedSample + (int) (ikura.x / touchedSample);
										if (point >= 0 && point < touched.length && touched[point] && !ikura.tubure) {
											touchedIkura.add(ikura);
											ikura.tubure = true;
											// Clearing the cell means one touch crushes at most
											// one drop per cell.
											touched[point] = false;
											vibrate();
											sound();
											sendTubushi();
										} 
										// Moves a drop down one dp on four frames out of five, so
										// drops fall unevenly.
										if (random.nextInt(5) != 0) {
											ikura.y += screenScale;
										}
										if (ikura.y > screenHeight) {
											outIkura.add(ikura);
										}
									}
									
									// Crushed drops move to the end of the list, and drawing runs
									// backwards, so they are drawn first, under the whole ones.
									// Matching goes by equals, so any drop with equal fields moves
									// with them.
									ikuras.removeAll(touchedIkura);
									ikuras.addAll(touchedIkura);
									ikuras.removeAll(outIkura);
									
									for (int i = ikuras.size() - 1; i >= 0; i--) {
										Ikura ikura = ikuras.get(i);
										ikura.draw(canvas);
									}
									
									// The counters appear only after the first server reply with a
									// nonzero total.
									if (0 != totalRemainIkuraCount) {
										// Uses thousands separators and a width of at least three,
										// so 1234567 becomes 1,234,567.
										String totalTimeText = String.format("%1$,3d", totalRemainIkuraCount);
										String localTubushiTimeText = String.format("%1$,3d", IkuraActivity.this.localTubushiNumber);
										int totalTimeTextWidth = (int) totalNumberPaint.measureText(totalTimeText);
										int localTubushiTimeTextWidth = (int) localNumberPaint.measureText(localTubushiTimeText);
										int totalTimeTitleWidth = (int) totalTitlePaint.measureText(remainsText);
										int localTubushiTimeTitleWidth = (int) localTitlePaint.measureText(userName + " ");
										// Both numbers are right-aligned 8 px from the edge, and
										// their labels sit to the left of them.
										int totalTimeLeft = screenWidth - totalTimeTextWidth - 8;
										int localTubushiTimeLeft = screenWidth - localTubushiTimeTextWidth - 8;
										// Each text is drawn twice, first in white 2 px to the
										// right and below, then in color over it, which gives a
										// light shadow. Baselines are 50 dp and 80 dp below the
										// top, plus the large text size.
										canvas.drawText(totalTimeText, totalTimeLeft, totalNumberPaint.getTextSize() + 50 * screenScale + 2, totalNumberBackgroundPaint);
										canvas.drawText(totalTimeText, totalTimeLeft - 2, totalNumberPaint.getTextSize() + 50 * screenScale, totalNumberPaint);
										
										canvas.drawText(localTubushiTimeText, localTubushiTimeLeft, totalNumberPaint.getTextSize() + 80 * screenScale + 2, localNumberBackgroundPaint);
										canvas.drawText(localTubushiTimeText, localTubushiTimeLeft - 2, totalNumberPaint.getTextSize() + 80 * screenScale, localNumberPaint);
										
										canvas.drawText(remainsText, totalTimeLeft - totalTimeTitleWidth, totalNumberPaint.getTextSize() + 50 * screenScale + 2, totalTitleBackgroundPaint);
										canvas.drawText(remainsText, totalTimeLeft - totalTimeTitleWidth - 2, totalNumberPaint.getTextSize() + 50 * screenScale, totalTitlePaint);
										
										canvas.drawText(userName + " ", localTubushiTimeLeft - localTubushiTimeTitleWidth, totalNumberPaint.getTextSize() + 80 * screenScale + 2, localTitleBackgroundPaint);
										canvas.drawText(userName + " ", localTubushiTimeLeft - localTubushiTimeTitleWidth - 2, totalNumberPaint.getTextSize() + 80 * screenScale, localTitlePaint);

										if(currentPrize != null){
											// Random horizontal white lines over the middle half
											// of the screen, with a one-in-two chance on every
											// third row.
											for (int i = screenHeight / 4; i < screenHeight * 3 / 4 ; i += 3) {
												if(random.nextBoolean()){
													int startX = random.nextInt(screenWidth);
													int endX = random.nextInt(screenWidth) + startX;
													canvas.drawLine(startX, i, endX, i, localNumberBackgroundPaint);
												}
											}
											Paint paint = new Paint();
											// alpha runs from 511 down: fade in, then fade out
											paint.setAlpha(currentPrize.alpha > 255 ? 511 - currentPrize.alpha : currentPrize.alpha);
											// At 16 per frame the prize lasts about 32 frames:
											// alpha values 511, 383, 255 and 127 draw as 0, 128,
											// 255 and 127, and the prize is dropped once the
											// counter goes below zero.
											currentPrize.alpha -= 16;
											// The image is centered on both axes at its scaled
											// size.
											currentPrize.x = (int) ((screenWidth - (currentPrize.bitmap.getWidth() * currentPrize.scale)) / 2);
											canvas.drawBitmap(
													currentPrize.bitmap, //
													new Rect(0, 0, currentPrize.bitmap.getWidth(), currentPrize.bitmap.getHeight()),//
													new Rect(currentPrize.x, (int)((screenHeight - (currentPrize.bitmap.getHeight() * currentPrize.scale)) / 2),//
															(int)(currentPrize.x + (currentPrize.scale * currentPrize.bitmap.getWidth())),//
															(int)(((screenHeight + (currentPrize.scale * currentPrize.bitmap.getHeight()))) / 2)),//
													paint);
											if(currentPrize.x >= screenWidth){
												currentPrize = null;
											} else if(currentPrize.alpha < 0){
												currentPrize = null;
											}
										}

									}
								} finally {
									// The finally block runs on every path out of the frame, so a
									// locked canvas is always posted.
									if (canvas != null) {
										holder.unlockCanvasAndPost(canvas);
									}
									// One frame in three adds a drop 101 to 200 px above the top
									// edge, which then falls into view.
									if (random.nextInt(3) == 0) {
										Ikura ikura = new Ikura();
										ikura.x = random.nextInt((int) (screenWidth - Ikura.SHIROMI_WIDTH));
										ikura.y = random.nextInt(100) - 200;
										ikuras.add(ikura);
									}
									
									// Targets about 30 frames per second: 1000 / 30 is 33 ms, so a
									// frame that took 10 ms sleeps 23 ms, and a slower one does
									// not sleep at all.
									long sleepTime = 1000 / 30 - (System.currentTimeMillis() - s);
									if (sleepTime > 0){
										Thread.sleep(sleepTime);
									}
								}
							}
						} catch (Exception e) {
							// Any failure, including an interrupted sleep, is logged, and the loop
							// goes on to the next frame.
							Log.v("", "-------------", e);
						}
					}
				}
			};
			thread.start();

			// a change of the same surface keeps the connection that its first change opened
			if (tubushiSendThread != null) {
				return;
			}
			try {
				// Created on the UI thread, where surfaceChanged runs, so the runnables posted
				// from socket callbacks touch the dialog and start activities on that thread.
				final Handler handler = new Handler();
				final Dialog dialog = new Dialog(IkuraActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.progress_dialog);
				// The non-cancelable dialog blocks the screen until the connection opens or fails.
				dialog.setCancelable(false);
				dialog.show();
				
				initServerConnect(new OnServerConnectCallback() {

					@Override
					public void onError(){
						// A failed connection or send dismisses the dialog, opens SoldoutActivity
						// and finishes this screen.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								SoldoutActivity.forward(IkuraActivity.this);
								IkuraActivity.this.finish();
							}
						});
					}

					@Override
					public void onConnect() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						});
						// Set from the client's thread; from its next frame the drawing thread
						// handles touches and moves drops.
						ikuraReady = true;
					}
					
				});
			} catch (Exception e) {
				// A failure while setting up the connection shows a toast and is logged.
				Toast.makeText(getApplicationContext(),  "error", Toast.LENGTH_LONG).show();
				Log.v("", "---------", e);
			}
		}
	};

	private static class TouchedEvent {
		public final float x;
		public final float y;

		public TouchedEvent(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	// Pending crushes; each marker stands for one message, and only their count matters.
	private Stack<Object> tubushiEventStack = new Stack<Object>();

	// Pushes before notifying, so the send thread, which rechecks the stack under the same lock
	// before waiting, cannot miss the marker. With no send thread, the marker stays until one is
	// started.
	private void sendTubushi(){
		tubushiEventStack.push(new Object());
		if(tubushiSendThread != null){
			synchronized (tubushiSendThread) {
				tubushiSendThread.notifyAll();
			}
		}
	}

	// Creates the client and the send thread, starts the send thread, then connects. The callback
	// reports an open connection, or a failure before opening through onClose.
	private void initServerConnect(final OnServerConnectCallback callback) throws IOException {

		URI uri = null;
		try {
			uri = new URI(WS_URL);
		} catch (URISyntaxException e) {
			
		}

		webSocketClient = new WebSocketClient(uri){
			// Whether the connection has opened; this decides which of onError and onClose reports
			// to the callback.
			boolean onOpened = false;
			
			
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				Log.v("", "onOpen");
				this.onOpened = true;
				callback.onConnect();
			}

			@Override
			public void onMessage(String messageString) {
				Log.v("", "onMessage " + messageString);
				try {
					JSONObject message = new JSONObject(messageString);
					// the server counts ids upward; the remaining count is SQLITE_MAX minus the id
					long currentTotal = SQLITE_MAX - message.getLong("id");
					String receivedKey = message.getString("key");

					// Every thousandth remaining total wins a prize when the key in the message is
					// this user's: the prize is saved to the prize list and its image starts the
					// fade. For id 9,999,999,999,000 the total is 1,000, a multiple of 1000.
					if (0 == currentTotal % 1000 && IkuraActivity.this.userKey.equals(receivedKey)) {
						List<PrizeData> datas = PrizeData.load(getApplicationContext());
						datas.add(new PrizeData(IkuraActivity.this.userName, currentTotal, 0));
						PrizeData.save(getApplicationContext(), datas);
						
						Prize prize = new Prize();
						prize.bitmap = BitmapFactory.decodeResource(getResources(), PrizeActivity.getPrizeImageResourceId(PrizeData.calcSpan(currentTotal)));
						prize.total = currentTotal;
						// Scales the image to two fifths of the screen height; at 1920 px high
						// with a 256 px tall image, 768 / 256 gives 3.0.
						prize.scale = (double)(screenHeight * 2 / 5) / prize.bitmap.getHeight();
						prize.x = (int) (prize.bitmap.getWidth() * prize.scale * -1);
						// Starting at 511 makes the draw loop fade in over the first half and fade
						// out over the second.
						prize.alpha = 255 + 256;
						currentPrize = prize;
					}
					// Updated for every message, whoever sent it.
					totalRemainIkuraCount = currentTotal;
				} catch (Throwable e) {
					Log.v("", "", e);
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.v("", "onError",ex);
				// before the opening, onClose follows and reports the error
				if (onOpened) {
					callback.onError();
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				Log.v("", "onClose");
				if(!onOpened){
					callback.onError();
				}
				onOpened = false;
			}
		};
		
		final SharedPreferences pref = getSharedPreferences("", Context.MODE_PRIVATE);
		tubushiSendThread = new Thread(){
			// Sent with every message and read once, when the thread is created.
			String localeString = Locale.getDefault().toString();
			
			@Override
			public void run() {
				try {
					// Runs until tubushiSendThread is cleared or replaced.
					while (tubushiSendThread == this) {
						while (!tubushiEventStack.isEmpty()) {
							tubushiEventStack.pop();
							// One text message per marker, carrying the user's key pair, the
							// quoted name and the locale.
							webSocketClient.send("{" +
									"\"key\":\"" + userKey + "\","//
									+ "\"keySecret\":\"" + userKeySecret + "\","//
									+ "\"name\":" + JSONObject.quote(userName) + ","//
									+ "\"locale\":\"" + localeString + "\""//
									+ "}");
							// Counts the crush locally and commits synchronously after every send.
							pref.edit().putLong(IkuraActivity.PREFERENCE_KEY_LOCAL_TUBUSHI_NUMBER, localTubushiNumber += 1).commit();
						}
						// Checks again under the lock that sendTubushi takes to notify, so a
						// marker pushed after the inner loop is never left waiting;
						// surfaceDestroyed notifies the same way to stop the thread.
						synchronized (this) {
							if(tubushiSendThread == this && tubushiEventStack.isEmpty()){
								try {
									wait();
								} catch (InterruptedException e) {
								}
							}
						}
					}
				} catch(WebsocketNotConnectedException e){
					// Sending while not connected ends the thread and reports an error.
					callback.onError();
				}
			}
		};
		// The thread starts waiting before the connection begins; markers only arrive once
		// onConnect has set ikuraReady.
		tubushiSendThread.start();
		
		// connect returns at once, and the result arrives through onOpen or onClose on the
		// client's thread.
		webSocketClient.connect();		

	}

}
