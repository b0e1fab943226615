package com.priravia.base.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public abstract class GATracker {

	private static final String TAG = "GATracker";

	/**
	 * Every call restarts the session on the shared instance from getInstance() and returns that
	 * same instance.
	 */
	public static GoogleAnalyticsTracker start(Context context) {
		GoogleAnalyticsTracker mGATracker = GoogleAnalyticsTracker
				.getInstance();
		mGATracker.startNewSession("UA-00000000-0", 10, context);
		return mGATracker;
	}

	public static void stop(GoogleAnalyticsTracker gaTracker) {
		gaTracker.stopSession();
	}

	public static void trackPage(Context context,
			GoogleAnalyticsTracker gaTracker, String page) {
		String strVersion = getVersion(context);
		// This is the only tracking method that tolerates a null tracker; the others dereference
		// it directly.
		if (gaTracker != null) {
			setVersion(gaTracker, getVersion(context));
			// A null versionName is logged as the literal "null", so version "1.2" and page "main"
			// give "/1.2/main".
			if (strVersion == null)
				strVersion = "null";
			try {
				gaTracker.trackPageView(new StringBuilder("/")
						.append(strVersion).append("/")
						.append(page == null ? "null" : page).toString());
			} catch (NullPointerException e) {
				Log.i(TAG, "gaTracker was null");
			}
		}
	}

	public static GoogleAnalyticsTracker get() {
		return GoogleAnalyticsTracker.getInstance();
	}

	//
	// :: Track events
	//
	public static void trackClick(Context context,
			GoogleAnalyticsTracker gaTracker, String page, String action,
			String label) {
		String strVersion = getVersion(context);
		// String.valueOf turns a null version into "null", so version "1.2" and page "Settings"
		// give category "1.2.Settings-Clicks".
		String strEventCategory = new StringBuilder(String.valueOf(strVersion)).append(".")
				.append(page).append("-Clicks").toString();
		// The version is set before the event so the event carries the current "V"-prefixed
		// version.
		setVersion(gaTracker, strVersion);
		gaTracker.trackEvent(strEventCategory, action, label, -1);
	}

	public static void trackValue(Context context,
			GoogleAnalyticsTracker gaTracker, String page, String label) {
		String strVersion = getVersion(context);
		String strEventCategory = new StringBuilder(String.valueOf(strVersion)).append(".")
				.append(page).append("-Values").toString();
		setVersion(gaTracker, strVersion);
		gaTracker.trackEvent(strEventCategory, "Values", label, -1);
	}

	public static void trackBasics(Context context,
			GoogleAnalyticsTracker gaTracker, String label) {
		String strEventCategory = "Basics";
		gaTracker.trackEvent(strEventCategory, "Values", label, -1);

	}

	//
	// :: Helpers
	//
	private static String getVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Stays "" if the package lookup fails; versionName itself may also be null.
		String version = "";
		try {
			PackageInfo p = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			version = p.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Version Name", "Couldn't find version name: ", e);
		}
		return version;
	}

	private static void setVersion(GoogleAnalyticsTracker gaTracker,
			String version) {
		gaTracker.setCustomVar(1, "AppVersion", new StringBuilder("V")
				.append(version).toString(),
				3);
		gaTracker.setProductVersion("i7WeightTrackerFree", new StringBuilder(
				"V").append(version).toString());
	}

}
