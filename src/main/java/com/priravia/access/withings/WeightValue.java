/*
 * Plain holder for one measurement: its date, weight and fat, all as public mutable fields.
 */
package com.priravia.access.withings;

public class WeightValue {
	public static final long DATE_NOT_RECORDED = -1;
	public long date;
	public float weight;
	public float fat;
	
	public WeightValue(long aDate, float aWeight, float aFat) {
		date = aDate;
		weight = aWeight;
		fat = aFat;
	}
}
