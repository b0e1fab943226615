// Stand-in for AChartEngine's ChartFactory (no registry serves AChartEngine): builds the view of
// a time line chart, a range bar chart or a dial.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.DialChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DialRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

  private ChartFactory() {
  }

  /** x values are epoch milliseconds, labelled with the SimpleDateFormat pattern format. */
  public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer, String format) {
    return new GraphicalView(context, new TimeChart(dataset, renderer, format));
  }

  public static GraphicalView getRangeBarChartView(Context context,
      XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
    return new GraphicalView(context, new BarChart(dataset, renderer, type));
  }

  public static GraphicalView getDialChartView(Context context, CategorySeries dataset,
      DialRenderer renderer) {
    return new GraphicalView(context, new DialChart(dataset, renderer));
  }
}
