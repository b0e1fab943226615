package com.priravia.base;

import android.app.Application;
import android.content.Context;

/**
 * The application the manifest names. It keeps the application context for the static helpers
 * (Tools, Preference, Build) that take none.
 */
public class BaseApplication extends Application {

  private static Context mAppContext = null;

  @Override
  public void onCreate() {
    super.onCreate();
    mAppContext = getApplicationContext();
  }

  public static Context getContext() {
    return mAppContext;
  }
}
