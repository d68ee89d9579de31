/*
 * Checks the settings screen under Robolectric, opened from the title either as a first run (plain
 * forward) or as a later visit (forwardForResult). One test walks both. The first save stores the
 * name and the switches, makes the user key and its secret, and goes on to the game. The second
 * shows the saved values, stores a new name, keeps the key and only finishes.
 */
package net.sydavex.ikuratubushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private static SettingActivity open(boolean firstRun) {
		// The title movie is only the caller here; no surface is given to it.
		Activity caller = Robolectric.setupActivity(TitleMovieActivity.class);
		if (firstRun) {
			SettingActivity.forward(caller);
		} else {
			SettingActivity.forwardForResult(caller, 0);
		}
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	@Test
	public void saveStoresTheSettingsAndMakesTheKeyOnce() {
		SettingActivity first = open(true);
		EditText name = first.findViewById(R.id.nameText);
		// Save stays disabled while the name is empty, and turns off again when the name is
		// cleared.
		assertFalse(first.findViewById(R.id.settingButton).isEnabled());
		name.setText("Aiko");
		assertTrue(first.findViewById(R.id.settingButton).isEnabled());
		name.setText("");
		assertFalse(first.findViewById(R.id.settingButton).isEnabled());
		name.setText("Aiko");
		((ToggleButton) first.findViewById(R.id.vibToggle)).setChecked(false);
		first.findViewById(R.id.settingButton).performClick();

		SharedPreferences pref = first.getSharedPreferences("", 0);
		assertEquals("Aiko", pref.getString(IkuraActivity.PREFERENCE_KEY_NAME, null));
		assertFalse(pref.getBoolean(IkuraActivity.PREFERENCE_KEY_VIB, true));
		// With a default of false, this passes only if true was really stored.
		assertTrue(pref.getBoolean(IkuraActivity.PREFERENCE_KEY_SOUND, false));
		// The key is made on the first save; the second save must leave it unchanged.
		String key = pref.getString(IkuraActivity.PREFERENCE_KEY_USERKEY, null);
		assertNotNull(key);
		assertNotNull(pref.getString(IkuraActivity.PREFERENCE_KEY_USERKEYSECRET, null));
		assertTrue(first.isFinishing());
		assertEquals(IkuraActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		SettingActivity again = open(false);
		name = again.findViewById(R.id.nameText);
		assertEquals("Aiko", name.getText().toString());
		assertFalse(((ToggleButton) again.findViewById(R.id.vibToggle)).isChecked());
		name.setText("Ren");
		again.findViewById(R.id.settingButton).performClick();
		assertEquals("Ren", pref.getString(IkuraActivity.PREFERENCE_KEY_NAME, null));
		assertEquals(key, pref.getString(IkuraActivity.PREFERENCE_KEY_USERKEY, null));
		assertTrue(again.isFinishing());
		// Opened for a result, save only finishes and starts nothing.
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
