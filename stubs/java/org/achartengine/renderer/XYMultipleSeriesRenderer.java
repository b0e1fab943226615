// Stand-in for AChartEngine's XYMultipleSeriesRenderer (no registry serves AChartEngine): axes,
// labels, grid and colours of a line or bar chart. Pan and zoom settings are kept only: the
// charts here are drawn, not panned or zoomed.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

  private String mXTitle = "";
  private String mYTitle = "";
  private double mXAxisMin;
  private double mXAxisMax;
  private double mYAxisMin;
  private double mYAxisMax;
  private int mAxesColor = Color.LTGRAY;
  private int mXLabels = 5;
  private int mYLabels = 5;
  private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
  private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
  private float mXLabelsAngle;
  private float mYLabelsAngle;
  private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
  private boolean mShowGrid;
  private int mGridColor = Color.argb(75, 200, 200, 200);
  private int mBackgroundColor = Color.BLACK;
  private boolean mApplyBackgroundColor;
  private int mMarginsColor = Color.TRANSPARENT;
  private double mBarSpacing;
  private boolean[] mPanEnabled = { true, true };
  private boolean[] mZoomEnabled = { true, true };
  private boolean mZoomButtonsVisible;
  private float mZoomRate = 1.5f;

  /** Kept only: the axis titles are not drawn. */
  public void setXTitle(String title) {
    mXTitle = title;
  }

  /** Kept only: the axis titles are not drawn. */
  public void setYTitle(String title) {
    mYTitle = title;
  }

  public double getXAxisMin() {
    return mXAxisMin;
  }

  public void setXAxisMin(double min) {
    mXAxisMin = min;
  }

  public double getXAxisMax() {
    return mXAxisMax;
  }

  public void setXAxisMax(double max) {
    mXAxisMax = max;
  }

  public double getYAxisMin() {
    return mYAxisMin;
  }

  public void setYAxisMin(double min) {
    mYAxisMin = min;
  }

  public double getYAxisMax() {
    return mYAxisMax;
  }

  public void setYAxisMax(double max) {
    mYAxisMax = max;
  }

  public int getAxesColor() {
    return mAxesColor;
  }

  public void setAxesColor(int color) {
    mAxesColor = color;
  }

  /** How many x labels the axis gets; 0 = none (text labels still show). */
  public int getXLabels() {
    return mXLabels;
  }

  public void setXLabels(int count) {
    mXLabels = count;
  }

  public int getYLabels() {
    return mYLabels;
  }

  public void setYLabels(int count) {
    mYLabels = count;
  }

  public Paint.Align getXLabelsAlign() {
    return mXLabelsAlign;
  }

  public void setXLabelsAlign(Paint.Align align) {
    mXLabelsAlign = align;
  }

  public Paint.Align getYLabelsAlign() {
    return mYLabelsAlign;
  }

  public void setYLabelsAlign(Paint.Align align) {
    mYLabelsAlign = align;
  }

  public float getXLabelsAngle() {
    return mXLabelsAngle;
  }

  public void setXLabelsAngle(float angle) {
    mXLabelsAngle = angle;
  }

  public float getYLabelsAngle() {
    return mYLabelsAngle;
  }

  public void setYLabelsAngle(float angle) {
    mYLabelsAngle = angle;
  }

  /** Text labels by x value, in ascending x. */
  public Map<Double, String> getXTextLabels() {
    return mXTextLabels;
  }

  public void addXTextLabel(double x, String text) {
    mXTextLabels.put(x, text);
  }

  public boolean isShowGrid() {
    return mShowGrid;
  }

  public void setShowGrid(boolean show) {
    mShowGrid = show;
  }

  public int getGridColor() {
    return mGridColor;
  }

  public void setGridColor(int color) {
    mGridColor = color;
  }

  /** Fills the plot area when applied. */
  public int getBackgroundColor() {
    return mBackgroundColor;
  }

  public void setBackgroundColor(int color) {
    mBackgroundColor = color;
  }

  public boolean isApplyBackgroundColor() {
    return mApplyBackgroundColor;
  }

  public void setApplyBackgroundColor(boolean apply) {
    mApplyBackgroundColor = apply;
  }

  /** Fills the band around the plot area. */
  public int getMarginsColor() {
    return mMarginsColor;
  }

  public void setMarginsColor(int color) {
    mMarginsColor = color;
  }

  /** The gap between bars, relative to a bar's width. */
  public double getBarSpacing() {
    return mBarSpacing;
  }

  public void setBarSpacing(double spacing) {
    mBarSpacing = spacing;
  }

  public void setPanEnabled(boolean x, boolean y) {
    mPanEnabled = new boolean[] { x, y };
  }

  public void setZoomEnabled(boolean x, boolean y) {
    mZoomEnabled = new boolean[] { x, y };
  }

  public void setZoomButtonsVisible(boolean visible) {
    mZoomButtonsVisible = visible;
  }

  public void setZoomRate(float rate) {
    mZoomRate = rate;
  }
}
