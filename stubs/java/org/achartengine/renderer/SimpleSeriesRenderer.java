// Stand-in for AChartEngine's SimpleSeriesRenderer (no registry serves AChartEngine): colour and
// fill of one series (or one dial indicator).
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

  private int mColor = Color.BLUE;
  private boolean mDisplayChartValues;
  private boolean mGradientEnabled;
  private double mGradientStartValue;
  private int mGradientStartColor;
  private double mGradientStopValue;
  private int mGradientStopColor;

  public int getColor() {
    return mColor;
  }

  public void setColor(int color) {
    mColor = color;
  }

  /** Kept only: values are never written next to points or bars. */
  public void setDisplayChartValues(boolean display) {
    mDisplayChartValues = display;
  }

  public boolean isGradientEnabled() {
    return mGradientEnabled;
  }

  /** Bars are then filled with a vertical gradient from the start to the stop value (y units). */
  public void setGradientEnabled(boolean enabled) {
    mGradientEnabled = enabled;
  }

  public void setGradientStart(double value, int color) {
    mGradientStartValue = value;
    mGradientStartColor = color;
  }

  public void setGradientStop(double value, int color) {
    mGradientStopValue = value;
    mGradientStopColor = color;
  }

  public double getGradientStartValue() {
    return mGradientStartValue;
  }

  public int getGradientStartColor() {
    return mGradientStartColor;
  }

  public double getGradientStopValue() {
    return mGradientStopValue;
  }

  public int getGradientStopColor() {
    return mGradientStopColor;
  }
}
