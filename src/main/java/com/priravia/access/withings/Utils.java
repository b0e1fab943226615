/*
 * Static helpers that read and write the sync state kept in SetupActivity's preferences file: the
 * active flag and the last synced range. Each public method first calls preparePreferences, which
 * rebuilds the preference wrapper in static fields from the given context, so no separate setup
 * call is needed. Timestamps are passed in as milliseconds and stored as whole seconds in text
 * form.
 */
package com.priravia.access.withings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.PreferenceObfuscator;

public abstract class Utils {
	
	
	private static PreferenceObfuscator mPreferences;
	private static Context mContext;
	private static String mDeviceId;
	
	/**
	 * Uses the same salt, file name, package name and device id as SetupActivity.onCreate, so
	 * values written there can be read back here.
	 */
	private static void preparePreferences(Context aContext) {
		mContext = aContext;
		
        // Obfuscate preferences
        //
        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(SetupActivity.SALT, mContext.getPackageName(), mDeviceId);
        SharedPreferences sp = mContext.getSharedPreferences(SetupActivity.PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);	
	}
	
	public static Boolean isWithingsActive( Context aContext) {
		preparePreferences(aContext);
		
		// Only the exact string "yes" counts as active; the default "no" or any other stored value
		// gives false.
		if (mPreferences.getString(SetupActivity.PREF_WITHINGS_ACTIVE, SetupActivity.PREF_WITHINGS_ACTIVE_DEFAULT).equals("yes")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void setLastSyncTimeStampFrom(Context aContext, Long aLastSync) {
		preparePreferences(aContext);
		
		// Integer division truncates toward zero, so 1234567 ms becomes 1234 and -2000 becomes -2.
		Long aLastSyncAlaWithings = aLastSync / 1000;
		
		mPreferences.putString(SetupActivity.PREF_WITHINGS_LAST_SYNC_FROM, aLastSyncAlaWithings.toString());	
		mPreferences.commit();
	}
	
	
	public static void setLastSyncTimeStampTo(Context aContext, Long aLastSync) {
		preparePreferences(aContext);
		
		
		Long aLastSyncAlaWithings = aLastSync / 1000;
		
		mPreferences.putString(SetupActivity.PREF_WITHINGS_LAST_SYNC_TO, aLastSyncAlaWithings.toString());	
		mPreferences.commit();
	}
	
	public static Long getLastSyncTimeStampFrom(Context aContext) {
		preparePreferences(aContext);
		
		// Both the default "-1" and any text that fails to parse give -1.
		String mStrLastSync = mPreferences.getString(SetupActivity.PREF_WITHINGS_LAST_SYNC_FROM, SetupActivity.PREF_WITHINGS_LAST_SYNC_DEFAULT);
		Long aLastSync;
		try {
	      // the String to long conversion happens here
	      //	
		  aLastSync = Long.parseLong(mStrLastSync);
		} catch (NumberFormatException nfe) {
		  aLastSync = (long) -1;
		}			
		return aLastSync;
	}
	
	public static Long getLastSyncTimeStampTo(Context aContext) {
		preparePreferences(aContext);
		
		String mStrLastSync = mPreferences.getString(SetupActivity.PREF_WITHINGS_LAST_SYNC_TO, SetupActivity.PREF_WITHINGS_LAST_SYNC_DEFAULT);
		Long aLastSync;
		try {
	      // the String to long conversion happens here
	      //	
		  aLastSync = Long.parseLong(mStrLastSync);
		} catch (NumberFormatException nfe) {
		  aLastSync = (long) -1;
		}			
		return aLastSync;
	}
}
