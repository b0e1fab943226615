package com.priravia.weighttrackerfree.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.priravia.weighttrackerfree.TestDb;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

  // Noon UTC of 2011-03-02 (Wed), 03-03 (Thu), 03-09 (Wed), 04-13 (Wed), 04-14 (Thu) and
  // 2012-01-11 (Wed), in milliseconds as the app stores them; noon keeps each in its day, week,
  // month and year in any time zone.
  private static final long MAR02 = 1299067200000L;
  private static final long MAR03 = 1299153600000L;
  private static final long MAR09 = 1299672000000L;
  private static final long APR13 = 1302696000000L;
  private static final long APR14 = APR13 + 86400000L;
  private static final long JAN12 = 1326283200000L;

  private DBAdapter mDba;

  @Before
  public void setUp() throws Exception {
    mDba = TestDb.fresh();
  }

  /** Entry of user 1 at datetime with column/text pairs, as EntryActivity puts them. */
  private static ContentValues entry(long datetime, String... colValues) {
    ContentValues cv = new ContentValues();
    cv.put(DBAdapter.KEY_USERID, 1);
    cv.put(DBAdapter.KEY_DATETIME, datetime);
    for (int i = 0; i < colValues.length; i += 2) cv.put(colValues[i], colValues[i + 1]);
    return cv;
  }

  private long insert(long datetime, String... colValues) {
    return mDba.insertEntry(DBAdapter.DATABASE_TABLE_WEIGHTENTRIES, entry(datetime, colValues));
  }

  /** Joins the given columns of each row with ":" (REALs as Android prints them: 80.0 is "80") and
   * the rows with " ", then closes the cursor. */
  private static String rows(Cursor c, String... cols) {
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) {
      if (sb.length() > 0) sb.append(' ');
      for (int i = 0; i < cols.length; i++) {
        sb.append(i > 0 ? ":" : "").append(c.getString(c.getColumnIndexOrThrow(cols[i])));
      }
    }
    c.close();
    return sb.toString();
  }

  private String columns(String table) {
    Cursor c = mDba.getDB().rawQuery("pragma table_info (" + table + ")", null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) {
      sb.append(c.getString(c.getColumnIndex("name")));
      int pk = c.getInt(c.getColumnIndex("pk"));
      if (pk > 0) sb.append("#").append(pk);
      if (c.getInt(c.getColumnIndex("notnull")) == 1) sb.append("!");
      sb.append(' ');
    }
    c.close();
    return sb.toString().trim();
  }

  @Test
  public void firstOpenCreatesWeightEntriesAndUserTables() {
    assertEquals("user weightentries", rows(mDba.getDB().rawQuery("SELECT name FROM sqlite_master"
        + " WHERE type = 'table' AND name <> 'android_metadata' ORDER BY name", null), "name"));
    // userid and datetime form the composite key, in list order.
    assertEquals("userid#1! datetime#2! weight weightexs bmi bmiexs energybalance fat fatexs"
        + " weightfat weightnonfat waist waistexs note", columns("weightentries"));
    assertEquals("userid#1! firstname familyname sex birthday height targetweight targetfat"
        + " targetwaist", columns("user"));
  }

  @Test
  public void insertFetchInsertOrUpdateAndDelete() {
    assertEquals(1, insert(MAR02, "weight", "80.5000", "fat", "0.2530", "note", "a"));
    Cursor c = mDba.fetchWeightEntry(1, MAR02);
    assertEquals(1, c.getCount());
    assertEquals(80.5, c.getDouble(c.getColumnIndex("weight")), 0);
    assertEquals(0.253, c.getDouble(c.getColumnIndex("fat")), 0);
    assertEquals("a", c.getString(c.getColumnIndex("note")));
    c.close();
    assertEquals(0, mDba.fetchWeightEntry(1, MAR03).getCount());

    // The same user and datetime updates that row (1) and keeps the columns not given.
    assertEquals(1, mDba.insertOrupdateWeightEntry(entry(MAR02, "weight", "79.0000")));
    assertEquals("79:0.253:a", rows(mDba.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING),
        "weight", "fat", "note"));
    // A new datetime inserts a row and returns its row id.
    assertEquals(2, mDba.insertOrupdateWeightEntry(entry(MAR03, "weight", "78.0000")));
    assertEquals(MAR02 + ":79 " + MAR03 + ":78", rows(
        mDba.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING), "datetime", "weight"));

    assertEquals(1, mDba.deleteWeightEntry(1, MAR02));
    assertEquals(-1, mDba.deleteWeightEntry(1, MAR02));
    assertEquals(String.valueOf(MAR03), rows(
        mDba.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING), "datetime"));
  }

  @Test
  public void waistThresholdIsTheSmallestMatchingFromOrZero() {
    mDba.createWaistBenchmarkTable();
    mDba.insertWaistEntry("M", new BigDecimal(20), new BigDecimal(39), "high", new BigDecimal(94),
        new BigDecimal(102), 0);
    assertEquals(94.0, mDba.getWaistThresholdFrom("high", "M", "30").toDouble(), 0);
    // No row for this age: 0, as for fat.
    assertEquals(0.0, mDba.getWaistThresholdFrom("high", "M", "50").toDouble(), 0);
  }

  private void insertSample() {
    insert(MAR02, "weight", "80.0000");
    insert(MAR03, "weight", "79.0000");
    insert(MAR09, "weight", "78.5000");
    insert(APR13, "weight", "77.0000");
    // An entry with fat only holds weight 0, which the ranges leave out.
    insert(APR14, "weight", "0.0000", "fat", "0.2500");
    insert(JAN12, "weight", "76.0000");
  }

  @Test
  public void timeStampQueriesKeepBoundsAndOrder() {
    insertSample();
    // GE includes the given time stamp, LT excludes it; 1 sorts ascending, 2 descending.
    assertEquals(MAR09 + " " + APR13 + " " + APR14 + " " + JAN12,
        rows(mDba.fetchAllWeightEntriesGETimeStamp(1, MAR09), "datetime"));
    assertEquals(MAR03 + " " + MAR02,
        rows(mDba.fetchAllWeightEntriesLTTimeStamp(2, MAR09), "datetime"));
    assertEquals("", rows(mDba.fetchAllWeightEntriesLTTimeStamp(2, MAR02), "datetime"));
  }

  @Test
  public void needsRecalcWhenFirstEntryLacksASmoothedValue() {
    assertFalse(mDba.needsRecalc());
    insert(MAR02, "weight", "80.0000");
    assertTrue(mDba.needsRecalc());
    mDba.insertOrupdateWeightEntry(entry(MAR02, "weightexs", "80.0000"));
    assertFalse(mDba.needsRecalc());
    mDba.insertOrupdateWeightEntry(entry(MAR02, "fat", "0.2500"));
    assertTrue(mDba.needsRecalc());
    mDba.insertOrupdateWeightEntry(entry(MAR02, "fatexs", "0.2500"));
    assertFalse(mDba.needsRecalc());
    mDba.insertOrupdateWeightEntry(entry(MAR02, "waist", "90.0000"));
    assertTrue(mDba.needsRecalc());
    mDba.insertOrupdateWeightEntry(entry(MAR02, "waistexs", "90.0000"));
    assertFalse(mDba.needsRecalc());
  }

  @Test
  public void periodicalRangesGroupByWeekMonthAndYear() {
    insertSample();
    String[] cols = {DBAdapter.FIELD_PERIOD, DBAdapter.FIELD_MAX_VALUE, DBAdapter.FIELD_MIN_VALUE};
    // %W counts weeks from the first Monday (2011-01-03 starts week 01).
    assertEquals("2011-09:80:79 2011-10:78.5:78.5 2011-15:77:77 2012-02:76:76",
        rows(mDba.fetchPeriodicalRanges("Weekly", "weight"), cols));
    assertEquals("2011-03:80:78.5 2011-04:77:77 2012-01:76:76",
        rows(mDba.fetchPeriodicalRanges("Monthly", "weight"), cols));
    assertEquals("2011:80:77 2012:76:76",
        rows(mDba.fetchPeriodicalRanges("Yearly", "weight"), cols));
    assertEquals("2011-04:0.25:0.25", rows(mDba.fetchPeriodicalRanges("Monthly", "fat"), cols));
  }
}
