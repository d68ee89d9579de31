/*
 * Checks PrizeData's span rule and its storage in the default shared preferences under
 * Robolectric.
 */
package net.sydavex.ikuratubushi.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrizeDataTest {

	@Test
	public void calcSpanIsTheLargestPowerOfTenDividingTheCount() {
		// 1200 gives 100 and 0 gives 1; the sign is ignored, so -300 gives 100.
		assertEquals(100, PrizeData.calcSpan(1200));
		assertEquals(1, PrizeData.calcSpan(0));
		assertEquals(100, PrizeData.calcSpan(-300));
	}

	@Test
	public void saveAndLoadRoundTripAndMalformedDataThrows() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(0, PrizeData.load(context).size());
		// The three-argument constructor derives the span from the count (9,999,999,990,000 gives
		// 10000); the four-argument one takes the span as given, 1000 for a count of 5.
		PrizeData.save(context, Arrays.asList(new PrizeData("Aiko", 9999999990000L, 42), new PrizeData(1000, "Ren", 5, 7)));
		List<PrizeData> loaded = PrizeData.load(context);
		assertEquals(2, loaded.size());
		assertEquals(10000, loaded.get(0).span);
		assertEquals("Aiko", loaded.get(0).name);
		assertEquals(9999999990000L, loaded.get(0).count);
		assertEquals(42, loaded.get(0).time);
		assertEquals(1000, loaded.get(1).span);

		// An entry stored under PRIZES with only a span is enough to make load throw.
		context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("PRIZES", "[{\"span\":1}]").commit();
		assertThrows(RuntimeException.class, () -> PrizeData.load(context));
	}
}
