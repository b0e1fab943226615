// Stand-in for AChartEngine's DialRenderer (no registry serves AChartEngine): the scale of a dial
// and how each indicator is drawn.
package org.achartengine.renderer;

public class DialRenderer extends DefaultRenderer {

  public enum Type {
    NEEDLE, ARROW
  }

  private Type[] mVisualTypes = {};
  private double mMinValue;
  private double mMaxValue = 100;
  private double mMajorTicksSpacing = 10;
  private double mMinorTicksSpacing = 2;
  private boolean mPanEnabled = true;
  private boolean mZoomEnabled = true;

  /** Indicator i is drawn as type i, a needle where none is given. */
  public Type getVisualType(int index) {
    return index < mVisualTypes.length ? mVisualTypes[index] : Type.NEEDLE;
  }

  public void setVisualTypes(Type[] types) {
    mVisualTypes = types;
  }

  public double getMinValue() {
    return mMinValue;
  }

  public void setMinValue(double value) {
    mMinValue = value;
  }

  public double getMaxValue() {
    return mMaxValue;
  }

  public void setMaxValue(double value) {
    mMaxValue = value;
  }

  public double getMajorTicksSpacing() {
    return mMajorTicksSpacing;
  }

  public void setMajorTicksSpacing(double spacing) {
    mMajorTicksSpacing = spacing;
  }

  public double getMinorTicksSpacing() {
    return mMinorTicksSpacing;
  }

  public void setMinorTicksSpacing(double spacing) {
    mMinorTicksSpacing = spacing;
  }

  /** Kept only: the dial is never panned. */
  public void setPanEnabled(boolean enabled) {
    mPanEnabled = enabled;
  }

  /** Kept only: the dial is never zoomed. */
  public void setZoomEnabled(boolean enabled) {
    mZoomEnabled = enabled;
  }
}
