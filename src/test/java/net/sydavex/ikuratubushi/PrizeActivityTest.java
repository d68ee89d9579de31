/*
 * Checks the prize screen under Robolectric. open starts it from a caller either plainly or for a
 * result, then builds it from the intent that the caller started. One test saves prizes and reads
 * the table, one row per span from 10,000,000 down to 1000; the other checks where the back button
 * leads.
 */
package net.sydavex.ikuratubushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import net.sydavex.ikuratubushi.entity.PrizeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrizeActivityTest {

	/**
	 * Either way, the caller's next started intent is the one PrizeActivity is built from.
	 */
	private static PrizeActivity open(Activity caller, boolean forResult) {
		if (forResult) {
			PrizeActivity.forwardForResult(caller, 0);
		} else {
			PrizeActivity.forward(caller);
		}
		return Robolectric.buildActivity(PrizeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	@Test
	public void savedPrizesShowInTheirSpansRowAndOtherRowsShowADash() {
		Activity game = Robolectric.setupActivity(IkuraActivity.class);
		// A count of 9,999,999,999,000 has span 1000 and 9,999,999,990,000 has span 10000, so they
		// land in the /1000 and /10000 rows, the last two.
		PrizeData.save(game, Arrays.asList(new PrizeData("Aiko", 9999999999000L, 0), new PrizeData("Aiko", 9999999990000L, 0)));
		ViewGroup table = open(game, true).findViewById(R.id.prizeTable);

		String[] titles = { "/10000000", "/1000000", "/100000", "/10000", "/1000" };
		// Every row has exactly one grid child: a prize where one exists, a dash otherwise.
		for (int row = 0; row < 5; row++) {
			assertEquals(titles[row], ((TextView) table.getChildAt(row).findViewById(R.id.titleText)).getText().toString());
			ViewGroup grid = table.getChildAt(row).findViewById(R.id.gridLayout);
			assertEquals(1, grid.getChildCount());
			if (row < 3) {
				assertEquals("-", ((TextView) grid.getChildAt(0)).getText().toString());
			}
		}
		// The /1000 row shows the bronze image and the count as plain digits, with no grouping
		// commas.
		ViewGroup bronze = ((ViewGroup) table.getChildAt(4).findViewById(R.id.gridLayout));
		assertEquals("9999999999000", ((TextView) bronze.findViewById(R.id.prizeCount)).getText().toString());
		assertEquals(R.drawable.prize_bronze, shadowOf(((ImageView) bronze.findViewById(R.id.prizeImage)).getDrawable()).getCreatedFromResId());
		// The /10000 row shows the silver image.
		ViewGroup silver = ((ViewGroup) table.getChildAt(3).findViewById(R.id.gridLayout));
		assertEquals(R.drawable.prize_silver, shadowOf(((ImageView) silver.findViewById(R.id.prizeImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backOpensTheGameOnlyWhenOpenedByForward() {
		Activity game = Robolectric.setupActivity(IkuraActivity.class);
		game.getSharedPreferences("", 0).edit().putString(IkuraActivity.PREFERENCE_KEY_NAME, "Aiko").commit();
		PrizeActivity prizes = open(game, false);
		prizes.findViewById(R.id.backToPuchiPuchi).performClick();
		// Opened plainly, back finishes the prize screen and starts the game.
		assertTrue(prizes.isFinishing());
		assertEquals(IkuraActivity.class.getName(), shadowOf(prizes).getNextStartedActivity().getComponent().getClassName());

		// Opened for a result, back only finishes and starts nothing.
		prizes = open(game, true);
		prizes.findViewById(R.id.backToPuchiPuchi).performClick();
		assertTrue(prizes.isFinishing());
		assertNull(shadowOf(prizes).getNextStartedActivity());
	}
}
