// Stand-in for the AdMob SDK's AdView (no registry serves it): a View that takes no room and
// shows no ads.
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

  public AdView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(0, 0);
  }

  /** No ad service here: nothing is loaded. */
  public void loadAd(AdRequest request) {
  }
}
