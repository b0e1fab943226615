// Stand-in for AChartEngine's XYChart (no registry serves AChartEngine): the frame of a line or
// bar chart: margins, plot background, grid, axes, x and y labels, title and legend. Subclasses
// draw the series into the plot area, which clips them.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Frames the plot, then calls drawSeries inside a clip; unlike AChartEngine's XYChart, it draws no
 * axis titles and no chart values, and it has a single y scale.
 */
public abstract class XYChart extends AbstractChart {

  protected final XYMultipleSeriesDataset mDataset;
  protected final XYMultipleSeriesRenderer mRenderer;
  private float mLeft;
  private float mBottom;
  private double mXMin;
  private double mYMin;
  private double mXScale;
  private double mYScale;

  protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  /** Draws the series; px and py map data to the plot area. */
  protected abstract void drawSeries(Canvas canvas, Paint paint);

  protected float px(double x) {
    return (float) (mLeft + (x - mXMin) * mXScale);
  }

  protected float py(double y) {
    return (float) (mBottom - (y - mYMin) * mYScale);
  }

  /** Pixels per x unit. */
  protected double xScale() {
    return mXScale;
  }

  /** Where the count x labels go: round numbers. */
  protected List<Double> xTicks(double min, double max, int count) {
    return ticks(min, max, count);
  }

  protected String formatX(double x) {
    return format(x, 0);
  }

  @Override
  public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    XYMultipleSeriesRenderer r = mRenderer;
    int[] m = r.getMargins();
    paint.setAntiAlias(true);
    // A zero-width range is widened by one unit each way.
    mXMin = r.getXAxisMin();
    double xMax = r.getXAxisMax();
    if (!(xMax > mXMin)) {
      mXMin -= 1;
      xMax += 1;
    }
    mYMin = r.getYAxisMin();
    double yMax = r.getYAxisMax();
    if (!(yMax > mYMin)) {
      mYMin -= 1;
      yMax += 1;
    }
    // x labels: those of the axis, then the text labels within the range
    List<Double> xs = xTicks(mXMin, xMax, r.getXLabels());
    List<String> texts = new ArrayList<String>();
    for (double v : xs) {
      texts.add(formatX(v));
    }
    for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
      if (e.getKey() >= mXMin && e.getKey() <= xMax) {
        xs.add(e.getKey());
        texts.add(e.getValue());
      }
    }
    float size = r.getLabelsTextSize();
    paint.setTextSize(size);
    float widest = 0;
    for (String t : texts) {
      widest = Math.max(widest, paint.measureText(t));
    }
    float band = !r.isShowLabels() || texts.isEmpty() ? 0 : size * 1.5f
        + widest * (float) Math.abs(Math.sin(Math.toRadians(r.getXLabelsAngle())));
    String[] titles = new String[mDataset.getSeriesCount()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = mDataset.getSeriesAt(i).getTitle();
    }
    float left = x + m[1];
    float top = y + m[0];
    float right = x + width - m[3];
    float legendHeight = legend(null, r, titles, left, right, 0, paint);
    float bottom = y + height - m[2] - legendHeight - band;

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(r.getMarginsColor());
    canvas.drawRect(x, y, x + width, y + height, paint);
    drawTitle(canvas, r, x + width / 2f, y, paint);
    if (bottom <= top || right <= left) {
      return;
    }
    if (r.isApplyBackgroundColor()) {
      paint.setColor(r.getBackgroundColor());
      canvas.drawRect(left, top, right, bottom, paint);
    }
    mLeft = left;
    mBottom = bottom;
    mXScale = (right - left) / (xMax - mXMin);
    mYScale = (bottom - top) / (yMax - mYMin);
    List<Double> ys = ticks(mYMin, yMax, r.getYLabels());

    paint.setStrokeWidth(1);
    if (r.isShowGrid()) {
      paint.setColor(r.getGridColor());
      for (double v : ys) {
        canvas.drawLine(left, py(v), right, py(v), paint);
      }
      for (double v : xs) {
        canvas.drawLine(px(v), top, px(v), bottom, paint);
      }
    }
    canvas.save();
    canvas.clipRect(left, top, right, bottom);
    drawSeries(canvas, paint);
    canvas.restore();
    paint.setShader(null);
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1);
    paint.setColor(r.getAxesColor());
    canvas.drawLine(left, top, left, bottom, paint);
    canvas.drawLine(left, bottom, right, bottom, paint);

    if (r.isShowLabels()) {
      paint.setColor(r.getLabelsColor());
      paint.setTextSize(size);
      int digits = ys.size() < 2 ? 2 : decimals(ys.get(1) - ys.get(0));
      for (double v : ys) {
        text(canvas, format(v, digits), left - size / 3, py(v) + size / 3, r.getYLabelsAlign(),
            r.getYLabelsAngle(), paint);
      }
      for (int i = 0; i < xs.size(); i++) {
        text(canvas, texts.get(i), px(xs.get(i)), bottom + size * 1.2f, r.getXLabelsAlign(),
            r.getXLabelsAngle(), paint);
      }
    }
    legend(canvas, r, titles, left, right, bottom + band, paint);
  }

  /** Text at (x, y), turned counter-clockwise by angle degrees around that point. */
  private static void text(Canvas canvas, String s, float x, float y, Paint.Align align,
      float angle, Paint paint) {
    paint.setTextAlign(align);
    canvas.save();
    canvas.rotate(-angle, x, y);
    canvas.drawText(s, x, y, paint);
    canvas.restore();
  }

  /** Round values (steps of 1, 2 or 5 times a power of ten) giving about count labels. */
  static List<Double> ticks(double min, double max, int count) {
    List<Double> ticks = new ArrayList<Double>();
    double raw = (max - min) / count;
    if (count <= 0 || !(raw > 0) || Double.isInfinite(raw)) {
      return ticks;
    }
    double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
    double step = raw / magnitude <= 1 ? magnitude : raw / magnitude <= 2 ? 2 * magnitude
        : raw / magnitude <= 5 ? 5 * magnitude : 10 * magnitude;
    for (long k = (long) Math.ceil(min / step); k * step <= max && ticks.size() <= count; k++) {
      ticks.add(k * step);
    }
    return ticks;
  }

  /** The decimals a step between labels needs. */
  static int decimals(double step) {
    return step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
  }

  static String format(double v, int decimals) {
    NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(decimals);
    return format.format(v);
  }
}
