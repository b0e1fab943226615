package com.priravia.weighttrackerfree.chart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;

import com.priravia.base.Theme;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Formula;
import com.priravia.weighttrackerfree.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartLineChartCaloriesBalances extends BaseChart {
	public int intNoFDaysDisplayed = 0;
	
	public GraphicalView execute(Context context, Cursor entriesCursor, 
			String strSingleValueColName, int intSingleColorValue, 
			String strTimeSeriesLabel, int intNoFDatesonXAxis) {

		BigNumberAdapter bna = new BigNumberAdapter(context);
		List<double[]> dblYChartValues = new ArrayList<double[]>();
		// All four min/max trackers start at 0.0, so the y range and the Min/Max in the title
		// always include zero. Min is never above 0 and Max never below 0, even when every balance
		// has the same sign.
		BigNumber bnZeroValue = new BigNumber(0.0d, BigNumber.TYPE_WEIGHT, bna);
		BigNumber bnYRangeMaxValue = new BigNumber(0.0d, BigNumber.TYPE_WEIGHT, bna); // used for scaling of the y axis
		BigNumber bnYRangeMinValue = new BigNumber(0.0d, BigNumber.TYPE_WEIGHT, bna); // used for scaling of the y axis
		BigNumber bnStatsMaxValue  = new BigNumber(0.0d, BigNumber.TYPE_WEIGHT, bna); 
		BigNumber bnStatsMinValue  = new BigNumber(0.0d, BigNumber.TYPE_WEIGHT, bna);
		ArrayList<Double> alDoubleSingleValues = new ArrayList<Double>(1);
		ArrayList<Double> alDoubleZeroValues = new ArrayList<Double>(1);

		entriesCursor.moveToFirst();
		final int dateTimeColIdx = entriesCursor.getColumnIndex("datetime");
		final int singleValueColIdx = entriesCursor.getColumnIndex(strSingleValueColName);

		// series colors: value line and zero line (theme color 6)
		int[] chartColors = new int[] {
				intSingleColorValue,
				Theme.getThemeColor(context, Theme.COLOR_MAX)
			};
		// points on the line are marked as plain points
		PointStyle[] pointStyles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT  };

		XYMultipleSeriesRenderer renderer = buildRenderer(chartColors, pointStyles);

		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}

		ArrayList<Date> datXValues = new ArrayList<Date>(1); // used for time chart

		// reused to store and convert each value read from the cursor
		BigNumber bnCaloriesBalance = new BigNumber(0.0d, BigNumber.TYPE_ENERGY, bna);

		// Iterates by count from the row set at moveToFirst. An empty cursor yields empty series,
		// and only the zero trackers set the range.
		for (int i = 1; i <= entriesCursor.getCount(); i++) {

			// ----  get data values ----
			Long lngDate = entriesCursor.getLong(dateTimeColIdx);
			Date date = new Date(lngDate);
			// The reused BigNumber is overwritten for each row before it is compared or stored.
			bnCaloriesBalance.setNumber(entriesCursor.getDouble(singleValueColIdx));

			// ---- store values in arrays for dataset ----
			alDoubleSingleValues.add(new Double(bnCaloriesBalance.convertToMeasureOfPreference().toDouble().doubleValue()));
			// One zero entry per row keeps the zero line the same length as the value series, so
			// both can share the x dates.
			alDoubleZeroValues.add(bnZeroValue.toDouble());
			datXValues.add(date); 

			// ---- find min and max for data values to scale the Y axis ----
			if (bnCaloriesBalance.greater(bnYRangeMaxValue)) bnYRangeMaxValue.setNumber(bnCaloriesBalance);
			// Min/max are compared on the raw cursor value and converted to the preferred measure
			// only when used in setChartSettings.
			if (bnCaloriesBalance.smaller(bnYRangeMinValue)) bnYRangeMinValue.setNumber(bnCaloriesBalance);

			// ---- find min-max for values ----
			if (bnCaloriesBalance.greater(bnStatsMaxValue))  bnStatsMaxValue.setNumber(bnCaloriesBalance);
			if (bnCaloriesBalance.smaller(bnStatsMinValue))  bnStatsMinValue.setNumber(bnCaloriesBalance);

			entriesCursor.moveToNext();

		}

		String[] seriesTitles = new String[]{ strTimeSeriesLabel, 
				context.getString(R.string.ZeroLine) + " " };

		// -------- X AXIS --------

		int intArraySeriesSize = alDoubleSingleValues.size();
		List<Date[]> datXChartValues = new ArrayList<Date[]>(); // first dimension: date per value set, second dimension: list of dates per set = X-Axis
		// Every series title needs its own date array. Both arrays hold the same dates in row
		// order.
		for (int i = 0; i < seriesTitles.length; i++) {
			Date[] datValuesPerSeries = new Date[intArraySeriesSize];
			for (int j = 0; j < intArraySeriesSize; j++) {
				datValuesPerSeries[j] = datXValues.get(j);
			}
			datXChartValues.add(datValuesPerSeries);
		}

		// -------- Y AXIS --------
		// Datenreihen muessen per layer gespeichert werden, nicht nach Datum 

		double[] dblArraySingleValues = new double[intArraySeriesSize];
		for (int i = 0; i < alDoubleSingleValues.size(); i++) {
			dblArraySingleValues[i] = alDoubleSingleValues.get(i).doubleValue();
		}

		double[] dblArrayZeroValues = new double[alDoubleZeroValues.size()];
		for (int i = 0; i < alDoubleZeroValues.size(); i++) {
			dblArrayZeroValues[i] = alDoubleZeroValues.get(i).doubleValue();
		}

		// The order of these arrays must match seriesTitles and chartColors: values first, then
		// the zero line.
		dblYChartValues.add(dblArraySingleValues); 
		dblYChartValues.add(dblArrayZeroValues);

		// determine range of dates to display in the chart
		DateRangeInfo driDateRange = new DateRangeInfo(datXChartValues, intNoFDatesonXAxis);
		// This field is set only as a side effect of execute and is 0 until then.
		intNoFDaysDisplayed = driDateRange.getIntNoFDays();
		
		setChartSettings(
			renderer, 
			context.getString(R.string.Min) + ": " + bnStatsMinValue.convertToMeasureOfPreference().toString()
				+ " / " + context.getString(R.string.Max) + ": " + bnStatsMaxValue.convertToMeasureOfPreference().toString(), // chart title
			"", 
			"", 
			driDateRange.getDatFrom().getTime(),
			driDateRange.getDatTo().getTime(),
			bnYRangeMinValue.convertToMeasureOfPreference().toDouble() * 1.4,
			bnYRangeMaxValue.convertToMeasureOfPreference().toDouble() * 1.4,
			Theme.getThemeColor(context, Theme.COLOR_NORMAL), Theme.getThemeColor(context, Theme.COLOR_NORMAL));

		renderer.setXLabels(5);	   // max number of labels on x axis
		renderer.setYLabels(10);
		renderer.setXLabelsAlign(Paint.Align.RIGHT); 
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPanEnabled(true, true); // enable pan on x and y axes 
		renderer.setZoomEnabled(true, true);
		renderer.setZoomButtonsVisible(false); // disable zoom buttons
		renderer.setZoomRate(1.1f);

		renderer.setBarSpacing(0.5); 

		// further styling and theming
		renderer.setYLabelsAngle(45f);  // label with text on the y-axis angled by 45 degrees
		renderer.setXLabelsAngle(0f);	// label with text on the x-axis not angled

		// grid 
		renderer.setShowGrid(true);
		renderer.setBackgroundColor(Theme.getThemeColor(context, Theme.COLOR_CHARTBACKGROUND));
		renderer.setGridColor(Theme.getThemeColor(context, Theme.COLOR_CHARTGRID));
		renderer.setMarginsColor(Theme.getThemeColor(context, Theme.COLOR_CHARTMARGIN));
		renderer.setApplyBackgroundColor(true);

		// text sizes, set density independent
		renderer.setChartTitleTextSize(Formula.calcDPValue(12, context.getResources())); // chart title size, set density independent
		renderer.setLabelsTextSize(Formula.calcDPValue(12, context.getResources())); // text size of numbers on x/y
		renderer.setLegendTextSize(Formula.calcDPValue(12, context.getResources())); // text size of series label

		int intMarginsTop = Formula.calcDPValue(20, context.getResources());
		int intMarginsLeft = Formula.calcDPValue(20, context.getResources());
		int intMarginsBottom = Formula.calcDPValue(10, context.getResources());
		int intMarginsRight = Formula.calcDPValue(5, context.getResources());
		renderer.setMargins(new int[] { intMarginsTop, intMarginsLeft, intMarginsBottom, intMarginsRight });

		length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer seriesRenderer =(XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			seriesRenderer.setLineWidth(Formula.calcDPValue(1.67f, context.getResources()));
			seriesRenderer.setDisplayChartValues(false); // hide values of points on the line
		}

		// The x labels use day.month.year format.
		return ChartFactory.getTimeChartView(context, buildDateDataset(seriesTitles, datXChartValues, dblYChartValues), renderer, "dd.MM.yyyy");

	}
	
}
