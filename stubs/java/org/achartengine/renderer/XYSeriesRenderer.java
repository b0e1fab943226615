// Stand-in for AChartEngine's XYSeriesRenderer (no registry serves AChartEngine): line and
// points of one series of a line chart.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

  private boolean mFillPoints;
  private BasicStroke mStroke = BasicStroke.SOLID;
  private float mLineWidth = 1;

  /** POINT is the only style, so there is nothing to keep. */
  public void setPointStyle(PointStyle style) {
  }

  public boolean isFillPoints() {
    return mFillPoints;
  }

  public void setFillPoints(boolean fill) {
    mFillPoints = fill;
  }

  public BasicStroke getStroke() {
    return mStroke;
  }

  public void setStroke(BasicStroke stroke) {
    mStroke = stroke;
  }

  public float getLineWidth() {
    return mLineWidth;
  }

  public void setLineWidth(float width) {
    mLineWidth = width;
  }
}
