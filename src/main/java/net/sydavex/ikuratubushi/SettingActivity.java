/*
 * Lets the user edit a name and the vibration and sound switches, stored in the app's private
 * shared preferences. onCreate loads the saved values into the widgets. The save button writes all
 * three back, creating two random user-key strings the first time. It then either opens
 * IkuraActivity or only finishes, depending on the extra set by the static starters.
 */
package net.sydavex.ikuratubushi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.UUID;

public class SettingActivity extends Activity {
	private final static String INTENT_KEY_WAKEUP_FOR_RETURN = "wakeupForReturn";

	/**
	 * True when saving should open IkuraActivity before this screen finishes; false when the
	 * screen was started for a result and should just return.
	 */
	private boolean wakeupForReturn;

	public static void forward(Context context) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.putExtra(INTENT_KEY_WAKEUP_FOR_RETURN, true);
		context.startActivity(intent);
	}

	public static void forwardForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, SettingActivity.class);
		intent.putExtra(INTENT_KEY_WAKEUP_FOR_RETURN, false);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An Intent without this extra is treated like forward, so it opens IkuraActivity after
		// saving.
		wakeupForReturn = getIntent().getBooleanExtra(
				INTENT_KEY_WAKEUP_FOR_RETURN, true);
		setContentView(R.layout.activity_setting);
		//
		// 取得
		//
		final EditText nameText = (EditText) findViewById(R.id.nameText);
		final Button settingButton = (Button) findViewById(R.id.settingButton);
		final ToggleButton vibToggle = (ToggleButton) findViewById(R.id.vibToggle);
		final ToggleButton soundToggle = (ToggleButton) findViewById(R.id.soundToggle);

		//
		// SharedPreferences 取得
		//
		final SharedPreferences pref = getSharedPreferences(
				"", MODE_PRIVATE);

		final String name = pref.getString("preferenceKeyName", "");
		nameText.setText(name);

		//
		// バイブ制御
		//
		boolean vibON = pref.getBoolean("preferenceKeyVIB", true);
		// Vibration and sound both default to on when nothing has been saved yet.
		vibToggle.setChecked(vibON);

		//
		// サウンド制御
		//
		boolean soundON = pref.getBoolean("preferenceKeyPREFERENCE_KEY_SOUND", true);
		soundToggle.setChecked(soundON);

		//
		// テキストが書き換えられたら有効化
		//
		nameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Disables saving while the name box is empty. The loaded name is set before this
				// watcher is added, so the watcher first runs only when the user edits the text.
				settingButton.setEnabled(!"".equals(s.toString()));
			}
		});

		//
		// 設定ボタン
		//
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences.Editor edit = pref.edit();
				edit.putString("preferenceKeyName", nameText.getEditableText()
						.toString());

				edit.putBoolean("preferenceKeyVIB", vibToggle.isChecked());
				edit.putBoolean("preferenceKeyPREFERENCE_KEY_SOUND", soundToggle.isChecked());

				// The user-key entries are written only when no user key exists yet, so later
				// saves keep the keys made on the first save.
				if (pref.getString("preferenceKeyUserKey", null) == null) {
					// 初回のみユーザキーの生成
					edit.putString("preferenceKeyUserKey", UUID.randomUUID()
							.toString());
					edit.putString("preferenceKeyUserKeySECRET",
							UUID.randomUUID().toString());
				}
				// commit writes synchronously, so the values are stored before the next screen
				// starts and this one finishes.
				edit.commit();

				if (wakeupForReturn) {
					IkuraActivity.forward(SettingActivity.this);
				}
				SettingActivity.this.finish();
			}
		});
	}
}
