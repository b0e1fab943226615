// Stand-in for AChartEngine's DefaultRenderer (no registry serves AChartEngine): what every chart
// shares: title, text sizes and colours, margins, legend and the series renderers.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AChartEngine's DefaultRenderer, this has no background, axes, zoom or pan settings of its
 * own; the subclasses here add some of them.
 */
public class DefaultRenderer {

  private String mChartTitle = "";
  private float mChartTitleTextSize = 15;
  private float mLabelsTextSize = 10;
  private float mLegendTextSize = 12;
  private int mLabelsColor = Color.LTGRAY;
  private boolean mShowLabels = true;
  private boolean mShowLegend = true;
  private int[] mMargins = { 20, 30, 10, 20 };
  private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

  public String getChartTitle() {
    return mChartTitle;
  }

  public void setChartTitle(String title) {
    mChartTitle = title;
  }

  public float getChartTitleTextSize() {
    return mChartTitleTextSize;
  }

  public void setChartTitleTextSize(float size) {
    mChartTitleTextSize = size;
  }

  public float getLabelsTextSize() {
    return mLabelsTextSize;
  }

  public void setLabelsTextSize(float size) {
    mLabelsTextSize = size;
  }

  public float getLegendTextSize() {
    return mLegendTextSize;
  }

  public void setLegendTextSize(float size) {
    mLegendTextSize = size;
  }

  /** Colour of the title, the labels and the legend texts. */
  public int getLabelsColor() {
    return mLabelsColor;
  }

  public void setLabelsColor(int color) {
    mLabelsColor = color;
  }

  public boolean isShowLabels() {
    return mShowLabels;
  }

  public void setShowLabels(boolean show) {
    mShowLabels = show;
  }

  public boolean isShowLegend() {
    return mShowLegend;
  }

  public void setShowLegend(boolean show) {
    mShowLegend = show;
  }

  /** Top, left, bottom, right, in pixels. */
  public int[] getMargins() {
    return mMargins;
  }

  public void setMargins(int[] margins) {
    mMargins = margins;
  }

  public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
    mRenderers.add(renderer);
  }

  public int getSeriesRendererCount() {
    return mRenderers.size();
  }

  public SimpleSeriesRenderer getSeriesRendererAt(int index) {
    return mRenderers.get(index);
  }
}
