package com.priravia.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumberAdapter;

/**
 * Base of the preference screens: the chosen theme is applied before the preferences are shown,
 * and each resume tracks the page named by getTag(). mBNA is set by the subclass that uses it.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

	protected BigNumberAdapter mBNA;
	protected GoogleAnalyticsTracker mGATracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Theme.setTheme(this);
		super.onCreate(savedInstanceState);
		mGATracker = GATracker.get();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GATracker.trackPage(this, mGATracker, getTag());
	}

	protected abstract String getTag();
}
