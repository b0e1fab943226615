package com.priravia.base;

import android.preference.PreferenceManager;

/**
 * Reads the settings screen's switches for the optional measures from the default shared
 * preferences. Both are off until the user turns them on.
 */
public class Preference {

  public static boolean isFatDataActive() {
    return isActive("preference_data_fat");
  }

  public static boolean isWaistDataActive() {
    return isActive("preference_data_waist");
  }

  private static boolean isActive(String strKey) {
    return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext())
        .getBoolean(strKey, false);
  }
}
