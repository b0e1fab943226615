// Stand-in for the Google Analytics SDK's GoogleAnalyticsTracker (no registry serves it): no
// analytics service is contacted, each call is only written to the log.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

  private static final String TAG = "GoogleAnalyticsTracker";
  private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

  private String mAccountId;

  private GoogleAnalyticsTracker() {
  }

  /** The one shared tracker. */
  public static GoogleAnalyticsTracker getInstance() {
    return sInstance;
  }

  public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    mAccountId = accountId;
    Log.i(TAG, "startNewSession " + accountId + " dispatch every " + dispatchPeriod + " s");
  }

  /** Ends the session; later calls are still logged, marked as outside a session. */
  public void stopSession() {
    Log.i(TAG, "stopSession " + mAccountId);
    mAccountId = null;
  }

  public void trackPageView(String page) {
    log("trackPageView " + page);
  }

  public void trackEvent(String category, String action, String label, int value) {
    log("trackEvent " + category + " / " + action + " / " + label + " / " + value);
  }

  public boolean setCustomVar(int index, String name, String value, int scope) {
    log("setCustomVar " + index + " " + name + "=" + value + " scope " + scope);
    return true;
  }

  public void setProductVersion(String product, String version) {
    log("setProductVersion " + product + " " + version);
  }

  private void log(String msg) {
    Log.i(TAG, (mAccountId == null ? "(no session) " : "") + msg);
  }
}
