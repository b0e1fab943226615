/*
 * Holds the values of one entry in package-private final fields that are set once in the
 * constructor, so an instance cannot change after creation.
 */
package com.priravia.weighttrackerfree.ui;

class SingleEntry {

	/**
	 * Row id and date are boxed Long and may be null, unlike the double fields, which always hold
	 * a number.
	 */
	final Long lngRowId;
	final Long lngDate;
	final String strEntryDay;
	final String strEntryTime;
	final double dblEntryWeight;
	final double dblEntryWeightExS;
	final double dblCaloriesBalance;
	final double dblWeightDiff;
	final double dblEntryFat;
	final double dblEntryFatExS;
	final double dblFatDiff;
	final double dblWeightFat;
	final double dblWeightNonFat;
	final double dblBMI;
	final double dblBMIExS;
	final double dblEntryWaist;
	final double dblEntryWaistExS;
	final double dblWaistDiff;
	final String strNote;

	/**
	 * The 19 parameters are positional and 14 doubles run back to back, so swapping two of them
	 * still compiles; callers must keep this exact order.
	 */
	SingleEntry(Long lngRowId, Long lngDate, String strEntryDay,
			String strEntryTime, double dblEntryWeight,
			double dblEntryWeightExS, double dblCaloriesBalance,
			double dblWeightDiff, double dblEntryFat, double dblEntryFatExS,
			double dblFatDiff, double dblWeightFat, double dblWeightNonFat,
			double dblBMI, double dblBMIExS, double dblEntryWaist,
			double dblEntryWaistExS, double dblWaistDiff, String strNote) {
		this.lngRowId = lngRowId;
		this.lngDate = lngDate;
		this.strEntryDay = strEntryDay;
		this.strEntryTime = strEntryTime;
		this.dblEntryWeight = dblEntryWeight;
		this.dblEntryWeightExS = dblEntryWeightExS;
		this.dblCaloriesBalance = dblCaloriesBalance;
		this.dblWeightDiff = dblWeightDiff;
		this.dblEntryFat = dblEntryFat;
		this.dblEntryFatExS = dblEntryFatExS;
		this.dblFatDiff = dblFatDiff;
		this.dblWeightFat = dblWeightFat;
		this.dblWeightNonFat = dblWeightNonFat;
		this.dblBMI = dblBMI;
		this.dblBMIExS = dblBMIExS;
		this.dblEntryWaist = dblEntryWaist;
		this.dblEntryWaistExS = dblEntryWaistExS;
		this.dblWaistDiff = dblWaistDiff;
		this.strNote = strNote;
	}

	@Override
	public String toString() {
		// Returns an empty string rather than Object's default class name and hash.
		return "";
	}
}
