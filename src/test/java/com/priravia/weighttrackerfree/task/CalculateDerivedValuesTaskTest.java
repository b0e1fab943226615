package com.priravia.weighttrackerfree.task;

import static com.priravia.weighttrackerfree.TestDb.DAY;
import static com.priravia.weighttrackerfree.TestDb.DAY0;
import static com.priravia.weighttrackerfree.TestDb.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;

import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculateDerivedValuesTaskTest {

  // Smoothing weight of the newest value: 1 - e^(-1/10)
  private static final double A = 1 - Math.exp(-0.1);

  private DBAdapter mDb;
  private Activity mActivity;

  @Before
  public void setUp() throws Exception {
    mDb = TestDb.fresh();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Runs the task as the app starts it and lets the main looper deliver its result. */
  private int run(long fromDate) throws Exception {
    CalculateDerivedValuesTask task = new CalculateDerivedValuesTask(mActivity, R.string.DerivedValuesCalculating,
        R.string.DerivedValuesCalculated, R.string.DerivedValuesNotCalculated, 2, false);
    task.execute(mDb, fromDate);
    int rc = task.get();
    shadowOf(Looper.getMainLooper()).idle();
    return rc;
  }

  private double value(int day, String column) {
    Cursor c = mDb.fetchWeightEntry(1, DAY0 + day * DAY);
    double d = c.getDouble(c.getColumnIndex(column));
    c.close();
    return d;
  }

  private void assertRow(int day, double... expected) {
    String[] cols = {"weightexs", "bmi", "bmiexs", "fatexs", "weightfat", "weightnonfat", "waistexs",
        "energybalance"};
    for (int i = 0; i < cols.length; i++) {
      // Values are stored with 4 decimals; the balance multiplies that rounding by 770.9.
      assertEquals("day " + day + " " + cols[i], expected[i], value(day, cols[i]), i < 7 ? 2e-4 : 0.01);
    }
  }

  /** Weight 81, 80, missing, 79 with fat and waist, for a user 180 cm tall. */
  private void fourEntries() {
    mDb.insertUser(1, "", "", "M", 0L, new BigDecimal(180), BigDecimal.ZERO, BigDecimal.ZERO,
        BigDecimal.ZERO);
    entry(mDb, 0, "weight", 81, "fat", 0.25, "waist", 90);
    entry(mDb, 5, "weight", 80, "fat", 0, "waist", 0);
    entry(mDb, 6, "weight", 0, "fat", 0.2, "waist", 88);
    entry(mDb, 20, "weight", 79, "fat", 0.22, "waist", 87);
  }

  @Test
  public void derivesBmiSmoothedValuesEnergyBalanceAndFatMass() throws Exception {
    fourEntries();
    assertEquals(0, run(CalculateDerivedValuesTask.ENTRIES_ALL));

    double ex5 = 81 + A * (80 - 81);
    double bmi5 = 80 / 3.24;
    double bx5 = 25 + A * (bmi5 - 25);
    double fat6 = 0.25 + A * (0.2 - 0.25);
    double waist6 = 90 + A * (88 - 90);
    double ex20 = ex5 + A * (79 - ex5);
    // The first entry starts every series at its own value.
    assertRow(0, 81, 25, 25, 0.25, 20.25, 60.75, 90, 0);
    // A missing fat or waist carries the smoothed value; no entry 10 days back gives no balance.
    assertRow(5, ex5, bmi5, bx5, 0.25, 0, 80, 90, 0);
    // A missing weight carries the smoothed weight and BMI.
    assertRow(6, ex5, 0, bx5, fat6, 0, 0, waist6, 0);
    // The balance spreads the change of the smoothed weight since the nearest entry 10 days back
    // (day 6) over 10 days at 7709 kcal per kg.
    assertRow(20, ex20, 79 / 3.24, bx5 + A * (79 / 3.24 - bx5), fat6 + A * (0.22 - fat6),
        79 * 0.22, 79 * 0.78, waist6 + A * (87 - waist6), (ex20 - value(6, "weightexs")) * 7709 / 10);

    // The bar ran to one step per entry and is closed; success is not told with the flag false.
    ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals(4, bar.getMax());
    assertEquals(4, bar.getProgress());
    assertFalse(bar.isShowing());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void recalculationFromADateLeavesEarlierRowsAlone() throws Exception {
    fourEntries();
    run(CalculateDerivedValuesTask.ENTRIES_ALL);
    mDb.getDB().execSQL("UPDATE weightentries SET bmi = 1 WHERE datetime = ?", new Object[] {DAY0});
    mDb.getDB().execSQL("UPDATE weightentries SET weight = 78 WHERE datetime = ?", new Object[] {DAY0 + 20 * DAY});

    assertEquals(0, run(DAY0 + 6 * DAY));

    assertEquals(1, value(0, "bmi"), 0);
    // The first row recalculated keeps its stored smoothed weight; later rows go on from it.
    double ex6 = value(6, "weightexs");
    assertEquals(81 + A * (80 - 81), ex6, 2e-4);
    assertEquals(ex6 + A * (78 - ex6), value(20, "weightexs"), 2e-4);
    assertEquals(78 / 3.24, value(20, "bmi"), 2e-4);
  }

  @Test
  public void emptyTableFailsAndChangesNothing() throws Exception {
    assertEquals(-1, run(CalculateDerivedValuesTask.ENTRIES_ALL));

    // The default user the task creates is rolled back with the transaction.
    Cursor users = mDb.fetchAllUserEntries();
    assertEquals(0, users.getCount());
    users.close();
    assertEquals(mActivity.getString(R.string.DerivedValuesNotCalculated),
        ShadowToast.getTextOfLatestToast());
  }
}
