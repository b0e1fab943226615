// Stand-in for AChartEngine's RangeCategorySeries (no registry serves AChartEngine): one
// (min, max) range per category, for a range bar chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class RangeCategorySeries {

  private final String mTitle;
  private final List<double[]> mRanges = new ArrayList<double[]>();

  public RangeCategorySeries(String title) {
    mTitle = title;
  }

  public void add(double min, double max) {
    mRanges.add(new double[] { min, max });
  }

  /** The k-th range (from 0) becomes the two points (k + 1, min) and (k + 1, max). */
  public XYSeries toXYSeries() {
    XYSeries series = new XYSeries(mTitle);
    for (int k = 0; k < mRanges.size(); k++) {
      series.add(k + 1, mRanges.get(k)[0]);
      series.add(k + 1, mRanges.get(k)[1]);
    }
    return series;
  }
}
