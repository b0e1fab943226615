/*
 * Wraps a measurement stored in kg, cm or kcal, rounded to seven significant digits and tagged
 * with one of the TYPE_ codes. It converts the value to and from the user's preferred units, which
 * it reads from a BigNumberInterface. Text is parsed and printed with four formatters fetched per
 * unit type from that interface: an external one for display and input, a percentage one, and an
 * internal one for database strings. Arithmetic runs in double, and each result is a new BigNumber
 * with the same type and interface. convertToMeasureOfPreference turns stored values into display
 * units, and convertToInternalMeasure maps user input back.
 */
package com.priravia.base.infotype;

import android.util.Log;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class BigNumber {

	private static final String TAG = "BigNumber";

	/**
	 * Seven significant digits, rounding half up: 80 / 0.45359237 = 176.369809... is kept as
	 * 176.3698.
	 */
	private static final MathContext MC = new MathContext(7, RoundingMode.HALF_UP);
	/**
	 * Kilograms per pound: dividing kg by it gives pounds, and multiplying pounds by it gives kg.
	 */
	public static final double TO_POUNDS = 0.45359237;
	public static final double TO_STONES = 6.35029318;
	/**
	 * Centimetres per foot and per inch: heights convert through feet, body measures through
	 * inches.
	 */
	public static final double TO_FEET = 30.48;
	public static final double TO_INCHES = 2.54;
	/**
	 * Kilojoules per kilocalorie: energy is multiplied by it for display in kJ.
	 */
	public static final double TO_KJOULES = 4.18680;
	public static final double KCAL_PER_POUND = 3496.74358033;
	public static final double KCAL_PER_STONE = 48954.41012462;
	public static final double KCAL_PER_KG = 7709.0;
	
	public static final String KG = "kg";
	public static final String LB = "lb";
	public static final String ST = "st";
	
	public static final String CM = "cm";
	public static final String FTIN = "ftin";
	public static final String KCAL = "kcal";
	public static final String KJ = "kj";

	public static final int[] FRACTION_DIGITS_EXTERNAL = { 1, 1, 1, 1, 0, 1, 2 };

	/**
	 * Value in internal units; BigDecimal is immutable, so copies may share the same instance.
	 */
	private BigDecimal mBDValue;

	/**
	 * Filled by setFormat from mBNI; toString(int) and toStringAsPercentage(int) change their
	 * digit counts for all later calls.
	 */
	private DecimalFormat mDeFExternal;
	private NumberFormat mNuFExternal;
	private NumberFormat mNuFExternalPct;
	private NumberFormat mNuFInternal;

	private BigNumberInterface mBNI;
	private int mIntUnitType;

	public static final int TYPE_UNDEFINED = 0;
	public static final int TYPE_WEIGHT = 1;
	public static final int TYPE_HEIGHT = 2;
	public static final int TYPE_BODYMEASURE = 3;
	public static final int TYPE_ENERGY = 4;
	public static final int TYPE_FAT = 5;
	public static final int TYPE_BMI = 6;

	/**
	 * Takes the source's value, type and interface but fetches formatters anew, unlike
	 * setNumber(BigNumber), which shares the source's formatter objects.
	 */
	public BigNumber(BigNumber bnNumber) {
		mBDValue = bnNumber.mBDValue;
		mIntUnitType = bnNumber.mIntUnitType;
		mBNI = bnNumber.mBNI;
		setFormat();
	}

	public BigNumber(String strNumber, int intUnitType, BigNumberInterface bni) {
		mIntUnitType = intUnitType;
		mBNI = bni;
		// Formatters must exist before parsing, since the input is read with mNuFExternal.
		setFormat();
		try {
			Number nuValue;
			// Only a leading number is read and trailing text is ignored; if no number starts the
			// text, the value becomes 0.0 instead of throwing.
			nuValue = mNuFExternal.parse(strNumber);
			mBDValue = new BigDecimal(nuValue.doubleValue(), MC);
		} catch (ParseException e) {
			mBDValue = new BigDecimal("0.0", MC);
			Log.w(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	public BigNumber(Double dblNumber, int mIntUnitType,
			BigNumberInterface bni) {
		this.mIntUnitType = mIntUnitType;
		mBNI = bni;
		setFormat();
		// A null Double throws here, and NaN or infinity make the BigDecimal constructor throw
		// NumberFormatException.
		mBDValue = new BigDecimal(dblNumber.doubleValue(), MC);
	}

	public void setNumber(BigNumber bnNumber) {
		mBDValue = bnNumber.mBDValue;
		mBDValue.round(MC);
		// Formatter references are shared with the source, so changing digit counts on one affects
		// the other.
		mNuFInternal = bnNumber.mNuFInternal;
		mNuFExternal = bnNumber.mNuFExternal;
		mDeFExternal = bnNumber.mDeFExternal;
		mNuFExternalPct = bnNumber.mNuFExternalPct;
		mIntUnitType = bnNumber.mIntUnitType;
		mBNI = bnNumber.mBNI;
	}

	public void setNumber(String strNumber) {
		Number nuValue;
		try {
			nuValue = mNuFExternal.parse(strNumber);
			mBDValue = new BigDecimal(nuValue.doubleValue(), MC);
		} catch (ParseException e) {
			mBDValue = new BigDecimal(0.0, MC);
			Log.w(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	public void setNumber(Double dblNumber) {
		mBDValue = new BigDecimal(dblNumber.doubleValue(), MC);
	}

	public String getDecimalPoint() {
		// Gives the separator as a one-character string, e.g. "," where the external format uses
		// comma decimals.
		return new Character(mDeFExternal.getDecimalFormatSymbols()
				.getDecimalSeparator()).toString();
	}

	public String toString() {
		return mDeFExternal.format(mBDValue);
	}

	public static String toString(double dblOriginal, int intUnitType,
			BigNumberInterface bni) {
		// Converts to the preferred unit before formatting, so 80.0 stored as weight prints as
		// about 176.37 under an LB preference.
		DecimalFormat deFExternal = bni.getDeFExternal(intUnitType);
		return deFExternal.format(convertToMeasureOfPreference(dblOriginal,
				intUnitType, bni));
	}

	public static String toStringForDB(double dblOriginal, int intUnitType,
			BigNumberInterface bni) {
		NumberFormat nuFInternal = bni.getNuFInternal(intUnitType);
		// No unit conversion here: database strings keep the internal unit.
		return nuFInternal.format(dblOriginal);
	}

	public String toStringForDB() {
		return mNuFInternal.format(mBDValue);
	}

	public String toString(int intFractions) {
		// Setting both bounds fixes the digit count, e.g. 2 gives "80.00"; the formatter keeps
		// this setting afterwards.
		mDeFExternal.setMaximumFractionDigits(intFractions);
		mDeFExternal.setMinimumFractionDigits(intFractions);
		return mDeFExternal.format(mBDValue);
	}

	public String toStringAsPercentage() {
		String strFat = "";
		strFat = mNuFExternalPct.format(mBDValue.doubleValue());
		return strFat;
	}

	public String toStringAsPercentage(int intFractions) {
		String strFat = "";
		mNuFExternalPct.setMaximumFractionDigits(intFractions);
		mNuFExternalPct.setMinimumFractionDigits(intFractions);
		strFat = mNuFExternalPct.format(mBDValue.doubleValue());
		return strFat;
	}

	public String toStringAsPercentageForCSV() {
		String strFat = "";
		strFat = mNuFExternalPct.format(mBDValue.doubleValue());
		// Some locales put a space or no-break space before the percent sign; both are removed, so
		// "25,3 %" becomes "25,3%".
		if (strFat.indexOf("\u00A0%") != -1) {
			strFat = strFat.replace("\u00A0%", "%");
		}
		if (strFat.indexOf(" %") != -1) {
			strFat = strFat.replace(" %", "%");
		}
		return strFat;
	}

	public static String toStringAsPercentageForCSV(double dblOriginal,
			int intUnitType, BigNumberInterface bni) {
		// Same clean-up as the instance method, using the interface's percentage format for the
		// given type.
		NumberFormat nuFExternalPct = bni.getNuFExternalPct(intUnitType);
		String strFat = nuFExternalPct.format(dblOriginal);
		if (strFat.indexOf("\u00A0%") != -1) {
			strFat = strFat.replace("\u00A0%", "%");
		}
		if (strFat.indexOf(" %") != -1) {
			strFat = strFat.replace(" %", "%");
		}
		return strFat;
	}

	public Double toDouble() {
		return mBDValue.doubleValue();
	}

	public Integer toInteger() {
		return mBDValue.intValue();
	}

	public BigDecimal toBigDecimal() {
		// Built from the decimal text, giving a separate BigDecimal with the same digits and
		// scale.
		return new BigDecimal(this.mBDValue.toString());
	}

	public Double toDoubleRoundedTo05() {
		// Rounds to the nearest 0.05: 80.37 × 20 = 1607.4, which rounds to 1607, and 1607 / 20 =
		// 80.35.
		return new Double(Math.round(mBDValue.doubleValue() * 20) / 20.0);
	}

	public boolean greatereq(BigNumber bnNumber) {
		return (mBDValue.doubleValue() >= bnNumber.toDouble().doubleValue()) ? true
				: false;
	}

	public boolean greater(BigNumber bnNumber) {
		return (mBDValue.doubleValue() > bnNumber.toDouble().doubleValue()) ? true
				: false;
	}

	public boolean greater(Double dblNumber) {
		return (mBDValue.doubleValue() > dblNumber) ? true : false;
	}

	public boolean greater(Integer intNumber) {
		return (mBDValue.doubleValue() > intNumber.intValue()) ? true : false;
	}

	public boolean smallereq(BigNumber bnNumber) {
		return (mBDValue.doubleValue() <= bnNumber.toDouble().doubleValue()) ? true
				: false;
	}

	public boolean smaller(BigNumber bnNumber) {
		return (mBDValue.doubleValue() < bnNumber.toDouble().doubleValue()) ? true
				: false;
	}

	public boolean sameAmount(Double dblNumber) {
		// Exact double equality; because stored values are rounded to seven significant digits,
		// 80.000001 is held as 80.00000 and equals 80.0.
		return (mBDValue.doubleValue() == dblNumber.doubleValue()) ? true
				: false;
	}

	public boolean sameAmount(Integer intNumber) {
		return (mBDValue.doubleValue() == intNumber.doubleValue()) ? true
				: false;
	}

	private BigNumber addBigNumber(double dbl1, double dbl2) {
		// Result is a copy of this number with the new value, rounded to seven digits by
		// setNumber(Double).
		double dbl = dbl1 + dbl2;
		BigNumber bn = new BigNumber(this);
		bn.setNumber(new Double(dbl));
		return bn;
	}

	public BigNumber add(Double dblNumber) {
		// A null value counts as 0, so the sum is then just the argument.
		return (mBDValue != null) ? addBigNumber(mBDValue.doubleValue(),
				dblNumber.doubleValue()) : addBigNumber(0.0,
				dblNumber.doubleValue());
	}

	public BigNumber add(Integer intNumber) {
		return (mBDValue != null) ? addBigNumber(mBDValue.doubleValue(),
				intNumber.intValue()) : addBigNumber(0.0,
				intNumber.intValue());
	}

	private BigNumber subtactBigNumber(double dbl1, double dbl2) {
		double dbl = dbl1 - dbl2;
		BigNumber bn = new BigNumber(this);
		bn.setNumber(new Double(dbl));
		return bn;
	}

	public BigNumber subtract(BigNumber bnNumber) {
		return (mBDValue != null) ? subtactBigNumber(mBDValue.doubleValue(),
				bnNumber.toDouble().doubleValue()) : subtactBigNumber(0.0,
				bnNumber.toDouble().doubleValue());
	}

	public BigNumber subtract(Double dblNumber) {
		return (mBDValue != null) ? subtactBigNumber(mBDValue.doubleValue(),
				dblNumber.doubleValue()) : subtactBigNumber(0.0,
				dblNumber.doubleValue());
	}

	public BigNumber subtract(Integer intNumber) {
		return (mBDValue != null) ? subtactBigNumber(mBDValue.doubleValue(),
				intNumber.intValue()) : subtactBigNumber(0.0,
				intNumber.intValue());
	}

	private BigNumber multiplyBigNumber(double dbl1, double dbl2) {
		double dbl = dbl1 * dbl2;
		BigNumber bn = new BigNumber(this);
		bn.setNumber(new Double(dbl));
		return bn;
	}

	public BigNumber multiply(BigNumber bnNumber) {
		return (mBDValue != null) ? multiplyBigNumber(mBDValue.doubleValue(),
				bnNumber.toDouble().doubleValue()) : multiplyBigNumber(0.0,
				bnNumber.toDouble().doubleValue());
	}

	public BigNumber multiply(Double dblNumber) {
		return (mBDValue != null) ? multiplyBigNumber(mBDValue.doubleValue(),
				dblNumber.doubleValue()) : multiplyBigNumber(0.0,
				dblNumber.doubleValue());
	}

	public BigNumber multiply(Integer intNumber) {
		return (mBDValue != null) ? multiplyBigNumber(mBDValue.doubleValue(),
				intNumber.intValue()) : multiplyBigNumber(0.0,
				intNumber.intValue());
	}

	private BigNumber divideBigNumber(double dbl1, double dbl2) {
		// Dividing by zero gives infinity or NaN, which setNumber cannot turn into a BigDecimal,
		// so it throws NumberFormatException.
		double dbl = dbl1 / dbl2;
		BigNumber bn = new BigNumber(this);
		bn.setNumber(new Double(dbl));
		return bn;
	}

	public BigNumber divide(BigNumber bnNumber) {
		return (mBDValue != null) ? divideBigNumber(mBDValue.doubleValue(),
				bnNumber.toDouble().doubleValue()) : divideBigNumber(0.0,
				bnNumber.toDouble().doubleValue());
	}

	public BigNumber divide(Double dblNumber) {
		return (mBDValue != null) ? divideBigNumber(mBDValue.doubleValue(),
				dblNumber.doubleValue()) : divideBigNumber(0.0,
				dblNumber.doubleValue());
	}

	public BigNumber divide(Integer intNumber) {
		return (mBDValue != null) ? divideBigNumber(mBDValue.doubleValue(),
				intNumber.intValue()) : divideBigNumber(0.0,
				intNumber.intValue());
	}

	public int getType() {
		return mIntUnitType;
	}

	public static double getKCalForMeasureOfPreference(BigNumberInterface bni) {
		// Picks the constant for the preferred weight unit; any other unit string gives -1.
		return bni.getUnitForWeight().equals(KG) ? KCAL_PER_KG : bni
				.getUnitForWeight().equals(LB) ? KCAL_PER_POUND : bni
						.getUnitForWeight().equals(ST) ? KCAL_PER_STONE : -1;
	}

	public BigNumber convertToMeasureOfPreference() {
		// Starts from a copy, so the result is a new object even when no conversion applies, e.g.
		// KG weight, CM height or KCAL energy.
		BigNumber bnConverted = new BigNumber(this);
		switch (mIntUnitType) {
		case TYPE_WEIGHT: {
			if (mBNI.getUnitForWeight().equals(KG)) {
			} else if (mBNI.getUnitForWeight().equals(LB)) {
				// 80 kg / 0.45359237 gives 176.3698 lb.
				bnConverted = divideBigNumber(mBDValue.doubleValue(), TO_POUNDS);
			}
			break;
		}
		// FTIN heights come out as decimal feet: 180 cm / 30.48 = 5.905512.
		case TYPE_HEIGHT: {
			if (mBNI.getUnitForHeight().equals(CM)) {
			} else if (mBNI.getUnitForHeight().equals(FTIN)) {
				bnConverted = divideBigNumber(mBDValue.doubleValue(), TO_FEET);
			}
			break;
		}
		case TYPE_BODYMEASURE: {
			if (mBNI.getUnitForWaist().equals(CM)) {
			} else if (mBNI.getUnitForWaist().equals(FTIN)) {
				// 80 cm / 2.54 gives 31.49606 in.
				bnConverted = divideBigNumber(mBDValue.doubleValue(),
						TO_INCHES);
			}
			break;
		}
		case TYPE_ENERGY: {
			if (mBNI.getUnitForEnergy().equals(KCAL)) {
			} else if (mBNI.getUnitForEnergy().equals(KJ)) {
				// 2000 kcal × 4.1868 gives 8373.6 kJ.
				bnConverted = multiplyBigNumber(mBDValue.doubleValue(),
						TO_KJOULES);
			}
			break;
		}
		// Fat, BMI and undefined types, and unit strings matching no branch, keep the value
		// unchanged.
		default: {
			break;
		}
		}
		return (bnConverted);
	}

	public static double convertToMeasureOfPreference(double dblOriginal,
			int intUnitType, BigNumberInterface bni) {
		// Same rules as the instance method, applied to a plain double without seven-digit
		// rounding.
		double dblConverted = dblOriginal;
		switch (intUnitType) {
		case TYPE_WEIGHT: {
			if (bni.getUnitForWeight().equals(KG)) {
			} else if (bni.getUnitForWeight().equals(LB)) {
				dblConverted = dblOriginal / TO_POUNDS;
			}
			break;
		}
		case TYPE_HEIGHT: {
			if (bni.getUnitForHeight().equals(CM)) {
			} else if (bni.getUnitForHeight().equals(FTIN)) {
				dblConverted = dblOriginal / TO_FEET;
			}
			break;
		}
		case TYPE_BODYMEASURE: {
			if (bni.getUnitForWaist().equals(CM)) {
			} else if (bni.getUnitForWaist().equals(FTIN)) {
				dblConverted = dblOriginal / TO_INCHES;
			}
			break;
		}
		case TYPE_ENERGY: {
			if (bni.getUnitForEnergy().equals(KCAL)) {
			} else if (bni.getUnitForEnergy().equals(KJ)) {
				dblConverted = dblOriginal * TO_KJOULES;
			}
			break;
		}
		default: {

			break;
		}
		}
		return (dblConverted);
	}

	public String formatToMeasureOfPreference() {
		// The converted value is printed with the external format and then followed by a space and
		// the unit's short description.
		String strValue = this.convertToMeasureOfPreference().toString();
		return this.addMeasureOfPreference(strValue);
	}

	public String format() {
		// Appends the label without converting, so the value must already be in the preferred
		// unit.
		String strValue = this.toString();
		return this.addMeasureOfPreference(strValue);
	}

	public String format(int intNofFractions) {
		String strValue = this.toString(intNofFractions);
		return this.addMeasureOfPreference(strValue);
	}

	private String addMeasureOfPreference(String strValue) {
		String strFormatted = "";
		// Fat and undefined types, and energy or BMI through the default branch, get no label. A
		// weight, height or body-measure unit string matching neither branch leaves the result
		// empty.
		switch (mIntUnitType) {
		case TYPE_UNDEFINED: {
			strFormatted = strValue;
			break;
		}
		case TYPE_WEIGHT: {
			if (mBNI.getUnitForWeight().equals(KG)) {
				strFormatted = strValue + " " + mBNI.getShortDescription(BigNumberPreferences.KG_IDX);
			} else if (mBNI.getUnitForWeight().equals(LB)) {
				strFormatted = strValue + " " + mBNI.getShortDescription(BigNumberPreferences.LB_IDX);

			}
			break;
		}
		case TYPE_HEIGHT: {
			if (mBNI.getUnitForHeight().equals(CM)) {
				strFormatted = strValue + " " + mBNI.getShortDescription(BigNumberPreferences.CM_IDX);
			} else if (mBNI.getUnitForHeight().equals(FTIN)) {
				strFormatted = strValue + " " + mBNI.getShortDescription(BigNumberPreferences.FT_IDX);
			}
			break;
		}
		case TYPE_BODYMEASURE: {
			if (mBNI.getUnitForWaist().equals(CM)) {
				strFormatted = strValue + " " + mBNI.getShortDescription(BigNumberPreferences.CM_IDX);
			} else if (mBNI.getUnitForWaist().equals(FTIN)) {
				strFormatted = strValue + " " + mBNI.getShortDescription(BigNumberPreferences.IN_IDX);
			}
			break;
		}
		case TYPE_FAT: {
			strFormatted = strValue;
			break;
		}
		default: {
			strFormatted = strValue;
			break;
		}
		}
		return strFormatted;
	}

	/**
	 * Converts user input back to the stored unit, e.g. 176.3698 lb × 0.45359237 ≈ 80.00000 kg.
	 * Multiplying or dividing by 1 yields a fresh copy. Returns null when the unit string matches
	 * neither branch, e.g. ST weight. Energy in kJ is divided by 4.1868 back to kcal.
	 */
	public BigNumber convertToInternalMeasure() {
		BigNumber bnInternal = null;
		switch (mIntUnitType) {
		case TYPE_UNDEFINED: {
			bnInternal = new BigNumber(this.divide(1));
			break;
		}
		case TYPE_WEIGHT: {
			if (mBNI.getUnitForWeight().equals(KG)) {
				bnInternal = new BigNumber(this.multiply(1));
			} else if (mBNI.getUnitForWeight().equals(LB)) {
				bnInternal = new BigNumber(this.multiply(TO_POUNDS));
			}
			break;
		}
		case TYPE_HEIGHT: {
			if (mBNI.getUnitForHeight().equals(CM)) {
				bnInternal = new BigNumber(this.multiply(1));
			} else if (mBNI.getUnitForHeight().equals(FTIN)) {
				bnInternal = new BigNumber(this.multiply(TO_FEET));
			}
			break;
		}
		case TYPE_BODYMEASURE: {
			if (mBNI.getUnitForWaist().equals(CM)) {
				bnInternal = new BigNumber(this.multiply(1));
			} else if (mBNI.getUnitForWaist().equals(FTIN)) {
				bnInternal = new BigNumber(this.multiply(TO_INCHES));
			}
			break;
		}
		case TYPE_FAT: {
			// Fat is stored as shown, so only a copy is made.
			bnInternal = new BigNumber(this);
			break;
		}
		case TYPE_ENERGY: {
			if (mBNI.getUnitForEnergy().equals(KCAL)) {
				bnInternal = new BigNumber(this.multiply(1));
			} else if (mBNI.getUnitForEnergy().equals(KJ)) {
				bnInternal = new BigNumber(this.divide(TO_KJOULES));
			}
			break;
		}
		default: {
			bnInternal = new BigNumber(this.multiply(1));
			break;
		}
		}
		return bnInternal;
	}

	private void setFormat() {
		// Each formatter is chosen by unit type, so mBNI and mIntUnitType must be set before this
		// runs.
		mNuFExternal = mBNI.getNuFExternal(mIntUnitType);
		mDeFExternal = mBNI.getDeFExternal(mIntUnitType);
		mNuFExternalPct = mBNI.getNuFExternalPct(mIntUnitType);
		mNuFInternal = mBNI.getNuFInternal(mIntUnitType);
	}
}
