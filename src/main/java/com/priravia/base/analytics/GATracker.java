/*
 * Sends page views and events to the analytics library's shared tracker, labelled with the app's
 * version name from the package manager. Callers open a session with start, pass the returned
 * tracker to the track methods and end it with stop. The versioned calls refresh the tracker's
 * version variables before each hit.
 */
package com.priravia.base.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public abstract class GATracker {

	private static final String TAG = "GATracker";

	public static GoogleAnalyticsTracker start(Context context) {
		GoogleAnalyticsTracker gaTracker = GoogleAnalyticsTracker
				.getInstance();
		// Opens a session for a fixed account id with a dispatch period of 10.
		gaTracker.startNewSession("UA-00000000-0", 10, context);
		return gaTracker;
	}

	public static void stop(GoogleAnalyticsTracker gaTracker) {
		gaTracker.stopSession();
	}

	public static void trackPage(Context context,
			GoogleAnalyticsTracker gaTracker, String page) {
		String strVersion = getVersion(context);
		if (gaTracker != null) {
			setVersion(gaTracker, getVersion(context));
			try {
				// Version "1.2" and page "Settings" give the path "/1.2/Settings".
				gaTracker.trackPageView("/" + strVersion + "/" + page);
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
		// A null version gives "null", so version "1.2" and page "Settings" give category
		// "1.2.Settings-Clicks".
		String strEventCategory = strVersion + "." + page + "-Clicks";
		setVersion(gaTracker, strVersion);
		gaTracker.trackEvent(strEventCategory, action, label, -1);
	}

	public static void trackValue(Context context,
			GoogleAnalyticsTracker gaTracker, String page, String label) {
		String strVersion = getVersion(context);
		String strEventCategory = strVersion + "." + page + "-Values";
		setVersion(gaTracker, strVersion);
		gaTracker.trackEvent(strEventCategory, "Values", label, -1);
	}

	public static void trackBasics(Context context,
			GoogleAnalyticsTracker gaTracker, String label) {
		// Carries no version in its category and leaves the tracker's version variables as they
		// are.
		String strEventCategory = "Basics";
		gaTracker.trackEvent(strEventCategory, "Values", label, -1);

	}

	//
	// :: Helpers
	//
	private static String getVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Stays empty when the package lookup fails, so paths and categories then hold an empty
		// version.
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
		// Custom variable slot 1 at scope 3 and the product version both get "V" plus the version,
		// e.g. "V1.2".
		gaTracker.setCustomVar(1, "AppVersion", "V" + version,
				3);
		gaTracker.setProductVersion("i7WeightTrackerFree", "V" + version);
	}

}
