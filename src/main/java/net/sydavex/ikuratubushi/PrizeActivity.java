/*
 * Shows the user's earned prizes as five rows, one per span from 10000000 down to 1000, each
 * holding a grid of prize icons with their counts. onCreate inflates the rows first and keeps each
 * row's grid in a map keyed by span. It then loads the saved prizes and adds one cell per prize to
 * the matching grid. Rows that got no prize get a "-" placeholder. The back button either reopens
 * IkuraActivity or only finishes, depending on how the screen was started.
 */
package net.sydavex.ikuratubushi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sydavex.ikuratubushi.entity.PrizeData;

public class PrizeActivity extends Activity {
	private final static String INTENT_KEY_WAKEUP_FOR_RETURN = "INTENT_KEY_WAKEUP_FOR_RETURN";
	/**
	 * Its keys are the same five spans the row loops visit: 1000, 10000, 100000, 1000000 and
	 * 10000000, each ten times the last.
	 */
	private final static Map<Long, Integer> imageMap = new HashMap<Long, Integer>();

	static {
		imageMap.put(1000L, R.drawable.prize_bronze);
		imageMap.put(10000L, R.drawable.prize_silver);
		imageMap.put(100000L, R.drawable.prize_gold);
		imageMap.put(1000000L, R.drawable.prize_rainbow);
		imageMap.put(10000000L, R.drawable.prize_question);
	}

	/**
	 * The span must be one of the map's keys; for any other value get returns null and unboxing it
	 * to int throws NullPointerException.
	 */
	public static int getPrizeImageResourceId(long span) {
		return imageMap.get(span);
	}

	/**
	 * No extra is put here, so the back button's lookup falls back to true and opens IkuraActivity
	 * before finishing.
	 */
	public static void forward(Context context) {
		Intent intent = new Intent(context, PrizeActivity.class);
		context.startActivity(intent);
	}

	public static void forwardForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, PrizeActivity.class);
		// With false, the back button only finishes, which hands control back to the calling
		// activity.
		intent.putExtra(INTENT_KEY_WAKEUP_FOR_RETURN, false);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Records which spans received at least one prize cell; entries are only ever set to true, by
	 * addPrizeView.
	 */
	Map<Long, Boolean> earnedMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize);

		float screenScale = getResources().getDisplayMetrics().density;
		float dpi50OnPixel = 50 * screenScale;
		float displayWidth = getResources().getDisplayMetrics().widthPixels;

		//
		// Layout Gridレイアウト生成
		//
		ViewGroup table = (ViewGroup) findViewById(R.id.prizeTable);
		Map<Long, ViewGroup> viewMap = new HashMap<Long, ViewGroup>();
		// Integer division by ten visits 10000000, 1000000, 100000, 10000, 1000 and stops because
		// the next value, 100, is below 1000, so the largest span is shown first.
		for (long i = 10000000L; i >= 1000L; i = i / 10L) {
			View view = getLayoutInflater().inflate(
					R.layout.layout_prize_table_row, null);
			TextView titleText = (TextView) view.findViewById(R.id.titleText);
			titleText.setText("/" + String.valueOf(i));
			GridLayout gridLayout = (GridLayout) view
					.findViewById(R.id.gridLayout);

			// Fits as many 50 dp cells as the screen width allows, e.g. 1080 px at density 3 gives
			// 1080 / 150 = 7.2, truncated to 7 columns.
			gridLayout.setColumnCount((int) (displayWidth / dpi50OnPixel));
			table.addView(view);
			viewMap.put(i, gridLayout);
		}

		earnedMap = new HashMap<Long, Boolean>();

		//
		// データプロット
		//
		List<PrizeData> prizes = PrizeData.load(this);
		for (PrizeData prizeData : prizes) {
			// Prizes whose span has no row are dropped here, which also keeps addPrizeView's image
			// lookup from failing on an unknown span.
			if (viewMap.get(prizeData.span) == null) {
				continue;
			}
			// Several prizes with the same span each add their own cell to that row.
			addPrizeView(viewMap.get(prizeData.span), prizeData);
		}

		//
		// さわる部分
		//
		Button backToPuchiPuchi = (Button) findViewById(R.id.backToPuchiPuchi);
		backToPuchiPuchi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The default of true applies when the extra is absent, as with forward.
				if (getIntent().getBooleanExtra(INTENT_KEY_WAKEUP_FOR_RETURN,
						true)) {
					IkuraActivity.forward(PrizeActivity.this);
				}
				PrizeActivity.this.finish();
			}
		});

		//
		// もらえなかった賞を表示
		//
		for (long i = 10000000L; i >= 1000L; i = i / 10L) {
			// earnedMap is filled only by addPrizeView, so this loop must run after the plotting
			// loop.
			if (earnedMap.containsKey(i) && earnedMap.get(i)) {
				continue;
			}
			TextView placeholderText = new TextView(this);
			placeholderText.setTextColor(Color.WHITE);
			placeholderText.setTextSize(20);
			placeholderText.setText("-");
			// Every span the loop visits has a row in viewMap, so this get cannot return null.
			viewMap.get(i).addView(placeholderText);
		}

	}

	/**
	 * Inflates one prize cell, fills in the count and the span's image, marks the span as earned
	 * so onCreate's last loop skips the placeholder, and appends the cell to the given row.
	 */
	private void addPrizeView(ViewGroup viewGroup, PrizeData prizeData) {
		View prizeLayout = getLayoutInflater().inflate(
				R.layout.layout_one_prize, null);
		TextView prizeCount = (TextView) prizeLayout
				.findViewById(R.id.prizeCount);
		prizeCount.setText(String.valueOf(prizeData.count));
		ImageView prizeImage = (ImageView) prizeLayout
				.findViewById(R.id.prizeImage);
		prizeImage.setImageResource(imageMap.get(prizeData.span));
		earnedMap.put(prizeData.span, true);
		viewGroup.addView(prizeLayout);
	}
}
