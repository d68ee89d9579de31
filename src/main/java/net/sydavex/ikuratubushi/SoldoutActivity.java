/*
 * Shows the activity_soldout layout as a screen of its own; the static forward helper is how other
 * code opens it.
 */
package net.sydavex.ikuratubushi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tells that the ikura counter can't be reached. IkuraActivity opens it when the counter server
 * refuses or loses the connection, and then finishes.
 */
public class SoldoutActivity extends Activity {

	/**
	 * Starts this screen from the given context with an explicit intent; it does not finish the
	 * caller.
	 */
	public static void forward(Context context) {
		Intent intent = new Intent(context, SoldoutActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soldout);
	}
}
