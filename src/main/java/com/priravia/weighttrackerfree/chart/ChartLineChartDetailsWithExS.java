/*
 * Builds a time line chart that plots one detail column and its matching "exs" column from an
 * entries cursor. It can also add a constant target line and a dashed trend prognosis line.
 * execute reads the cursor and keeps only rows whose scaled value is positive. It converts those
 * values to the measure of preference and fills parallel y arrays, whose order must match the
 * series titles, colors, point styles and strokes. It then sizes the y axis from Statistics over
 * the displayed date range and returns the view. Each call overwrites intNoFDaysDisplayed.
 */
package com.priravia.weighttrackerfree.chart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;

import com.priravia.base.Theme;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Formula;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.Trend;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Line chart.<br>
 * 
 */
public class ChartLineChartDetailsWithExS extends BaseChart {
	/** Constant for retrieving all entries for nofDaysSqliteStr */
	public static final long ENTRIES_ALL = -1;

	/**
	 * Holds the day count of the date range from the most recent execute call, taken from
	 * DateRangeInfo; it reads 0 until execute runs.
	 */
	public int intNoFDaysDisplayed = 0;

	/**
	 * Execute line chart AND EXS VALUE.
	 * 
	 * @param context
	 *            Context
	 * @param dbHelper
	 *            DBAdapter
	 * @param entriesCursor
	 *            Cursor with all entries
	 * @param strSingleValueColName
	 *            Column name with detail value to display
	 * @param bnTarget
	 *            Target number
	 * @param intSingleValueFactor
	 *            Factor for single value to calculate x times exercise/prunkt or
	 *            x times the daily intake
	 * @param intUnitType
	 *            Unit type
	 * @param intSingleColorValue
	 *            Color of SingleValue
	 * @param strTimeSeriesLabel
	 *            Label of time series
	 * @param bnStatsMax
	 *            Max value of total entries
	 * @param bnStatsMin
	 *            Min value of total entries
	 * @param intNoFDatesonXAxis
	 *            Number of dates on the x axis
	 * @param intStateTrend
	 *            1 if the trend is displayed
	 * @param intStateTarget
	 *            1 if the target is displayed
	 * @return the chart view
	 */
	public GraphicalView execute(Context context, DBAdapter dbHelper,
	        Cursor entriesCursor, String strSingleValueColName,
	        BigNumber bnTarget, int intSingleValueFactor, int intUnitType,
	        int intSingleColorValue, String strTimeSeriesLabel,
	        BigNumber bnStatsMax, BigNumber bnStatsMin, int intNoFDatesonXAxis,
	        int intStateTrend, int intStateTarget) {
		// init
		BigNumberAdapter bna = new BigNumberAdapter(context);
		// Stays null unless the trend is requested and its calculation reports
		// TREND_CALCULATION_OK; every later use is guarded by that same pair of conditions.
		ArrayList<Double> alDbl_Y_Trend = null;
		// A placeholder so mTrend is assigned on every path; the conditions below test
		// intStateTrend first, so its result is read only after the real Trend replaces it.
		Trend mTrend = new Trend();

		// Only calculate trend, regression line and prediction will be
		// displayed!
		if (intStateTrend == 1) {
			// The trend is computed over the same number of x-axis dates, unit type, factor and
			// target that the chart uses.
			mTrend = new Trend(context, dbHelper, intNoFDatesonXAxis, intUnitType,
			        intSingleValueFactor, bnTarget);
			// On any other calculation result no trend series is added, and the titles and colors
			// fall back to the non-trend branch.
			if (mTrend.getCalculationResult() == Trend.TREND_CALCULATION_OK) {
				alDbl_Y_Trend = mTrend.getTrend();
			}
		}

		// Y arrays are appended in a fixed order: single values, ExS values, then target if shown,
		// then trend if shown. That order must match the series titles, colors, point styles and
		// strokes built below.
		List<double[]> dblYChartValues = new ArrayList<double[]>();
		// y target value
		BigNumber bnTargetValue = new BigNumber(bnTarget.multiply(
		        intSingleValueFactor).toDouble(), intUnitType, bna);
		// Scales the target by the factor, then converts it for plotting; for example a target of
		// 70 with factor 2 becomes 140 before conversion. bnTargetValue keeps the unconverted
		// scaled value so it can be compared with the unconverted statistics later.
		double dblTargetValue = bnTarget.multiply(intSingleValueFactor)
		        .toDouble();
		// Convert to mop!
		dblTargetValue = BigNumber.convertToMeasureOfPreference(dblTargetValue,
		        intUnitType, bna);

		// Read detail values
		ArrayList<Double> alDoubleSingleValues = new ArrayList<Double>(1);
		ArrayList<Double> alDoubleSingleValuesExS = new ArrayList<Double>(1);
		ArrayList<Double> alDoubleTargetValues = new ArrayList<Double>(1);
		// Positions the cursor on its first row because the read loop reads the current row before
		// advancing; on an empty cursor the loop never runs.
		entriesCursor.moveToFirst();

		// Specify the columns we want to use
		int dateTimeColIdx = entriesCursor
		        .getColumnIndex("datetime");
		int singleValueColIdx = entriesCursor
		        .getColumnIndex(strSingleValueColName);
		// The ExS column name is the detail column name with "exs" appended, for example "weight"
		// becomes "weightexs".
		int singleValueColExSIdx = entriesCursor
		        .getColumnIndex(strSingleValueColName
		                + "exs");

		// Specify min/max values for chart title according to IntUnitType
		String strMinTitle = "";
		String strMaxTitle = "";
		String strTargetTitle = "";

		// Only these four unit types fill the min, max and target texts; for any other type they
		// stay empty, so the title reads "Min:  / Max: ".
		switch (intUnitType) {
		case BigNumber.TYPE_WEIGHT:
		case BigNumber.TYPE_BODYMEASURE:
		case BigNumber.TYPE_ENERGY:
		case BigNumber.TYPE_FAT:
			// Calculate Min, Max value according to user set scaling factor
			strMinTitle = bnStatsMin.multiply(intSingleValueFactor)
			        .convertToMeasureOfPreference().toString();
			strMaxTitle = bnStatsMax.multiply(intSingleValueFactor)
			        .convertToMeasureOfPreference().toString();
			strTargetTitle = bnTarget.multiply(intSingleValueFactor)
			        .convertToMeasureOfPreference().toString();
			break;
		default:
			break;
		}

		// Chart title, series titles, colors, point styles and strokes
		int iTemp;
		String strChartTitle;
		String[] arrStrLineSeries;
		int[] arrIntColors;
		PointStyle[] arrPointStyle;
		BasicStroke[] arrStroke;

		// With a valid trend there is one extra series, the prognosis line, which is last and
		// dashed.
		if (intStateTrend == 1
		        && mTrend.getCalculationResult() == Trend.TREND_CALCULATION_OK)
		{
			String strDeadLine = mTrend.getDeadLineFormatted();
			String strDeadLineText = "";

			// The deadline is appended to the title only when Trend returns a non-empty formatted
			// deadline.
			if (!"".equals(strDeadLine)) {
				strDeadLineText = " " + context.getString(R.string.DeadlineOn)
				        + " " + mTrend.getDeadLineFormatted();
			}

			if (intStateTarget == 1) {
				strChartTitle = context.getString(R.string.Min) + ": "
				        + strMinTitle + " / "
				        + context.getString(R.string.Max) + ": "
				        + strMaxTitle + " / "
				        + context.getString(R.string.Target) + ": "
				        + strTargetTitle + strDeadLineText;
			} else {
				strChartTitle = context.getString(R.string.Min) + ": "
				        + strMinTitle + " / "
				        + context.getString(R.string.Max) + ": "
				        + strMaxTitle + strDeadLineText;
			}

			// Across the four branches the arrays have 4 entries (trend and target), 3 (trend only
			// or target only) or 2 (neither), and each set must be the same length.
			if (intStateTarget == 1) {
				arrStrLineSeries = new String[] { strTimeSeriesLabel + "  ",
				        context.getString(R.string.ExS) + "  ",
				        context.getString(R.string.Target) + "  ",
				        context.getString(R.string.Prognosis) };
			} else {
				arrStrLineSeries = new String[] { strTimeSeriesLabel + "  ",
				        context.getString(R.string.ExS) + "  ",
				        context.getString(R.string.Prognosis) };
			}

			if (intStateTarget == 1) {

				arrIntColors = new int[] { intSingleColorValue,
				        Theme.getThemeColor(context, Theme.COLOR_EXS),
				        Theme.getThemeColor(context, Theme.COLOR_TARGET),
				        Theme.getThemeColor(context, Theme.COLOR_TREND) };
			} else {
				arrIntColors = new int[] {
				        intSingleColorValue,
				        Theme.getThemeColor(context, Theme.COLOR_EXS),
				        Theme.getThemeColor(context, Theme.COLOR_TREND) };
			}

			if (intStateTarget == 1) {

				arrPointStyle = new PointStyle[] { PointStyle.POINT,
				        PointStyle.POINT, PointStyle.POINT, PointStyle.POINT };
			} else {
				arrPointStyle = new PointStyle[] { PointStyle.POINT,
				        PointStyle.POINT, PointStyle.POINT };
			}

			// The stroke loop below indexes arrStroke with each renderer index, so this array
			// needs an entry for every renderer built from arrIntColors.
			if (intStateTarget == 1) {
				arrStroke = new BasicStroke[] { BasicStroke.SOLID,
				        BasicStroke.SOLID, BasicStroke.SOLID,
				        BasicStroke.DASHED };
			} else {
				arrStroke = new BasicStroke[] { BasicStroke.SOLID,
				        BasicStroke.SOLID, BasicStroke.DASHED };
			}

		} else {
			if (intStateTarget == 1) {
				strChartTitle = context.getString(R.string.Min) + ": "
				        + strMinTitle + " / "
				        + context.getString(R.string.Max) + ": "
				        + strMaxTitle + " / "
				        + context.getString(R.string.Target) + ": "
				        + strTargetTitle;

			} else {
				strChartTitle = context.getString(R.string.Min) + ": "
				        + strMinTitle + " / "
				        + context.getString(R.string.Max) + ": "
				        + strMaxTitle;

			}

			if (intStateTarget == 1) {
				arrStrLineSeries = new String[] { strTimeSeriesLabel + "  ",
				        context.getString(R.string.ExS) + "  ",
				        context.getString(R.string.Target) };
			} else {

				arrStrLineSeries = new String[] { strTimeSeriesLabel + "  ",
				        context.getString(R.string.ExS) };
			}

			if (intStateTarget == 1) {
				arrIntColors = new int[] {
				        intSingleColorValue,
				        Theme.getThemeColor(context, Theme.COLOR_EXS),
				        Theme.getThemeColor(context, Theme.COLOR_TARGET) };
			} else {
				arrIntColors = new int[] {
				        intSingleColorValue,
				        Theme.getThemeColor(context, Theme.COLOR_EXS), };

			}

			if (intStateTarget == 1) {
				arrPointStyle = new PointStyle[] { PointStyle.POINT,
				        PointStyle.POINT, PointStyle.POINT };
			} else {
				arrPointStyle = new PointStyle[] { PointStyle.POINT,
				        PointStyle.POINT };
			}

			if (intStateTarget == 1) {
				arrStroke = new BasicStroke[] { BasicStroke.SOLID,
				        BasicStroke.SOLID, BasicStroke.SOLID };
			} else {
				arrStroke = new BasicStroke[] { BasicStroke.SOLID,
				        BasicStroke.SOLID };
			}

		}

		XYMultipleSeriesRenderer renderer = buildRenderer(arrIntColors,
		        arrPointStyle);
		// Every series is drawn with filled points and its stroke from arrStroke, in the same
		// position order.
		int length = renderer.getSeriesRendererCount();

		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
			        .setFillPoints(true);
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
			        .setStroke(arrStroke[i]);
		}

		// Add date and value into coords arraylists
		ArrayList<Date> datXValues = new ArrayList<Date>(1);
		Date date;
		Long lngDate;
		double dblDetailValue;
		double dblDetailExSValue;

		// Runs getCount times, reading the current row and then advancing. Rows whose scaled value
		// is zero or negative are skipped completely, so the date, value, ExS and target lists
		// always stay the same length. For example, values 0, 80 and 81 give two points.
		for (int i = 1; i <= entriesCursor.getCount(); i++) {
			dblDetailValue = entriesCursor.getDouble(singleValueColIdx)
			        * intSingleValueFactor;
			// The ExS value is read and scaled even for rows that are later skipped, but it is
			// stored only for kept rows.
			dblDetailExSValue = entriesCursor
			        .getDouble(singleValueColExSIdx) * intSingleValueFactor;

			if (dblDetailValue > 0) {
				lngDate = entriesCursor.getLong(dateTimeColIdx);
				date = new Date(lngDate);
				datXValues.add(date);
				// Both the ExS and the detail value go through the same conversion, so they share
				// one y scale with the target.
				alDoubleSingleValuesExS.add(new Double(BigNumber
				        .convertToMeasureOfPreference(dblDetailExSValue,
				                intUnitType, bna)));
				alDoubleSingleValues.add(new Double(BigNumber
				        .convertToMeasureOfPreference(dblDetailValue,
				                intUnitType, bna)));
				alDoubleTargetValues.add(new Double(dblTargetValue));
			}
			entriesCursor.moveToNext();
		}

		// Settings for x/y values (dates)
		List<Date[]> datXChartValues = new ArrayList<Date[]>();

		// Each series gets its own array holding the same dates, one per title, because the
		// dataset pairs every series with an x array.
		for (int i = 0; i < arrStrLineSeries.length; i++) {
			Date[] datValuesPerSeries = new Date[datXValues.size()];

			for (int j = 0; j < datXValues.size(); j++) {
				datValuesPerSeries[j] = datXValues.get(j);
			}
			datXChartValues.add(datValuesPerSeries);
		}

		// Build array of y detail values
		double dblArraySingleValues[] = new double[alDoubleSingleValues.size()];
		for (int i = 0; i < alDoubleSingleValues.size(); i++) {
			dblArraySingleValues[i] = ((alDoubleSingleValues.get(i))
			        .doubleValue());
		}
		// Copies the boxed list into a primitive array of the same length for the dataset.
		double dblArrayExSValues[] = new double[alDoubleSingleValuesExS.size()];
		for (int i = 0; i < alDoubleSingleValuesExS.size(); i++) {
			if (alDoubleSingleValuesExS.get(i) != null) {
				dblArrayExSValues[i] = ((alDoubleSingleValuesExS.get(i))
				        .doubleValue());
			}
		}

		double dblArrayTargetValues[] = new double[alDoubleTargetValues.size()];
		for (int i = 0; i < alDoubleTargetValues.size(); i++) {
			dblArrayTargetValues[i] = ((alDoubleTargetValues.get(i))
			        .doubleValue());
		}

		// Add in following order:
		// - Single values
		dblYChartValues.add(dblArraySingleValues);
		// - ExS values
		dblYChartValues.add(dblArrayExSValues);

		// - Target values
		if (intStateTarget == 1) {
			dblYChartValues.add(dblArrayTargetValues);
		}
		// Trend values
		if (intStateTrend == 1
		        && mTrend.getCalculationResult() == Trend.TREND_CALCULATION_OK) {
			// The trend values are aligned to the end of the point list. For example, with 10
			// points and 7 trend values, intNoFNoTrend is 3, slots 0 to 2 get Double.MAX_VALUE and
			// trend values fill slots 3 to 9.
			int intNoFNoTrend = alDoubleTargetValues.size()
			        - alDbl_Y_Trend.size();
			double dblArrayTrendValues[] = new double[alDoubleTargetValues
			        .size()];

			// First fill in all values which can´t be measured with
			// Double.MAX_VALUE
			for (iTemp = 0; iTemp < intNoFNoTrend; iTemp++) {
				// Double.MAX_VALUE marks the points that have no trend value.
				dblArrayTrendValues[iTemp] = Double.MAX_VALUE;
			}
			for (iTemp = 0; iTemp < alDbl_Y_Trend.size(); iTemp++) {
				// Guards the upper bound so trend values past the last plotted point are dropped.
				if (iTemp + intNoFNoTrend < alDoubleTargetValues.size()) {
					dblArrayTrendValues[iTemp + intNoFNoTrend] = alDbl_Y_Trend
					        .get(iTemp).doubleValue();
				}
			}
			dblYChartValues.add(dblArrayTrendValues);
		}

		// Calculate min/max range according for x/y axes according to user
		// settings for days!

		DateRangeInfo driDateRange = new DateRangeInfo(datXChartValues,
		        intNoFDatesonXAxis);
		intNoFDaysDisplayed = driDateRange.getIntNoFDays();

		// Get MAX/MIN values of the displayed date range. Needed for Y axes
		double dblStatsMax = Statistics.getMaxValue(dbHelper, strSingleValueColName,
		        driDateRange.getDatFrom(), driDateRange.getDatTo());
		BigNumber bnStatsMaxTemp;
		// A result of -1.0 from Statistics falls back to the max passed in by the caller; the min
		// is handled the same way below.
		if (dblStatsMax != -1.0) {
			bnStatsMaxTemp = new BigNumber(dblStatsMax, intUnitType, bna);
		} else {
			bnStatsMaxTemp = bnStatsMax;
		}
		double dblStatsMin = Statistics.getMinValue(dbHelper, strSingleValueColName,
		        driDateRange.getDatFrom(), driDateRange.getDatTo());
		BigNumber bnStatsMinTemp;
		if (dblStatsMin != -1.0) {
			bnStatsMinTemp = new BigNumber(dblStatsMin, intUnitType, bna);
		} else {
			bnStatsMinTemp = bnStatsMin;
		}

		// Scale min/max value by intSingleValueFactor
		BigNumber bnStatsMaxValue = new BigNumber(bnStatsMaxTemp.multiply(
		        intSingleValueFactor).toDouble(), intUnitType, bna);
		BigNumber bnStatsMinValue = new BigNumber(bnStatsMinTemp.multiply(
		        intSingleValueFactor).toDouble(), intUnitType, bna);
		BigNumber bnYRangeMinValue;
		BigNumber bnYRangeMaxValue;

		// If target is also displayed:
		// Max(bnTargetValue, bnStatsMaxValue)
		if (intStateTarget == 1) {
			// When the target is shown, the upper bound is the larger of the target and the data
			// maximum, so the target line stays inside the chart.
			if (bnTargetValue.greater(bnStatsMaxValue)) {
				bnYRangeMaxValue = bnTargetValue;
			} else {
				bnYRangeMaxValue = bnStatsMaxValue;
			}
		} else {
			bnYRangeMaxValue = bnStatsMaxValue;
		}

		// Adds one unit of headroom before conversion. For example, a max of 85 becomes 86 and is
		// then converted to the measure of preference.
		bnYRangeMaxValue = bnYRangeMaxValue.add(1);
		bnYRangeMaxValue.setNumber(bnYRangeMaxValue
		        .convertToMeasureOfPreference());

		if (intStateTarget == 1) {
			// When the target is shown, the lower bound is the smaller of the data minimum and the
			// target.
			if (bnStatsMinValue.smaller(bnTargetValue)) {
				bnYRangeMinValue = bnStatsMinValue;
			} else {
				bnYRangeMinValue = bnTargetValue;
			}
		} else {
			bnYRangeMinValue = bnStatsMinValue;
		}

		// Subtracts one unit as a bottom margin, then converts the same way as the upper bound.
		bnYRangeMinValue = bnYRangeMinValue.subtract(1);
		bnYRangeMinValue.setNumber(bnYRangeMinValue
		        .convertToMeasureOfPreference());

		// Build Chart
		setChartSettings(
		        renderer,
		        strChartTitle,
		        "",
		        "",
		        driDateRange.getDatFrom().getTime(),
		        driDateRange.getDatTo().getTime(),
		        bnYRangeMinValue.toDouble(),
		        bnYRangeMaxValue.toDouble(),
		        Theme.getThemeColor(context, Theme.COLOR_NORMAL),
		        Theme.getThemeColor(context, Theme.COLOR_NORMAL));

		// Sets fixed label counts, with both axis labels right-aligned.
		renderer.setXLabels(5); // five labels on x axis
		renderer.setYLabels(10); // ten labels on Y axis
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		// Allows panning and zooming on both axes with gestures only, since the zoom buttons are
		// hidden.
		renderer.setPanEnabled(true, true);
		renderer.setZoomEnabled(true, true);
		renderer.setZoomButtonsVisible(false);
		renderer.setZoomRate(1.1f);
		renderer.setBarSpacing(0.5);
		renderer.setShowGrid(true);

		renderer.setYLabelsAngle(0f);
		renderer.setXLabelsAngle(0f);

		// The colors come from the current theme; applying the background color is enabled so the
		// theme background is actually drawn.
		renderer.setBackgroundColor(Theme.getThemeColor(context, Theme.COLOR_CHARTBACKGROUND));
		renderer.setGridColor(Theme.getThemeColor(context, Theme.COLOR_CHARTGRID));
		renderer.setMarginsColor(Theme.getThemeColor(context, Theme.COLOR_CHARTMARGIN));
		renderer.setApplyBackgroundColor(true);

		// Text sizes are given in dp and converted to pixels for the device through
		// Formula.calcDPValue.
		renderer.setChartTitleTextSize(Formula.calcDPValue(12,
		        context.getResources()));
		renderer.setLabelsTextSize(Formula.calcDPValue(12,
		        context.getResources()));
		renderer.setLegendTextSize(Formula.calcDPValue(12,
		        context.getResources()));

		// Margins are converted from dp and passed in the order top, left, bottom, right.
		int intMarginsTop = Formula.calcDPValue(20, context.getResources());
		int intMarginsLeft = Formula.calcDPValue(30, context.getResources());
		int intMarginsBottom = Formula.calcDPValue(10, context.getResources());
		int intMarginsRight = Formula.calcDPValue(5, context.getResources());
		renderer.setMargins(new int[] { intMarginsTop, intMarginsLeft,
		        intMarginsBottom, intMarginsRight });

		// Configure all Series (Plot)
		length = renderer.getSeriesRendererCount();

		// Re-reads the series count and gives each line the same dp-based width, with value labels
		// on points turned off.
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
			        .getSeriesRendererAt(i);
			seriesRenderer
			        .setLineWidth(Formula.calcDPValue(1.67f,
			                context.getResources()));
			seriesRenderer.setDisplayChartValues(false);
		}

		// Returns a time chart whose x labels use the day.month.year pattern; the titles, date
		// arrays and y arrays passed here must have matching counts.
		return ChartFactory.getTimeChartView(context,
		        buildDateDataset(arrStrLineSeries, datXChartValues,
		                dblYChartValues), renderer, "dd.MM.yyyy");
	}

}
