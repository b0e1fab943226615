/*
 * Fits a least-squares straight line to one stored body measure (weight, fat or waist) over time.
 * From that line it derives daily, weekly and monthly rates of change, their energy equivalent and
 * a projected date for reaching a target. The full constructor stores the inputs and runs
 * calculateTrend at once. That method reads entries in ascending time order, turns them into X as
 * elapsed days and Y as converted, scaled values, and fills every result field. The getters only
 * read those fields and format them through BigNumber, so they reflect the last calculation;
 * getCalculationResult tells whether it ran to the end.
 */
package com.priravia.weighttrackerfree;

import android.content.Context;
import android.database.Cursor;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Trend {

    /**
     * Passed as the number of days to select every stored entry instead of a time window ending
     * now.
     */
    public static final long ENTRIES_ALL = -1;
    public static final long INVALID_VALUE_LONG = -1;
    public static final int INVALID_VALUE = -1;

    public static final long MIL_SECONDS_PER_DAY = 24*60*60*1000; // 24[h] * 60 [min] * 60 [sec] * 1000 [millisec]


    /**
     * mTrendDirection starts as TREND_OFF and only changes when at least two entries are
     * processed.
     */
    public static final int TREND_ON = 1;
    public static final int TREND_OFF = 0;

    public static final int TREND_AUGMENTING = 1;
    public static final int TREND_DECLINING = 2;
    public static final int TREND_NEUTRAL = 3;

    /**
     * Returned by calculateTrend and kept for getCalculationResult.
     */
    public static final int TREND_CALCULATION_OK = 0;
    public static final int TREND_CALCULATION_FAILED = -1;

    // Input Data
    private Context mContext = null;
    private DBAdapter mDbHelper = null;
    private BigNumberAdapter mBNA = null;

    /**
     * Days back from now that bound the fetched entries, or ENTRIES_ALL.
     */
    private long mLngNoFDatesonXAxis = INVALID_VALUE_LONG;
    private int mIntUnitType = INVALID_VALUE;
    /**
     * Multiplies every Y value before fitting and is divided out of the daily rate again, so the
     * rates are unscaled while the fitted line in mAlDbl_Y_Trend stays scaled.
     */
    private int mIntSingleValueFactor = INVALID_VALUE;
    private BigNumber mBnTarget = null;

    // Trend values
    private ArrayList<Double> mAlDbl_Y_Trend = null;

    private double mDblValueChangePerDay = 0;
    private double mDblValueChangePerWeek = 0;
    private double mDblValueChangePerMonth = 0;

    private double mDblKCalChangePerDay = 0;
    private double mDblKCalChangePerWeek = 0;
    private double mDblKCalChangePerMonth = 0;

    /**
     * Projected time of reaching the target in epoch milliseconds, or INVALID_VALUE_LONG when the
     * trend does not lead there.
     */
    private long mLngDeadline = 0;
    /**
     * Fractional days from now to the target, or INVALID_VALUE when there is no deadline.
     */
    private double mDblNofDaysToDeadline = 0;

    private int mTrendCalculationResult = TREND_CALCULATION_FAILED;
    private int mTrendDirection = TREND_OFF;

    private long mLngCurrentTime = 0;


    /**
     * Sets no inputs and runs no calculation, so getCalculationResult reports
     * TREND_CALCULATION_FAILED.
     */
    public Trend () {
        mContext = null;
        mDbHelper = null;
        mBNA = null;

        mLngNoFDatesonXAxis = INVALID_VALUE_LONG;
        mIntUnitType = INVALID_VALUE;
        mIntSingleValueFactor = INVALID_VALUE;
        mBnTarget = null;

        mAlDbl_Y_Trend = null;

        mTrendCalculationResult = TREND_CALCULATION_FAILED;
    }
    /**
     * Runs the calculation immediately; callers check getCalculationResult before trusting the
     * getters.
     */
    public Trend (Context context, DBAdapter dbHelper, long lngNoFDatesonXAxis, int intUnitType, int intSingleValueFactor, BigNumber bnTarget) {
        mContext = context;
        mDbHelper = dbHelper;
        mBNA = new BigNumberAdapter(mContext);

        mLngNoFDatesonXAxis = lngNoFDatesonXAxis;
        mIntUnitType = intUnitType;
        mIntSingleValueFactor = intSingleValueFactor;
        mBnTarget = bnTarget;

        mAlDbl_Y_Trend = new ArrayList<Double>(1);

        calculateTrend();
    }

    /**
     * Returns TREND_CALCULATION_FAILED when no row falls in the window or the unit type has no
     * column pair; otherwise it fills every result field and returns TREND_CALCULATION_OK.
     */
    public int calculateTrend() {

        double dbl_X = 0.0;
        double dbl_X_Sum = 0.0;
        double dbl_X_XAvg_X_XAvg_Sum = 0.0;
        double dbl_X_Avg = 0.0;

        double dbl_Y = 0.0;
        double dbl_Y_Sum = 0.0;
        double dbl_X_XAvg_Y_YAvg_Sum = 0.0;
        double dbl_Y_Avg = 0.0;

        long lngNoFEntries = 0;

        double dblA = 0;
        double dblB = 0;
        double dblUnits = 0;

        long lngDateTime = 0;
        long lngPrevDateTime = INVALID_VALUE_LONG;

        ArrayList<Double> alDbl_X = null;
        ArrayList<Double> alDbl_Y = null;
        ArrayList<Double> alDbl_X_XAvg_X_XAvg = null;
        ArrayList<Double> alDbl_X_XAvg_Y_YAvg = null;

        // Last processed value, unconverted
        double dbl_LastValueExS = 0;

        int nOfProcessedEntries = 0;

        GregorianCalendar gCal = new GregorianCalendar();
        // initalizes to NOW
        mLngCurrentTime = gCal.getTimeInMillis();

        // The monthly rate uses a 30-day month; both branches below assign the same value.
        double dbl_NoFDaysPerMonth = 31;
        if ( gCal.isLeapYear(gCal.get(Calendar.YEAR)) == true) {
            dbl_NoFDaysPerMonth = 30;
        } else {
            dbl_NoFDaysPerMonth = 30;
        }

        // GregorianCalendar interprets "X" negative dates easy also for past years!
        gCal.add(Calendar.DAY_OF_YEAR, (int) (mLngNoFDatesonXAxis*(-1)));
        // Start of the window, N days before now; with ENTRIES_ALL the add moves one day forward
        // and the value goes unused.
        long mLngFromDate = gCal.getTimeInMillis();

        Cursor mEntriesCursor;
        if (mLngNoFDatesonXAxis == ENTRIES_ALL) {
            mEntriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
        } else {
            mEntriesCursor = mDbHelper.fetchAllWeightEntriesGETimeStamp(DBAdapter.SORT_ORDER_ASCENDING, mLngFromDate);
        }

        mEntriesCursor.moveToFirst();
        // An empty cursor ends the run early and leaves earlier result fields as they were.
        if (mEntriesCursor.getCount() == 0) {
            mTrendCalculationResult = TREND_CALCULATION_FAILED;
            mEntriesCursor.close();
            return mTrendCalculationResult;
        }

        final int idxDateTime = mEntriesCursor.getColumnIndex("datetime");

        int idxValue_DB;
        int idxValue_DBExS;

        // Each measure has a plain column used to filter rows and an ExS column that supplies the
        // value actually fitted.
        if (mIntUnitType == BigNumber.TYPE_WEIGHT) {
            idxValue_DB = mEntriesCursor.getColumnIndex("weight");
            idxValue_DBExS = mEntriesCursor.getColumnIndex("weightexs");
        } else if (mIntUnitType == BigNumber.TYPE_FAT) {
            idxValue_DB = mEntriesCursor.getColumnIndex("fat");
            idxValue_DBExS = mEntriesCursor.getColumnIndex("fatexs");
        } else if (mIntUnitType == BigNumber.TYPE_BODYMEASURE) {
            idxValue_DB = mEntriesCursor.getColumnIndex("waist");
            idxValue_DBExS = mEntriesCursor.getColumnIndex("waistexs");
        } else {
            mTrendCalculationResult = TREND_CALCULATION_FAILED;
            mEntriesCursor.close();
            return mTrendCalculationResult;
        }


        alDbl_X = new ArrayList<Double>(1);
        alDbl_Y = new ArrayList<Double>(1);

        lngNoFEntries = mEntriesCursor.getCount();

        for (int i = 0; i < lngNoFEntries; i++) {

            // Rows whose plain value is zero or negative are skipped entirely: they add no point
            // and do not move lngPrevDateTime, so the next gap is measured from the last kept row.
            if (mEntriesCursor.getDouble(idxValue_DB) > 0) {

                nOfProcessedEntries++;

                lngDateTime = mEntriesCursor.getLong(idxDateTime);

                // Create the X values of the linear regression
                // as "days" since beginning
                if (lngPrevDateTime == INVALID_VALUE_LONG) {
                    dbl_X = 1.0; // first row starts with "one" day "since last"
                } else {
                    // X accumulates elapsed days between kept rows, e.g. rows at 0, 2.5 and 5 days
                    // give X values 1, 3.5 and 6.
                    dbl_X += (lngDateTime - lngPrevDateTime) / (double) MIL_SECONDS_PER_DAY;
                }

                lngPrevDateTime = lngDateTime;

                alDbl_X.add(dbl_X);

                dbl_X_Sum += dbl_X;

                // Create the Y values of the linear regression
                dbl_Y = mEntriesCursor.getDouble(idxValue_DBExS);
                // Keeps the unconverted value of the last kept row; the deadline later measures
                // the distance from it to the target.
                dbl_LastValueExS = mEntriesCursor.getDouble(idxValue_DBExS);
                // Converted to the user's preferred unit and multiplied by the single-value factor
                // before it enters the regression.
                dbl_Y = BigNumber.convertToMeasureOfPreference(dbl_Y, mIntUnitType, mBNA) * mIntSingleValueFactor;
                alDbl_Y.add(dbl_Y);

                dbl_Y_Sum += dbl_Y;

            }

            // Advances for skipped rows too, so every cursor row is visited exactly once.
            mEntriesCursor.moveToNext();

        }

        mEntriesCursor.close();


        // Least squares regression: slope dblB and intercept dblA
        dbl_X_Avg = dbl_X_Sum / nOfProcessedEntries;
        dbl_Y_Avg = dbl_Y_Sum / nOfProcessedEntries;
        alDbl_X_XAvg_Y_YAvg = new ArrayList<Double>(1);
        alDbl_X_XAvg_X_XAvg = new ArrayList<Double>(1);

        for (int i = 0; i < nOfProcessedEntries; i++) {
            double dbl_X_XAvg_Y_YAvg = ((alDbl_X.get(i) - dbl_X_Avg) * (alDbl_Y.get(i) - dbl_Y_Avg));
            dbl_X_XAvg_Y_YAvg_Sum += dbl_X_XAvg_Y_YAvg;
            alDbl_X_XAvg_Y_YAvg.add(dbl_X_XAvg_Y_YAvg);

            double dbl_X_XAvg_X_XAvg = ((alDbl_X.get(i) - dbl_X_Avg) * (alDbl_X.get(i) - dbl_X_Avg));
            dbl_X_XAvg_X_XAvg_Sum += dbl_X_XAvg_X_XAvg;
            alDbl_X_XAvg_X_XAvg.add(dbl_X_XAvg_X_XAvg);

        }
        // A single point has no spread in X: its line is flat.
        dblB = (dbl_X_XAvg_X_XAvg_Sum == 0) ? 0 : dbl_X_XAvg_Y_YAvg_Sum / dbl_X_XAvg_X_XAvg_Sum;
        // With X 1,2,3 and Y 80,79,78, the averages are 2 and 79, the cross sum is -2 and the X
        // square sum 2, so dblB is -1 and dblA is 81, giving a fitted line of 80, 79, 78.
        dblA = dbl_Y_Avg - dblB * dbl_X_Avg;

        for (int i = 0; i < nOfProcessedEntries; i++) {

            // Fitted value at each processed entry's X, in the same order as alDbl_X.
            mAlDbl_Y_Trend.add((dblB * alDbl_X.get(i)) + dblA);

        }

        // Calculate dblUnits until reaching target
        dblUnits = (mBnTarget.toDouble() - dblA) / dblB;

        double y1, y2;
        double dblX_Range_Values;
        double dblX_Range_Counts;

        // With at most one point there is no X range, so the daily rate is zero and
        // mTrendDirection keeps its previous value.
        if (alDbl_X.size() <= 1) {

            mDblValueChangePerDay = 0;
            mDblValueChangePerWeek = 0;
            mDblValueChangePerMonth = 0;

        } else {

            // .get(alDbl_X.size()-1) is the last value of the array
            dblX_Range_Values = alDbl_X.get(alDbl_X.size() - 1) - alDbl_X.get(0);
            dblX_Range_Counts = alDbl_X.size() - 1;

            y1 = dblX_Range_Values * dblUnits / dblX_Range_Counts;

            // Set TrendDirection
            if (dblB < 0) {
                // Direction follows only the sign of the slope.
                mTrendDirection = TREND_DECLINING;
            } else if (dblB > 0) {
                mTrendDirection = TREND_AUGMENTING;
            } else {
                mTrendDirection = TREND_NEUTRAL;
            }

            // DAY - Get Average Value change per day using TREND-Line values!
            y2 = mAlDbl_Y_Trend.get(mAlDbl_Y_Trend.size() - 1) - mAlDbl_Y_Trend.get(0);

            // Because both ends lie on the fitted line, y2 equals dblB times the X range, so this
            // quotient is the slope itself, e.g. -1 per day in the example above.
            mDblValueChangePerDay = y2 / dblX_Range_Values;

        }

        // Removes the single-value factor, e.g. a slope of -2 with factor 2 gives -1 per day; week
        // and month rates are then derived from this value.
        mDblValueChangePerDay = mDblValueChangePerDay / mIntSingleValueFactor;

        // WEEK
        mDblValueChangePerWeek = mDblValueChangePerDay * 7;

        // MONTH
        mDblValueChangePerMonth = mDblValueChangePerDay * dbl_NoFDaysPerMonth;

        // Calculate the energy related change if current measure is "WEIGHT".
        if (mIntUnitType == BigNumber.TYPE_WEIGHT) {

            // DAY
            mDblKCalChangePerDay = mDblValueChangePerDay * BigNumber.getKCalForMeasureOfPreference(mBNA);

            // WEEK
            mDblKCalChangePerWeek = mDblValueChangePerWeek * BigNumber.getKCalForMeasureOfPreference(mBNA);

            // MONTH
            mDblKCalChangePerMonth = mDblValueChangePerMonth * BigNumber.getKCalForMeasureOfPreference(mBNA);

        } else {

            // DAY
            mDblKCalChangePerDay = 0;

            // WEEK
            mDblKCalChangePerWeek = 0;

            // MONTH
            mDblKCalChangePerMonth = 0;
        }

        // Calculate Linear Regression Deadline if target is reached according trend

        // Last value
        BigNumber bn_DiffLastValueExSToTarget = mBnTarget.subtract(dbl_LastValueExS);

        // A target above the last value gives +1 and needs a rising trend; a target below gives -1
        // and needs a falling one.
        int intSignToTarget = sign(bn_DiffLastValueExSToTarget.toDouble());
        int intSignTrend = sign(mDblValueChangePerDay);

        // The trend moves towards the target
        if (intSignToTarget == intSignTrend) {

            // Equal zero signs mean the last value already equals the target and nothing changes,
            // so no deadline is set.
            if (mDblValueChangePerDay == 0) {

                mLngDeadline = INVALID_VALUE_LONG;
                mDblNofDaysToDeadline = INVALID_VALUE;

            } else {

                // This here is in the same "measure of preference" as entered.
                mDblNofDaysToDeadline = bn_DiffLastValueExSToTarget.convertToMeasureOfPreference()
                        .divide(mDblValueChangePerDay).toDouble();

                GregorianCalendar gCurrent = new GregorianCalendar();
                long lngCurrent = gCurrent.getTimeInMillis();

                // E.g. a difference of -3 at -0.5 per day gives 6 days, placed 6 × 86,400,000 ms
                // after now.
                mLngDeadline = ((long) (mDblNofDaysToDeadline * MIL_SECONDS_PER_DAY) + lngCurrent);

            }
        } else {

            // Trend does not lead to the target
            mLngDeadline = INVALID_VALUE_LONG;
            mDblNofDaysToDeadline = INVALID_VALUE;

        }


        // Reached only after every result field has been assigned.
        mTrendCalculationResult = TREND_CALCULATION_OK;
        return mTrendCalculationResult;
    }

    public int getCalculationResult(){
        return mTrendCalculationResult;
    }

    /**
     * Returns the internal list itself, so changes by the caller affect this object.
     */
    public ArrayList<Double> getTrend() {
        return mAlDbl_Y_Trend;
    }

    public long getDeadline() {
        return mLngDeadline;
    }

    public String getDeadLineFormatted () {

        // An empty string stands for no reachable deadline.
        if (mLngDeadline != INVALID_VALUE_LONG) {
            return Tools.formatDateValueShort(mLngDeadline);
        } else {
            return "";
        }

    }

    public String getNofDaysToDeadline() {

        // The fractional day count is turned into a whole number through BigNumber before display.
        if (mDblNofDaysToDeadline != INVALID_VALUE) {

            // mDblNofDaysToDeadline ==> integer
            return new BigNumber(mDblNofDaysToDeadline, BigNumber.TYPE_UNDEFINED, mBNA).toInteger().toString();

        } else {

            return "";

        }

    }

    public String getValueChangePerDay() {

        // Fat rates are shown as a percentage with 2 decimals; other measures are formatted with
        // 3.
        if (mIntUnitType == BigNumber.TYPE_FAT) {
            return new BigNumber(mDblValueChangePerDay, mIntUnitType, mBNA).toStringAsPercentage(2);
        } else {
            return new BigNumber(mDblValueChangePerDay, mIntUnitType, mBNA).format(3);
        }

    }

    public String getValueChangePerWeek() {

        if (mIntUnitType == BigNumber.TYPE_FAT) {
            return new BigNumber(mDblValueChangePerWeek, mIntUnitType, mBNA).toStringAsPercentage(2);
        } else {
            return new BigNumber(mDblValueChangePerWeek, mIntUnitType, mBNA).format(3);
        }

    }

    public String getValueChangePerMonth() {

        if (mIntUnitType == BigNumber.TYPE_FAT) {
            return new BigNumber(mDblValueChangePerMonth, mIntUnitType,  mBNA).toStringAsPercentage(2);
        } else {
            return new BigNumber(mDblValueChangePerMonth, mIntUnitType, mBNA).format(3);
        }

    }

    /**
     * Zero for any measure other than weight, since calculateTrend sets no energy values for
     * those.
     */
    public String getEnergyChangePerDay() {
        return new BigNumber(mDblKCalChangePerDay, BigNumber.TYPE_ENERGY, mBNA).formatToMeasureOfPreference();
    }

    public String getEnergyChangePerWeek() {
        return new BigNumber(mDblKCalChangePerWeek, BigNumber.TYPE_ENERGY, mBNA).formatToMeasureOfPreference();
    }

    public String getEnergyChangePerMonth() {
        return new BigNumber(mDblKCalChangePerMonth, BigNumber.TYPE_ENERGY, mBNA).formatToMeasureOfPreference();
    }

    public int getTrendDirection() {
        return mTrendDirection;
    }

    public static int sign(int i) {
        // The arithmetic shift copies the sign bit, so any negative i gives -1 and any positive i
        // gives 0 there, e.g. -5 >> 31 is -1.
        return (i == 0) ? 0 : ((i >> 31) != 0) ? -1 : 1;
    }

    public static int sign(long i) {
        return (i == 0) ? 0 : ((i >> 63) != 0) ? -1 : 1;
    }

    public static int sign(double f) {

        if (f != f) // NaN
            throw new IllegalArgumentException("NaN");

        if (f == 0) // Positive 0 and negative 0
            return 0;

        // Multiplying a nonzero value by positive infinity keeps only its sign, e.g. -0.3 becomes
        // negative infinity.
        f = f * Double.POSITIVE_INFINITY;

        if (f == Double.POSITIVE_INFINITY)
            return 1;
        if (f == Double.NEGATIVE_INFINITY)
            return -1;

        throw new IllegalArgumentException("Unfathomed double");

    }

}
