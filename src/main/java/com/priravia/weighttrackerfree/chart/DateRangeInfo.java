package com.priravia.weighttrackerfree.chart;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.priravia.weighttrackerfree.Trend;

public class DateRangeInfo {
	private Date datFrom;
	private Date datTo;
	private int intNoFDays;
	

	/**
	 * Only the first series is read; its first and last dates become from and to, so it must be in
	 * ascending order. An empty series uses now for both.
	 */
	DateRangeInfo(List<Date[]> datXChartValues, int intMaxDays) {
		//determine date from and date to
		if (datXChartValues.get(0).length > 0) {
			datFrom = new Date(datXChartValues.get(0)[0].getTime());
			datTo = new Date(datXChartValues.get(0)[datXChartValues.get(0).length - 1].getTime());

		} else {
			datFrom = new Date();
			datTo = new Date();
		}
		
		//calculate no. of days from and to
		Calendar calFrom = Calendar.getInstance();
		calFrom.setTime(datFrom);
		Calendar calTo = Calendar.getInstance();
		calTo.setTime(datTo);
		
		// Adding the zone offset keeps DST shifts from losing a day in the division below, which
		// truncates to whole days.
		long lngTo = calTo.getTimeInMillis() + calTo.getTimeZone().getOffset(calTo.getTimeInMillis());
		long lngFrom = calFrom.getTimeInMillis() + calFrom.getTimeZone().getOffset(calFrom.getTimeInMillis());

		double dblNoFDaysInBetween = (lngTo - lngFrom)/Trend.MIL_SECONDS_PER_DAY;

		intNoFDays = 0;
		if (dblNoFDaysInBetween < intMaxDays) {
			// Inclusive count: the 1st to the 3rd gives a difference of 2, so 3 days.
			intNoFDays = (int) dblNoFDaysInBetween + 1;
		} else {
			intNoFDays = intMaxDays;

			// Spans of intMaxDays days or more are capped, and from becomes to minus intMaxDays. This
			// changes only the copied date, not the caller's array.
			calTo.add(Calendar.DAY_OF_MONTH, -intMaxDays);
			datFrom.setTime(calTo.getTimeInMillis());
		}
	}

	public Date getDatFrom() {
		return datFrom;
	}

	public Date getDatTo() {
		return datTo;
	}

	public int getIntNoFDays() {
		return intNoFDays;
	}
	
	
}
