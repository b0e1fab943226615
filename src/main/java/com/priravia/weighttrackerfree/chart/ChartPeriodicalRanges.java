/*
 * Builds a range-bar chart that draws one bar per period, from that period's minimum to its
 * maximum, with the y axis widened to include the target and the overall stats extremes. execute
 * reads the cursor once. For each row it turns the Period label into an x text label, scales the
 * Min_value and Max_value by the single-value factor, and converts them to the preferred measure.
 * It also tracks the lowest and highest of both columns. The bars feed a RangeCategorySeries, the
 * renderer is set up through buildBarRenderer and setChartSettings, and a gradient is placed
 * between the target and the nearest bar edge before ChartFactory returns the view.
 */
package com.priravia.weighttrackerfree.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;

import com.priravia.base.Theme;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Formula;
import com.priravia.weighttrackerfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.RangeCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Keeps no fields; each call to execute builds its own renderer, dataset and series.
 */
public class ChartPeriodicalRanges extends BaseChart {

	/**
	 * Expects a cursor with Period, Max_value and Min_value columns, and strPeriod set to Monthly,
	 * Weekly or Yearly. For the first two, the first four characters of a label must be the year
	 * and the characters from index 5 on must be a number; otherwise new Integer throws
	 * NumberFormatException.
	 */
	public GraphicalView execute(Context context, Cursor periodicalsCursor, String strPeriod, BigNumber bnTarget, int intSingleValueFactor, int intUnitType, int intRangeBarColorValue, String strTimeSeriesLabel, BigNumber bnStatsMax, BigNumber bnStatsMin) {

		int intTargetColorValue = Theme.getThemeColor(context, Theme.COLOR_TARGET);

        BigNumberAdapter bna = new BigNumberAdapter(context);

		// These two objects are reused for every row through setNumber, so each row's values are
		// copied into the lists before the cursor moves on.
		BigNumber bnDetailMinValue = new BigNumber(new Double(0.0d), intUnitType, bna);
		BigNumber bnDetailMaxValue = new BigNumber(new Double(0.0d), intUnitType, bna);
		// Target and stats bounds get the same factor that each row gets, so all values share one
		// scale.
		BigNumber bnTargetValue = new BigNumber(bnTarget.multiply(intSingleValueFactor).toDouble(), intUnitType, bna);
		BigNumber bnStatsMaxValue = new BigNumber(bnStatsMax.multiply(intSingleValueFactor).toDouble(), intUnitType, bna);
		BigNumber bnStatsMinValue = new BigNumber(bnStatsMin.multiply(intSingleValueFactor).toDouble(), intUnitType, bna);
		
		BigNumber bnYRangeMinValue;
		BigNumber bnYRangeMaxValue;
		BigNumber bnYRangeTargetValue;

		// The y maximum is the larger of target and stats max, plus 1; for example, target 70 and
		// stats max 82 give 83 before conversion.
		if (bnTargetValue.greater(bnStatsMaxValue))
		{
			bnYRangeMaxValue = new BigNumber(bnTargetValue);	
		} else {
			bnYRangeMaxValue = new BigNumber(bnStatsMaxValue);
		}
		bnYRangeMaxValue = bnYRangeMaxValue.add(1);
		bnYRangeMaxValue.setNumber(bnYRangeMaxValue.convertToMeasureOfPreference());
		
		// The y minimum is the smaller of stats min and target, minus 1; for example, stats min 65
		// and target 70 give 64. When the two are equal, the target is taken, which is the same
		// value.
		if (bnStatsMinValue.smaller(bnTargetValue))
		{
			bnYRangeMinValue = new BigNumber(bnStatsMinValue);	
		} else {
			bnYRangeMinValue = new BigNumber(bnTargetValue);
		}
		bnYRangeMinValue = bnYRangeMinValue.subtract(1);
		bnYRangeMinValue.setNumber(bnYRangeMinValue.convertToMeasureOfPreference());
		
		// This converted copy of the target is used only to place the gradient further down.
		bnYRangeTargetValue = new BigNumber(bnTargetValue);
		bnYRangeTargetValue.setNumber(bnYRangeTargetValue.convertToMeasureOfPreference());
		
		ArrayList<Double> alDoubleMinValues = new ArrayList<Double>();
		ArrayList<Double> alDoubleMaxValues = new ArrayList<Double>();
		ArrayList<Double> alDoubleTargetValues = new ArrayList<Double>();

		// An empty cursor skips the loop and leaves every list empty, so the chart has no bars.
		periodicalsCursor.moveToFirst();

		//period info
		int periodColIdx = periodicalsCursor.getColumnIndex("Period");
		int singleMaxColIdx = periodicalsCursor.getColumnIndex("Max_value");
		int singleMinColIdx = periodicalsCursor.getColumnIndex("Min_value");
		
		int[] colors = new int[1];
		colors[0] = intRangeBarColorValue;
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		
		
		ArrayList<Double> dblXValues = new ArrayList <Double>(); 
		ArrayList<Date> datXValues = new ArrayList <Date>();
		
		// Takes the date separator from the default locale's pattern as its first non-word
		// character; for example, a pattern like d.M.yy yields a dot. When there is no such
		// character, the separator falls back to a slash.
		String datePattern = new SimpleDateFormat().toPattern();
		String strDateSeparator = "";
		Pattern patternNotAlphaNumeric = Pattern.compile("[^\\w]");
		Matcher matcherNotAlphaNumeric = patternNotAlphaNumeric.matcher(datePattern);
		if (matcherNotAlphaNumeric.find())
		{
			strDateSeparator = matcherNotAlphaNumeric.group(0);
		} else {
			strDateSeparator = "/";
		}
		
		SimpleDateFormat sdfForMonthly = new SimpleDateFormat("yyyy MMM");
		// Weekly labels show the year, the separator, then the week number.
		SimpleDateFormat sdfForWeekly = new SimpleDateFormat("yyyy" + strDateSeparator + "w");

		// These hold the lowest and highest per-row minimum and the lowest and highest per-row
		// maximum, in the preferred measure, and are used only for the gradient.
		double dblMinMin = 0.0d;
		double dblMinMax = 0.0d;
		double dblMaxMin = 0.0d;
		double dblMaxMax = 0.0d;

		String strPeriodLabel;
		GregorianCalendar gecDate;
		
		int intNoFProcessedEntries = 0;
		// The counter starts at 1 and doubles as the bar's x position, so text label, x value and
		// cursor row stay aligned.
		for (int intRecordCounter = 1; intRecordCounter <= periodicalsCursor.getCount(); intRecordCounter++) {
			strPeriodLabel = periodicalsCursor.getString(periodColIdx);
			gecDate = new GregorianCalendar();
			if ("Monthly".equals(strPeriod)) {
				//monthly: last day of the month
				gecDate = new GregorianCalendar(new Integer(strPeriodLabel.substring(0, 4)).intValue(), new Integer(strPeriodLabel.substring(5)).intValue() - 1, 1);
				gecDate.set(Calendar.DAY_OF_MONTH, gecDate.getActualMaximum(Calendar.DAY_OF_MONTH));
				
				renderer.addXTextLabel(intRecordCounter, sdfForMonthly.format(gecDate.getTime()));
			} else if ("Weekly".equals(strPeriod)) {
				//weekly: Saturday of the given week
				gecDate.clear();
				// The calendar was cleared above so fields from the current time don't leak in;
				// the result is the Saturday of that week, using the calendar's locale week rules.
				gecDate.set(Calendar.YEAR, new Integer(strPeriodLabel.substring(0, 4)).intValue());
				gecDate.set(Calendar.WEEK_OF_YEAR, new Integer(strPeriodLabel.substring(5)).intValue());
				gecDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

				renderer.addXTextLabel(intRecordCounter, sdfForWeekly.format(gecDate.getTime()));
			} else if ("Yearly".equals(strPeriod)) {
				// Yearly labels are shown exactly as stored.
				renderer.addXTextLabel(intRecordCounter, strPeriodLabel);
			}
			
			// For any period other than Monthly or Weekly, the date stays at the current time.
			Date date = gecDate.getTime();
			datXValues.add(date);

			dblXValues.add(new Double(intRecordCounter));

			// Per-row values are scaled by the same factor as the target and stats bounds.
			bnDetailMinValue.setNumber(periodicalsCursor.getDouble(singleMinColIdx) * intSingleValueFactor);
			bnDetailMaxValue.setNumber(periodicalsCursor.getDouble(singleMaxColIdx) * intSingleValueFactor);
			
			// The first row seeds all four extremes; each later row can only widen them.
			if (intNoFProcessedEntries == 0) {
				dblMinMin = bnDetailMinValue.convertToMeasureOfPreference().toDouble();
				dblMinMax = bnDetailMinValue.convertToMeasureOfPreference().toDouble();
				dblMaxMin = bnDetailMaxValue.convertToMeasureOfPreference().toDouble();
				dblMaxMax = bnDetailMaxValue.convertToMeasureOfPreference().toDouble();
			} else {
				if (bnDetailMinValue.convertToMeasureOfPreference().toDouble() < dblMinMin) {
					dblMinMin = bnDetailMinValue.convertToMeasureOfPreference().toDouble();
				}
				if (bnDetailMinValue.convertToMeasureOfPreference().toDouble() > dblMinMax) {
					dblMinMax = bnDetailMinValue.convertToMeasureOfPreference().toDouble();
				}
				
				if (bnDetailMaxValue.convertToMeasureOfPreference().toDouble() < dblMaxMin) {
					dblMaxMin = bnDetailMaxValue.convertToMeasureOfPreference().toDouble();
				}
				if (bnDetailMaxValue.convertToMeasureOfPreference().toDouble() > dblMaxMax) {
					dblMaxMax = bnDetailMaxValue.convertToMeasureOfPreference().toDouble();
				}
			}
			
			intNoFProcessedEntries++;
			
			// One entry per row is added to each list, so the min and max lists always have the
			// same length.
			alDoubleMinValues.add(new Double(bnDetailMinValue.convertToMeasureOfPreference().toDouble().doubleValue()));
			alDoubleMaxValues.add(new Double(bnDetailMaxValue.convertToMeasureOfPreference().toDouble().doubleValue()));
			alDoubleTargetValues.add(new Double(bnTargetValue.convertToMeasureOfPreference().toDouble().doubleValue()));

			periodicalsCursor.moveToNext();
		}
		
		
		String[] titles = new String[] { strTimeSeriesLabel };

		List<Date[]> datXChartValues = new ArrayList<Date[]>();
		// There is only one title, so this builds a single date array.
		for (int i = 0; i < titles.length; i++) {
			Date[] datValuesPerSeries = new Date[datXValues.size()];
			for (int j = 0; j < datXValues.size(); j++) {
				datValuesPerSeries[j] = datXValues.get(j);
			}
			datXChartValues.add(datValuesPerSeries); 
		}

		List<double[]> dblXChartValues = new ArrayList<double[]>();
		for (int i = 0; i < titles.length; i++) {
			double[] dblValuesPerSeries = new double[dblXValues.size()];
			for (int j = 0; j < dblXValues.size(); j++) {
				dblValuesPerSeries[j] = dblXValues.get(j);
			}
			dblXChartValues.add(dblValuesPerSeries); 
		}

		double[] dblArrayMinValues = new double[alDoubleMinValues.size()];
		for (int j = 0; j < alDoubleMinValues.size(); j++) {
			dblArrayMinValues[j] = alDoubleMinValues.get(j);
		}
		
		double[] dblArrayMaxValues = new double[alDoubleMaxValues.size()];
		for (int j = 0; j < alDoubleMaxValues.size(); j++) {
			dblArrayMaxValues[j] = alDoubleMaxValues.get(j);
		}
		
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		RangeCategorySeries series = new RangeCategorySeries(strTimeSeriesLabel);
		// Each row becomes one bar from its min to its max at x positions 1, 2, 3 and so on.
		for (int k = 0; k < dblArrayMinValues.length; k++) {
			series.add(dblArrayMinValues[k], dblArrayMaxValues[k]);
		}
		dataset.addSeries(series.toXYSeries());
		
		int intMaxNofEntries;
		String strMinTitle;
		String strMaxTitle;
		String strTargetTitle;
		
		strMinTitle = "";
		strMaxTitle = "";
		strTargetTitle = "";
		
		// Titles are filled only for these four unit types; for any other type, the labels in the
		// chart title are followed by empty values.
		switch (intUnitType) {
		case BigNumber.TYPE_WEIGHT:
		case BigNumber.TYPE_BODYMEASURE:
		case BigNumber.TYPE_ENERGY:
		case BigNumber.TYPE_FAT:
			strMinTitle = bnStatsMin.multiply(intSingleValueFactor).convertToMeasureOfPreference().toString();
			strMaxTitle = bnStatsMax.multiply(intSingleValueFactor).convertToMeasureOfPreference().toString();
			strTargetTitle = bnTarget.multiply(intSingleValueFactor).convertToMeasureOfPreference().toString();	

			break;
		default:
			break;
		}

		// Only the most recent 10 entries are shown in portrait and 15 in landscape; panning
		// reveals the older ones.
		int intOrientation = context.getResources().getConfiguration().orientation;
		if (intOrientation == Configuration.ORIENTATION_PORTRAIT) {
			intMaxNofEntries = 10;
		} else {
			intMaxNofEntries = 15;
		}

		int intNofEntries = dblXValues.size();
		int intStartEntries = 0;
		// For example, 24 entries in portrait give a start of 14, an x range of 14.5 to 24.5, and
		// bars 15 to 24 on screen.
		if (intNofEntries > intMaxNofEntries) {
			intStartEntries = intNofEntries - intMaxNofEntries;
		}

		// The half-unit offsets keep the first and last visible bars from being cut at their
		// centres.
		setChartSettings(renderer, 
				context.getString(R.string.Min) + ": " + strMinTitle  + " / " + context.getString(R.string.Max) + ": " + strMaxTitle  + " / " + context.getString(R.string.Target) + ": " + strTargetTitle,
				"", 
				"",
				intStartEntries + 0.5d, intNofEntries + 0.5d,
				bnYRangeMinValue.toDouble(), bnYRangeMaxValue.toDouble(),

				Theme.getThemeColor(context, Theme.COLOR_NORMAL), Theme.getThemeColor(context, Theme.COLOR_NORMAL));

		// Numeric x labels are turned off so only the month, week or year text labels added in the
		// loop appear.
		renderer.setXLabels(0);
		renderer.setYLabels(10);
		
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		
		
		renderer.setPanEnabled(true, true);
		renderer.setZoomEnabled(true, true);
		renderer.setZoomButtonsVisible(false);

		renderer.setZoomRate((float)1.1);
		renderer.setBarSpacing(0.5d);
		
		renderer.setShowGrid(true);
		renderer.setXLabelsAngle(45.0f );

		renderer.setBackgroundColor(Theme.getThemeColor(context, Theme.COLOR_CHARTBACKGROUND));
		renderer.setGridColor(Theme.getThemeColor(context, Theme.COLOR_CHARTGRID));
		renderer.setMarginsColor(Theme.getThemeColor(context, Theme.COLOR_CHARTMARGIN));
		renderer.setApplyBackgroundColor(true);

		renderer.setChartTitleTextSize(Formula.calcDPValue(12, context.getResources()));
		renderer.setLabelsTextSize(Formula.calcDPValue(12, context.getResources()));
		renderer.setLegendTextSize(Formula.calcDPValue(12, context.getResources()));
		renderer.setShowLegend(false);
		
		int intMarginsTop = Formula.calcDPValue(20, context.getResources());
		int intMarginsLeft = Formula.calcDPValue(30, context.getResources());
		int intMarginsBottom = Formula.calcDPValue(10, context.getResources());
		int intMarginsRight = Formula.calcDPValue(5, context.getResources());
		renderer.setMargins(new int[] {intMarginsTop, intMarginsLeft, intMarginsBottom, intMarginsRight});
		
		
		// setting the fill style
		int length = renderer.getSeriesRendererCount();
		// If the target is at or below the lowest minimum, the gradient runs from the target, in
		// target colour, up to just above the highest minimum. If the target is at or above the
		// highest maximum, it runs from just below the lowest maximum up to the target. Between
		// those, the choice depends on which y-axis bound is nearer the target. For example,
		// target 70 with bounds 64 and 83 gives distances 6 and 13, so the gradient starts at the
		// target.
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			seriesRenderer.setGradientEnabled(true);

			// These values are truncated to integers, as are the extremes in the comparisons
			// below.
			int intTarget = bnYRangeTargetValue.toInteger();
			int intMin = bnYRangeMinValue.toInteger();
			int intMax = bnYRangeMaxValue.toInteger();
			
			if (intTarget <= (int) dblMinMin) {
				seriesRenderer.setGradientStart(intTarget, intTargetColorValue);
				seriesRenderer.setGradientStop(dblMinMax + 0.5d, intRangeBarColorValue);
			} else if (intTarget >= (int) dblMaxMax) {
				seriesRenderer.setGradientStart(dblMaxMin - 0.5d, intRangeBarColorValue);
				seriesRenderer.setGradientStop(intTarget, intTargetColorValue);
			} else {
				if (Math.abs(intTarget - intMin) < Math.abs(intTarget - intMax)) {
					seriesRenderer.setGradientStart(intTarget, intTargetColorValue);
					seriesRenderer.setGradientStop(dblMinMax + 0.5d, intRangeBarColorValue);
				} else {
					seriesRenderer.setGradientStart(dblMaxMin - 0.5d, intRangeBarColorValue);
					seriesRenderer.setGradientStop(intTarget, intTargetColorValue);
				}
			}
			
			// If truncation leaves the start at or above the stop, this widens the gradient to one
			// unit around the stop and keeps both colours. For example, a start of 80 and a stop
			// of 79.5 become 79.0 and 80.0.
			if (seriesRenderer.getGradientStartValue() >= seriesRenderer.getGradientStopValue()) {
				seriesRenderer.setGradientStart(seriesRenderer.getGradientStopValue() - 0.5d, seriesRenderer.getGradientStartColor());
				seriesRenderer.setGradientStop(seriesRenderer.getGradientStopValue() + 0.5d, seriesRenderer.getGradientStopColor());
			}
			
			seriesRenderer.setDisplayChartValues(false);
		}
		// The view draws each series entry as a vertical range bar on the renderer configured
		// above.
		GraphicalView chartView = ChartFactory.getRangeBarChartView(context, dataset, renderer, BarChart.Type.DEFAULT);
		return chartView;
	}
}
