package com.priravia.base;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;

/**
 * Base of the screens outside the tabs: the chosen theme is applied before the content view, the
 * shared fields are set in onCreate, and the user and units are renewed on every resume so saved
 * personal data and changed units show. Each resume tracks the page named by getTag().
 */
public abstract class BaseActivity extends Activity {

	protected DBAdapter mDbHelper;
	protected User mUser;
	protected BigNumberAdapter mBNA;
	protected GoogleAnalyticsTracker mGATracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Theme.setTheme(this);
		super.onCreate(savedInstanceState);
		mGATracker = GATracker.get();
		mDbHelper = DBAdapter.getInstance(this);
		mBNA = new BigNumberAdapter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBNA = new BigNumberAdapter(this);
		mUser = new User(this, mDbHelper);
		GATracker.trackPage(this, mGATracker, getTag());
	}

	protected abstract String getTag();
}
