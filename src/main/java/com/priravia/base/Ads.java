package com.priravia.base;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * The banner the tab screens add to their ad container, and the generic request that loads it.
 */
public class Ads {

  public static AdView getAdView(Activity activity) {
    return new AdView(activity);
  }

  public static AdRequest getAdRequest() {
    return new AdRequest();
  }
}
