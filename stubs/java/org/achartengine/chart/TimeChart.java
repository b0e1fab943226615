// Stand-in for AChartEngine's TimeChart (no registry serves AChartEngine): a line chart over time.
// Each series is its points (x in epoch milliseconds) joined by lines in its renderer's colour,
// width and stroke, with a dot at each point; a y of Double.MAX_VALUE is a gap. The x labels are
// dates in the given format.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeChart extends XYChart {

  private final SimpleDateFormat mDateFormat;

  public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
      String format) {
    super(dataset, renderer);
    mDateFormat = new SimpleDateFormat(format);
  }

  /** count dates spread evenly inside the range, none at its ends. */
  @Override
  protected List<Double> xTicks(double min, double max, int count) {
    List<Double> ticks = new ArrayList<Double>();
    for (int i = 1; i <= count; i++) {
      ticks.add(min + (max - min) * i / (count + 1));
    }
    return ticks;
  }

  @Override
  protected String formatX(double x) {
    return mDateFormat.format(new Date((long) x));
  }

  @Override
  protected void drawSeries(Canvas canvas, Paint paint) {
    int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
    for (int s = 0; s < count; s++) {
      XYSeries series = mDataset.getSeriesAt(s);
      SimpleSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
      XYSeriesRenderer line = renderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) renderer
          : new XYSeriesRenderer();
      float width = line.getLineWidth();
      float[] intervals = line.getStroke() == null ? null : line.getStroke().getIntervals();
      if (intervals != null) {
        float[] scaled = new float[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
          scaled[i] = intervals[i] * Math.max(width, 1);
        }
        paint.setPathEffect(new DashPathEffect(scaled, 0));
      }
      paint.setColor(renderer.getColor());
      paint.setStrokeWidth(width);
      paint.setStyle(Paint.Style.STROKE);
      Path path = new Path();
      boolean joined = false;
      for (int i = 0; i < series.getItemCount(); i++) {
        if (series.getY(i) == Double.MAX_VALUE) {
          joined = false;
        } else if (joined) {
          path.lineTo(px(series.getX(i)), py(series.getY(i)));
        } else {
          path.moveTo(px(series.getX(i)), py(series.getY(i)));
          joined = true;
        }
      }
      canvas.drawPath(path, paint);
      paint.setPathEffect(null);
      // PointStyle.POINT, the only style: a dot, filled or outlined
      paint.setStyle(line.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
      paint.setStrokeWidth(1);
      for (int i = 0; i < series.getItemCount(); i++) {
        if (series.getY(i) != Double.MAX_VALUE) {
          canvas.drawCircle(px(series.getX(i)), py(series.getY(i)), Math.max(width, 1) * 1.5f,
              paint);
        }
      }
    }
  }
}
