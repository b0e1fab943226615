package com.priravia.weighttrackerfree.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The launcher. It starts the tab screen and stays below it. When the tab screen comes back here
 * with ENABLE_RESTART set (after a theme change), the flag is cleared and the tab screen is
 * started again in the new theme; when it comes back without the flag (Back), the app is left.
 */
public class I7PreStartActivity extends Activity {

	public static boolean ENABLE_RESTART = false;

	private boolean mStarted = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (!mStarted || ENABLE_RESTART) {
			ENABLE_RESTART = false;
			mStarted = true;
			startActivity(new Intent(this, I7WeightTrackerActivity.class));
		} else {
			finish();
		}
	}
}
