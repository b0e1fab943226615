// Stand-in for the License Verification Library's ServerManagedPolicy, in the form this app
// constructs it (no registry serves it): keeps the time of the first licence check and the last
// server answer in obfuscated preferences, so both outlast a restart. No free-usage period.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

  static final String NOT_LICENSED = "NOT_LICENSED";
  private static final String RETRY = "RETRY";
  private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
  private static final String PREF_FIRST_CHECK = "firstCheck";
  private static final String PREF_LAST_RESPONSE = "lastResponse";

  private final PreferenceObfuscator mPreferences;
  private final String mVersionName;
  private final long mVersionCode;
  private long mTimeStampFirstCheck;
  private String mLastResponse;

  /** timeStamp becomes the time of the first check unless one is stored already. */
  public ServerManagedPolicy(Context context, AESObfuscator obfuscator, String versionName,
      long versionCode, long timeStamp) {
    mPreferences = new PreferenceObfuscator(
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE), obfuscator);
    mVersionName = versionName;
    mVersionCode = versionCode;
    try {
      mTimeStampFirstCheck = Long.parseLong(mPreferences.getString(PREF_FIRST_CHECK, ""));
    } catch (NumberFormatException e) {
      mTimeStampFirstCheck = timeStamp;
      mPreferences.putString(PREF_FIRST_CHECK, Long.toString(timeStamp));
      mPreferences.commit();
    }
    mLastResponse = mPreferences.getString(PREF_LAST_RESPONSE, RETRY);
  }

  void processServerResponse(String response) {
    mLastResponse = response;
    mPreferences.putString(PREF_LAST_RESPONSE, response);
    mPreferences.commit();
  }

  public long getTimeStampFirstCheck() {
    return mTimeStampFirstCheck;
  }

  /** No free-usage period: it ends at the first check. */
  public long getTimeStampFreeUsageExpiration() {
    return mTimeStampFirstCheck;
  }

  public String getVersionName() {
    return mVersionName;
  }

  public long getVersionCode() {
    return mVersionCode;
  }

  public String getLastResponse() {
    return mLastResponse;
  }
}
