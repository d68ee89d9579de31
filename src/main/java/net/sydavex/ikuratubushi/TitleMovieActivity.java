/*
 * Plays the title movie on a SurfaceView scaled to fit the screen, with a timed caption sequence
 * on top. The movie and captions start once the surface reports its size. A background thread
 * fetches a remaining count over HTTP for the last caption. A second thread walks a timeline and
 * posts caption changes through a Handler. Tapping the movie leaves for IkuraActivity unless the
 * screen was started for a result. surfaceDestroyed releases the player and clears the shared
 * thread field, which ends the timeline loop.
 */
package net.sydavex.ikuratubushi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TitleMovieActivity extends Activity implements
		SurfaceHolder.Callback {
	private final static String INTENT_KEY_WAKEUP_FOR_RETURN = "INTENT_KEY_WAKEUP_FOR_RETURN";

	/**
	 * The reference frame size, 720 by 1280; the surface is scaled from it keeping this aspect
	 * ratio.
	 */
	private static final double SCREEN_WIDTH = 720;
	private static final double SCREEN_HEIGHT = 1280;

	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	/**
	 * Volatile so that the null written by surfaceDestroyed on the UI thread is seen by the
	 * timeline loop, which checks this field on each pass.
	 */
	private volatile Thread textControlThread;

	/**
	 * Shown in the last caption when the remote count could not be fetched or has not arrived yet.
	 */
	private CharSequence remainIkura = "?????";

	public static void forward(Context context) {
		Intent intent = new Intent(context, TitleMovieActivity.class);
		context.startActivity(intent);
	}

	public static void forwardForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, TitleMovieActivity.class);
		intent.putExtra(INTENT_KEY_WAKEUP_FOR_RETURN, false);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//
		// タイトルバーを削除
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_title_movie);

		surfaceView = (SurfaceView) findViewById(R.id.titleMovieView);

		//
		// 動画表示用のサーフェス位置とサイズを調整する
		//
		Display display = getWindowManager().getDefaultDisplay();
		double screenRatio;
		// Takes the smaller of the two scale factors so the whole frame fits. For example,
		// 1080x2340 gives 1.5 against about 1.83, so width is used and the surface is 1080x1920.
		if ((display.getWidth() / SCREEN_WIDTH) < (display
				.getHeight() / SCREEN_HEIGHT)) {
			// 横に合わせる場合
			screenRatio = display.getWidth() / SCREEN_WIDTH;
		} else {
			// 縦に合わせる場合
			screenRatio = display.getHeight() / SCREEN_HEIGHT;
		}
		ViewGroup.LayoutParams surfaceViewLayoutParams = surfaceView
				.getLayoutParams();
		surfaceViewLayoutParams.width = (int) (screenRatio * SCREEN_WIDTH);
		surfaceViewLayoutParams.height = (int) (screenRatio * SCREEN_HEIGHT);
		surfaceView.setLayoutParams(surfaceViewLayoutParams);

		// All movie and caption setup waits for surfaceChanged, because the player needs a holder
		// for a surface that already exists.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format,
			int width, int height) {

        //
        // 残り数の取得
        //
        new Thread(){
            public void run() {
                // Runs off the UI thread, since network reads are not allowed on it; the result
                // only replaces the remainIkura field.
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://counter.example/counts").openConnection();
                    conn.setReadTimeout(10000);
                    final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Reads the first line as a number and subtracts it from
                    // IkuraActivity.SQLITE_MAX. The format adds grouping separators with a minimum
                    // width of 3, e.g. 1234567 becomes "1,234,567".
                    TitleMovieActivity.this.remainIkura = String.format("%1$,3d", IkuraActivity.SQLITE_MAX - Long.parseLong(br.readLine()));
                }catch(Exception e) {
                    // On any failure (network, missing line, bad number) the placeholder text
                    // stays in place.
                    Log.v("", "", e);
                }
            }
        }.start();

		try {
			mediaPlayer = MediaPlayer
					.create(
							TitleMovieActivity.this,
							R.drawable.ikura_movie_sma);
			mediaPlayer.setDisplay(holder);

			//
			// show用のテキスト
			//
			final TextView topText = (TextView) findViewById(R.id.messageTop);
			final TextView middleText = (TextView) findViewById(R.id.messageMiddle);
			final TextView bottomText = (TextView) findViewById(R.id.messageBottom);
			final Animation showAnime = AnimationUtils.loadAnimation(
					TitleMovieActivity.this, R.anim.show);
			final Animation hideAnime = AnimationUtils.loadAnimation(
					TitleMovieActivity.this, R.anim.hide);

			//
			// 隠すアニメーションのあとに、テキストを消す
			//
			hideAnime.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					topText.setText("");
					middleText.setText("");
					bottomText.setText("");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			// Created here, so posted runnables run on the thread handling this callback and may
			// touch the views; the timeline thread must not change them directly.
			final Handler h = new Handler();

			mediaPlayer.start();
			textControlThread = new Thread() {
				// Posts the shared hide animation to all three lines; its listener then clears
				// their text.
				public void hideText() {
					h.post(new Runnable() {
						@Override
						public void run() {
							topText.startAnimation(hideAnime);
							middleText.startAnimation(hideAnime);
							bottomText.startAnimation(hideAnime);
						}
					});
				}

				@Override
				public void run() {
					long startTime = System.currentTimeMillis();
					long pastTime;
					int animStatus = 0;
					// Spins until surfaceDestroyed nulls the field or the last step breaks out,
					// checking the elapsed time on every pass.
					while (textControlThread != null) {
						pastTime = System.currentTimeMillis() - startTime;

						// Each branch advances animStatus once, so each step is posted once.
						// Captions are shown at 0, 4, 8, 12, 16 and 20 seconds and hidden at 3, 7,
						// 11, 15 and 19 seconds; the last caption is never hidden.
						if (animStatus == 0 && pastTime > 0) {
							// アニメーション開始
							animStatus++;
							h.post(new Runnable() {
								@Override
								public void run() {
									middleText
											.setText(R.string.title_blue_planet);
									middleText.startAnimation(showAnime);
								}
							});

						} else if (animStatus == 1 && pastTime > 3000) {
							// アニメーション終了
							animStatus++;
							hideText();

						} else if (animStatus == 2 && pastTime > 4000) {
							// アニメーション開始
							animStatus++;
							h.post(new Runnable() {
								@Override
								public void run() {
									topText.setText(R.string.title_worst_accident_hasCome1);
									bottomText.setText(R.string.title_worst_accident_hasCome2);
									topText.startAnimation(showAnime);
									bottomText.startAnimation(showAnime);
								}
							});

						} else if (animStatus == 3 && pastTime > 7000) {
							// アニメーション終了
							animStatus++;
							hideText();

						} else if (animStatus == 4 && pastTime > 8000) {
							// アニメーション開始
							animStatus++;
							h.post(new Runnable() {
								@Override
								public void run() {
									topText.setText(R.string.title_huge_ammount_of_ikura1);
									topText.startAnimation(showAnime);
									middleText.setText(R.string.title_huge_ammount_of_ikura2);
									middleText.startAnimation(showAnime);
									bottomText.setText(R.string.title_huge_ammount_of_ikura3);
									bottomText.startAnimation(showAnime);
								}
							});

						} else if (animStatus == 5 && pastTime > 11000) {
							// アニメーション終了
							animStatus++;
							hideText();

						} else if (animStatus == 6 && pastTime > 12000) {
							// アニメーション開始
							animStatus++;
							h.post(new Runnable() {
								@Override
								public void run() {
									middleText
											.setText(R.string.title_push_ikras);
									middleText.startAnimation(showAnime);
								}
							});
						} else if (animStatus == 7 && pastTime > 15000) {
							// アニメーション終了
							animStatus++;
							hideText();

						} else if (animStatus == 8 && pastTime > 16000) {
							// アニメーション開始
							animStatus++;
							h.post(new Runnable() {
								@Override
								public void run() {
									topText.setText(R.string.title_can_earth_survive1);
									topText.startAnimation(showAnime);
									bottomText.setText(R.string.title_can_earth_survive2);
									bottomText.startAnimation(showAnime);
								}
							});

						} else if (animStatus == 9 && pastTime > 19000) {
							// アニメーション終了
							animStatus++;
							hideText();

						} else if (animStatus == 10 && pastTime > 20000) {
							// アニメーション開始
							animStatus++;
							h.post(new Runnable() {
								@Override
								public void run() {
									topText.setText(R.string.title_human_beeing_must_squash1);
									topText.startAnimation(showAnime);
									// Reads remainIkura when the runnable runs. If the fetch has
									// not finished, the placeholder is shown.
									middleText.setText(remainIkura);
									middleText.startAnimation(showAnime);
									bottomText
											.setText(R.string.title_human_beeing_must_squash2);
									bottomText.startAnimation(showAnime);
								}
							});
							// 終わり！
							break;

						}

					}
				}
			};
			textControlThread.start();

			//
			// タップされたら、いくらっちぽっぷの画面へ進む
			//
			surfaceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity finishes before the forward call, but the call still uses this
					// activity as its context to start IkuraActivity.
					TitleMovieActivity.this.finish();
					if (getIntent().getBooleanExtra(
							INTENT_KEY_WAKEUP_FOR_RETURN, true)) {
						IkuraActivity.forward(TitleMovieActivity.this);
					}

				}
			});

		} catch (Exception e) {
			// Any exception during setup, including a player that could not be created, is logged,
			// and the remaining setup, such as the tap listener, is skipped.
			Log.v("", "", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player may be null if surfaceChanged never ran or creation failed.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

		if (textControlThread != null) {
			// Clearing the field makes the timeline loop exit on its next check instead of posting
			// further captions.
			textControlThread = null;
		}
	}

}
