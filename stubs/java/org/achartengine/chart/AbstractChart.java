// Stand-in for AChartEngine's AbstractChart (no registry serves AChartEngine): a chart that draws
// itself into a rectangle of a Canvas, with the title and legend all charts share.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.DefaultRenderer;

public abstract class AbstractChart {

  public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

  /** The chart title, centred on cx, in the top margin. */
  protected void drawTitle(Canvas canvas, DefaultRenderer r, float cx, float top, Paint paint) {
    String title = r.getChartTitle();
    if (title != null && title.length() > 0) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(r.getLabelsColor());
      paint.setTextSize(r.getChartTitleTextSize());
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(title, cx, top + r.getChartTitleTextSize(), paint);
    }
  }

  /**
   * Lays out the legend from top between left and right, a colour square (the series renderer's
   * colour) and a title per entry, wrapping into rows. Draws it unless canvas is null; returns
   * its height (0 when hidden).
   */
  protected float legend(Canvas canvas, DefaultRenderer r, String[] titles, float left,
      float right, float top, Paint paint) {
    if (!r.isShowLegend() || titles.length == 0) {
      return 0;
    }
    float size = r.getLegendTextSize();
    float x = left;
    float y = top;
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(size);
    paint.setTextAlign(Paint.Align.LEFT);
    for (int i = 0; i < titles.length; i++) {
      String title = titles[i] == null ? "" : titles[i];
      float width = size * 1.5f + paint.measureText(title) + size;
      if (x > left && x + width > right) {
        x = left;
        y += size * 1.5f;
      }
      if (canvas != null) {
        paint.setColor(i < r.getSeriesRendererCount() ? r.getSeriesRendererAt(i).getColor()
            : r.getLabelsColor());
        canvas.drawRect(x, y + size * 0.3f, x + size, y + size * 1.3f, paint);
        paint.setColor(r.getLabelsColor());
        canvas.drawText(title, x + size * 1.5f, y + size * 1.15f, paint);
      }
      x += width;
    }
    return y - top + size * 1.5f;
  }
}
