/*
 * Shows the preference screen from R.xml.preferences and reports the chosen settings through
 * GATracker when the screen stops. onCreate also sets the database re-read flag through Tools.
 * onStop sends one tracking call per setting: an active-state flag from Utils, the version, the
 * fat and waist functions, four units, the theme and the confirmation preference.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.priravia.access.withings.Utils;
import com.priravia.base.BasePreferenceActivity;
import com.priravia.base.Build;
import com.priravia.base.Preference;
import com.priravia.base.Theme;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;

public class SettingsActivity extends BasePreferenceActivity {
	private static final String TAG = "SettingsActivity";

	@SuppressWarnings("unused")
	private String mInitialTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInitialTheme = Theme.getChosenTheme(SettingsActivity.this);

		addPreferencesFromResource(R.xml.preferences);

		// reread the database!
		Tools.setDBReRead(true);
	}

	@Override
	protected void onStop() {
		// The flag is reduced to "yes" or "no" for the tracked label.
		String strWithingsActive = (Utils.isWithingsActive(this) ? "yes"
				: "no");

		// track settings choices
		GATracker.trackBasics(this, this.mGATracker, "Withings: "
				+ strWithingsActive);
		GATracker.trackBasics(this, mGATracker, "Version: "
				+ Build.getVersionName());
		GATracker.trackBasics(this, mGATracker, "Function Fat: "
				+ new Boolean(Preference.isFatDataActive()).toString());
		GATracker.trackBasics(this, mGATracker, "Function Waist: "
				+ new Boolean(Preference.isWaistDataActive()).toString());

		// mBNA and mGATracker are not declared here, so they are inherited; the adapter is built
		// anew on each stop.
		mBNA = new BigNumberAdapter(this);

		GATracker.trackBasics(this, mGATracker, "Unit Weight: "
				+ mBNA.getUnitForWeight());
		GATracker.trackBasics(this, mGATracker, "Unit Height: "
				+ mBNA.getUnitForHeight());
		GATracker.trackBasics(this, mGATracker, "Unit Waist: "
				+ mBNA.getUnitForWaist());
		GATracker.trackBasics(this, mGATracker, "Unit Energy: "
				+ mBNA.getUnitForEnergy());

		GATracker.trackBasics(this, mGATracker, "Theme: "
				+ Theme.getChosenTheme(SettingsActivity.this));

		// preference_confirmations
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		GATracker.trackBasics(
				this,
				mGATracker,
				"Preference Confirmation: "
						+ new Boolean(prefs.getBoolean(
								"preference_confirmations", false)).toString());

		// super.onStop runs only after every tracking call.
		super.onStop();
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
