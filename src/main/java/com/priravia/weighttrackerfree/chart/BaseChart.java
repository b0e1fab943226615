/*
 * Subclasses put a chart together from three parts: a renderer from buildRenderer or
 * buildBarRenderer, titles, ranges and colours from setChartSettings, and a dataset from
 * buildDateDataset. Series renderers are added in colour order and series in title order, and
 * achartengine pairs them by position. So colors[i] draws titles[i], and both arrays should be the
 * same length.
 */
package com.priravia.weighttrackerfree.chart;

import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * What the chart builders share: renderers with one series renderer per colour, the chart's
 * titles, ranges and colours, and a dataset of one time series per title.
 */
public abstract class BaseChart {

  /**
   * colors and styles are parallel arrays, so styles needs at least as many items as colors or the
   * loop runs past its end.
   */
  protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    for (int i = 0; i < colors.length; i++) {
      XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
      seriesRenderer.setColor(colors[i]);
      seriesRenderer.setPointStyle(styles[i]);
      renderer.addSeriesRenderer(seriesRenderer);
    }
    return renderer;
  }

  /**
   * Bar series take only a colour; no point style is set on them.
   */
  protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    for (int color : colors) {
      SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
      seriesRenderer.setColor(color);
      renderer.addSeriesRenderer(seriesRenderer);
    }
    return renderer;
  }

  protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
      String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
      int labelsColor) {
    renderer.setChartTitle(title);
    renderer.setXTitle(xTitle);
    renderer.setYTitle(yTitle);
    // The axis ranges are fixed here rather than fitted to the data, so callers pass the span
    // their series should fill.
    renderer.setXAxisMin(xMin);
    renderer.setXAxisMax(xMax);
    renderer.setYAxisMin(yMin);
    renderer.setYAxisMax(yMax);
    renderer.setAxesColor(axesColor);
    renderer.setLabelsColor(labelsColor);
  }

  /**
   * Series i takes its dates from x.get(i) and its values from y.get(i).
   */
  protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> x,
      List<double[]> y) {
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    for (int i = 0; i < titles.length; i++) {
      TimeSeries series = new TimeSeries(titles[i]);
      // The loop counts the dates, so y.get(i) must hold at least as many values as x.get(i), and
      // both lists need an entry for every title.
      for (int k = 0; k < x.get(i).length; k++) {
        series.add(x.get(i)[k], y.get(i)[k]);
      }
      dataset.addSeries(series);
    }
    return dataset;
  }
}
