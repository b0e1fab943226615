// Stand-in for AChartEngine's XYSeriesRenderer (no registry serves AChartEngine): line and
// points of one series of a line chart.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

  private PointStyle mPointStyle = PointStyle.POINT;
  private boolean mFillPoints;
  private BasicStroke mStroke = BasicStroke.SOLID;
  private float mLineWidth = 1;

  public PointStyle getPointStyle() {
    return mPointStyle;
  }

  public void setPointStyle(PointStyle style) {
    mPointStyle = style;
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
