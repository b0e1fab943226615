// Stand-in for AChartEngine's BasicStroke (no registry serves AChartEngine): how a series line is
// stroked.
package org.achartengine.renderer;

public enum BasicStroke {
  SOLID(null), DASHED(new float[] { 4, 3 });

  private final float[] mIntervals;

  BasicStroke(float[] intervals) {
    mIntervals = intervals;
  }

  /** Dash and gap lengths in line widths, or null for a solid line. */
  public float[] getIntervals() {
    return mIntervals;
  }
}
