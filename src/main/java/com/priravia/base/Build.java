package com.priravia.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build time and version of the app. The build time is written into build.properties by Maven's
 * resource filtering, so it is the same for every start of one build and changes with the next.
 */
public class Build {

  public static String getBuildTime() {
    Properties properties = new Properties();
    try (InputStream in = Build.class.getResourceAsStream("build.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return properties.getProperty("build.time");
  }

  public static String getVersionName() {
    return getPackageInfo().versionName;
  }

  public static int getVersionCode() {
    return getPackageInfo().versionCode;
  }

  private static PackageInfo getPackageInfo() {
    Context context = BaseApplication.getContext();
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed.
      throw new IllegalStateException(e);
    }
  }
}
