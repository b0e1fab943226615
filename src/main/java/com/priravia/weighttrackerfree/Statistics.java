/*
 * Statistics keeps one shared instance whose three maps are filled field by field by
 * refreshStatistics. Every getter looks up its field in those maps, so refreshStatistics must have
 * run before any getter is called. The two static range queries work apart from the instance and
 * its maps.
 */
package com.priravia.weighttrackerfree;

import android.content.Context;
import android.database.Cursor;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.data.DBAdapter;
import com.priravia.weighttrackerfree.data.DBField;

import java.util.Date;
import java.util.HashMap;

/**
 * For each weight entry column that DBAdapter marks useStatistics: the number of non-zero
 * entries and the first, last, maximum and minimum value with its date. Values are BigNumbers of
 * the column's unit type, zero when there is no entry; dates are null then.
 * refreshStatistics reads them again, with the units chosen at that time.
 */
public class Statistics {

  /**
   * These are the slots of the four-item value and date arrays. refreshStatistics loops from FIRST
   * to MIN, so the constants must stay 0 to 3 in a row.
   */
  private static final int FIRST = 0;
  private static final int LAST = 1;
  private static final int MAX = 2;
  private static final int MIN = 3;

  private static Statistics mStatistics = null;

  private final Context mContext;
  private final DBAdapter mDbHelper;

  private final HashMap<String, Integer> mNofEntries = new HashMap<String, Integer>();
  private final HashMap<String, BigNumber[]> mValues = new HashMap<String, BigNumber[]>();
  private final HashMap<String, Long[]> mDates = new HashMap<String, Long[]>();

  private Statistics(Context context, DBAdapter dbHelper) {
    mContext = context.getApplicationContext();
    mDbHelper = dbHelper;
  }

  /**
   * Only the first call's context and DBAdapter are kept; later arguments are ignored.
   */
  public static synchronized Statistics getInstance(Context context, DBAdapter dbHelper) {
    if (mStatistics == null) {
      mStatistics = new Statistics(context, dbHelper);
    }
    return mStatistics;
  }

  public void refreshStatistics() {
    // A new adapter on each refresh makes the BigNumbers follow the units chosen now rather than
    // those of an earlier refresh.
    BigNumberAdapter bna = new BigNumberAdapter(mContext);
    for (DBField dbf : DBAdapter.alWeightEntries) {
      if (!dbf.useStatistics) {
        continue;
      }
      String strField = dbf.fieldName;
      BigNumber[] values = new BigNumber[4];
      Long[] dates = new Long[4];
      for (int i = FIRST; i <= MIN; i++) {
        values[i] = new BigNumber(0.0, dbf.bnType, bna);
      }
      // Rows come oldest first, so the first row gives FIRST and the last row gives LAST; with a
      // single entry both read the same row.
      Cursor cur = mDbHelper.fetchAllWeightEntriesNonZero(DBAdapter.SORT_ORDER_ASCENDING, strField);
      mNofEntries.put(strField, cur.getCount());
      // With no non-zero rows the four zero values and null dates stay, and only this cursor is
      // closed below.
      if (cur.moveToFirst()) {
        read(cur, strField, FIRST, values, dates, bna, dbf.bnType);
        cur.moveToLast();
        read(cur, strField, LAST, values, dates, bna, dbf.bnType);
        // Each cursor is closed before the variable takes the next query's cursor; the close after
        // the block covers the min cursor, or this cursor when it was empty.
        cur.close();
        cur = mDbHelper.fetchStatisticsMaxValue(strField);
        cur.moveToFirst();
        // The max and min queries name their value column FIELD_MAX_VALUE or FIELD_MIN_VALUE, but
        // read also takes KEY_DATETIME from them, so both queries must return that date column.
        read(cur, DBAdapter.FIELD_MAX_VALUE, MAX, values, dates, bna, dbf.bnType);
        cur.close();
        cur = mDbHelper.fetchStatisticsMinValue(strField);
        cur.moveToFirst();
        read(cur, DBAdapter.FIELD_MIN_VALUE, MIN, values, dates, bna, dbf.bnType);
      }
      cur.close();
      mValues.put(strField, values);
      mDates.put(strField, dates);
    }
  }

  /**
   * Reads the row under the cursor by column name; the date always comes from KEY_DATETIME,
   * whatever strColumn is.
   */
  private static void read(Cursor cur, String strColumn, int idx, BigNumber[] values,
      Long[] dates, BigNumberAdapter bna, int intUnitType) {
    values[idx] = new BigNumber(cur.getDouble(cur.getColumnIndex(strColumn)), intUnitType, bna);
    dates[idx] = cur.getLong(cur.getColumnIndex(DBAdapter.KEY_DATETIME));
  }

  /**
   * Unboxes the stored count, so a field that was never refreshed, or that is not marked
   * useStatistics, throws NullPointerException.
   */
  public int getNofEntries(String strField) {
    return mNofEntries.get(strField);
  }

  public BigNumber getFirstValue(String strField) {
    return mValues.get(strField)[FIRST];
  }

  public Long getFirstDate(String strField) {
    return mDates.get(strField)[FIRST];
  }

  public BigNumber getLastValue(String strField) {
    return mValues.get(strField)[LAST];
  }

  public Long getLastDate(String strField) {
    return mDates.get(strField)[LAST];
  }

  public BigNumber getMaxValue(String strField) {
    return mValues.get(strField)[MAX];
  }

  public Long getMaxDate(String strField) {
    return mDates.get(strField)[MAX];
  }

  public BigNumber getMinValue(String strField) {
    return mValues.get(strField)[MIN];
  }

  public Long getMinDate(String strField) {
    return mDates.get(strField)[MIN];
  }

  /**
   * Largest value of the field from one date to the other, both included, or -1 when there is
   * none. The query excludes zeros and gives 0 for no rows.
   */
  public static double getMaxValue(DBAdapter dbHelper, String strField, Date datFrom, Date datTo) {
    double dbl = dbHelper.fetchStatisticsMaxValue(strField, datFrom.getTime(), datTo.getTime());
    // Zeros never count, so a 0 can only mean no rows. For example, entries 70.5 and 71.2 in the
    // range give 71.2, and no entries give -1.
    return dbl == 0 ? -1 : dbl;
  }

  public static double getMinValue(DBAdapter dbHelper, String strField, Date datFrom, Date datTo) {
    // Uses the same mapping as getMaxValue, where a 0 from the query becomes -1.
    double dbl = dbHelper.fetchStatisticsMinValue(strField, datFrom.getTime(), datTo.getTime());
    return dbl == 0 ? -1 : dbl;
  }
}
