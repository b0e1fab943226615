// Stand-in for AChartEngine's DialChart (no registry serves AChartEngine): a dial over 270 degrees
// from the renderer's min (lower left) to its max (lower right) with major and minor ticks, one
// needle or arrow per category value in the colour of its series renderer, and a legend of the
// category names.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;

public class DialChart extends AbstractChart {

  private final CategorySeries mDataset;
  private final DialRenderer mRenderer;
  private float mCx;
  private float mCy;
  private float mRadius;

  public DialChart(CategorySeries dataset, DialRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  @Override
  public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    DialRenderer r = mRenderer;
    int[] m = r.getMargins();
    paint.setAntiAlias(true);
    String[] titles = new String[mDataset.getItemCount()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = mDataset.getCategory(i);
    }
    float left = x + m[1];
    float right = x + width - m[3];
    float top = y + m[0];
    float legendHeight = legend(null, r, titles, left, right, 0, paint);
    float bottom = y + height - m[2] - legendHeight;
    legend(canvas, r, titles, left, right, bottom, paint);
    drawTitle(canvas, r, x + width / 2f, y, paint);
    mRadius = Math.min(right - left, bottom - top) * 0.45f;
    if (mRadius <= 0) {
      return;
    }
    mCx = (left + right) / 2;
    mCy = (top + bottom) / 2;
    paint.setColor(r.getLabelsColor());
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, mRadius / 80));
    canvas.drawArc(new RectF(mCx - mRadius, mCy - mRadius, mCx + mRadius, mCy + mRadius), 135,
        270, false, paint);
    ticks(canvas, r.getMinorTicksSpacing(), 0.94f, false, paint);
    ticks(canvas, r.getMajorTicksSpacing(), 0.85f, r.isShowLabels(), paint);

    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < mDataset.getItemCount(); i++) {
      double value = Math.max(r.getMinValue(), Math.min(r.getMaxValue(), mDataset.getValue(i)));
      double angle = angle(value);
      paint.setColor(i < r.getSeriesRendererCount() ? r.getSeriesRendererAt(i).getColor()
          : r.getLabelsColor());
      Path path = new Path();
      if (r.getVisualType(i) == DialRenderer.Type.ARROW) {
        // a shaft with a head at 0.85 of the radius
        moveTo(path, angle, 0, -0.012f);
        lineTo(path, angle, 0.7f, -0.012f);
        lineTo(path, angle, 0.7f, -0.07f);
        lineTo(path, angle, 0.85f, 0);
        lineTo(path, angle, 0.7f, 0.07f);
        lineTo(path, angle, 0.7f, 0.012f);
        lineTo(path, angle, 0, 0.012f);
      } else {
        // a narrow triangle from the hub to 0.9 of the radius
        moveTo(path, angle, 0, -0.035f);
        lineTo(path, angle, 0.9f, 0);
        lineTo(path, angle, 0, 0.035f);
      }
      path.close();
      canvas.drawPath(path, paint);
    }
    paint.setColor(r.getLabelsColor());
    canvas.drawCircle(mCx, mCy, mRadius * 0.05f, paint);
  }

  /** Screen degrees (clockwise from 3 o'clock) of a value: 135 at the min, 405 at the max. */
  private double angle(double value) {
    double span = mRenderer.getMaxValue() - mRenderer.getMinValue();
    return 135 + (span > 0 ? 270 * (value - mRenderer.getMinValue()) / span : 0);
  }

  /** Ticks every spacing from the min, reaching in to inner of the radius; labelled if asked. */
  private void ticks(Canvas canvas, double spacing, float inner, boolean labels, Paint paint) {
    double min = mRenderer.getMinValue();
    double max = mRenderer.getMaxValue();
    if (!(spacing > 0) || (max - min) / spacing > 1000) {
      return;
    }
    float size = mRenderer.getLabelsTextSize();
    paint.setTextSize(size);
    paint.setTextAlign(Paint.Align.CENTER);
    int digits = XYChart.decimals(spacing);
    for (long k = 0; min + k * spacing <= max + spacing * 1e-6; k++) {
      double rad = Math.toRadians(angle(min + k * spacing));
      float cos = (float) Math.cos(rad);
      float sin = (float) Math.sin(rad);
      canvas.drawLine(mCx + cos * mRadius * inner, mCy + sin * mRadius * inner,
          mCx + cos * mRadius, mCy + sin * mRadius, paint);
      if (labels) {
        float at = mRadius * inner - size;
        canvas.drawText(XYChart.format(min + k * spacing, digits), mCx + cos * at,
            mCy + sin * at + size / 3, paint);
      }
    }
  }

  private void moveTo(Path path, double angle, float along, float across) {
    path.moveTo(pointX(angle, along, across), pointY(angle, along, across));
  }

  private void lineTo(Path path, double angle, float along, float across) {
    path.lineTo(pointX(angle, along, across), pointY(angle, along, across));
  }

  /** A point along the needle at angle and across it, both in radii. */
  private float pointX(double angle, float along, float across) {
    double rad = Math.toRadians(angle);
    return (float) (mCx + mRadius * (along * Math.cos(rad) - across * Math.sin(rad)));
  }

  private float pointY(double angle, float along, float across) {
    double rad = Math.toRadians(angle);
    return (float) (mCy + mRadius * (along * Math.sin(rad) + across * Math.cos(rad)));
  }
}
