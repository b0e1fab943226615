// Stand-in for AChartEngine's GraphicalView (no registry serves AChartEngine): a View that draws
// its chart at its size. It takes no touch events, so a tap reaches the view's container.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {

  private final AbstractChart mChart;
  private final Paint mPaint = new Paint();

  GraphicalView(Context context, AbstractChart chart) {
    super(context);
    mChart = chart;
  }

  /** With no height given (in a scroll view, say) the chart takes a square of its width. */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    mPaint.reset();
    mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
  }
}
