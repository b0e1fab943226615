// Stand-in for AChartEngine's BarChart, as a range bar chart (no registry serves AChartEngine):
// each bar runs from one point to the next of the same x, as RangeCategorySeries.toXYSeries()
// gives them, filled with the series colour or its renderer's vertical gradient.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {

  /** DEFAULT: the bars of several series side by side. */
  public enum Type {
    DEFAULT
  }

  private final Type mType;

  public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
    super(dataset, renderer);
    mType = type;
  }

  @Override
  protected void drawSeries(Canvas canvas, Paint paint) {
    int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
    // One x unit holds a bar per series plus the spacing, relative to a bar's width.
    float barWidth = (float) (xScale() / (1 + Math.max(0, mRenderer.getBarSpacing())) / count);
    paint.setStyle(Paint.Style.FILL);
    for (int s = 0; s < count; s++) {
      XYSeries series = mDataset.getSeriesAt(s);
      SimpleSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
      paint.setColor(renderer.getColor());
      if (renderer.isGradientEnabled()) {
        paint.setShader(new LinearGradient(0, py(renderer.getGradientStartValue()), 0,
            py(renderer.getGradientStopValue()), renderer.getGradientStartColor(),
            renderer.getGradientStopColor(), Shader.TileMode.CLAMP));
      }
      for (int i = 0; i + 1 < series.getItemCount(); i += 2) {
        float left = px(series.getX(i)) - barWidth * count / 2 + barWidth * s;
        float y1 = py(series.getY(i));
        float y2 = py(series.getY(i + 1));
        canvas.drawRect(left, Math.min(y1, y2), left + barWidth, Math.max(y1, y2), paint);
      }
      paint.setShader(null);
    }
  }
}
