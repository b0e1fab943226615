package com.priravia.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;
import com.priravia.weighttrackerfree.ui.InfoAboutActivity;
import com.priravia.weighttrackerfree.ui.PersonalActivity;
import com.priravia.weighttrackerfree.ui.SettingsActivity;

/**
 * Base of the content of each tab inside I7WeightTrackerActivity's TabHost. Like BaseActivity it
 * applies the theme and renews the user and units on resume; the subclass' state is read with
 * getActivityState() on resume, before the subclass' own onResume code, and stored with
 * updateActivityState() on pause, after which the page named by getTag() is tracked. Its options
 * menu (base_menu) reaches the screens nothing else starts; subclasses add their items after it.
 */
public abstract class BaseTabActivity extends Activity {

	protected DBAdapter mDbHelper;
	protected User mUser;
	protected BigNumberAdapter mBNA;
	protected GoogleAnalyticsTracker mGATracker;
	protected Context mAppContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Theme.setTheme(this);
		super.onCreate(savedInstanceState);
		mAppContext = getApplicationContext();
		mGATracker = GATracker.get();
		mDbHelper = DBAdapter.getInstance(this);
		mBNA = new BigNumberAdapter(this);
		mUser = new User(this, mDbHelper);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBNA = new BigNumberAdapter(this);
		mUser = new User(this, mDbHelper);
		getActivityState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		updateActivityState();
		GATracker.trackPage(this, mGATracker, getTag());
	}

	protected abstract String getTag();

	protected abstract void getActivityState();

	protected abstract void updateActivityState();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.Personal:
			startActivity(new Intent(this, PersonalActivity.class));
			return true;
		case R.id.Settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.InfoAbout:
			startActivity(new Intent(this, InfoAboutActivity.class));
			return true;
		case R.id.ExitApp:
			// Finishing the tab screen returns to I7PreStartActivity, which then finishes too.
			(isChild() ? getParent() : this).finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
