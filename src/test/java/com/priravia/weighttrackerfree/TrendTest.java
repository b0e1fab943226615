package com.priravia.weighttrackerfree;

import static com.priravia.weighttrackerfree.TestDb.DAY;
import static com.priravia.weighttrackerfree.TestDb.entry;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrendTest {

  private Context mContext;
  private DBAdapter mDb;

  @Before
  public void setUp() throws Exception {
    mContext = RuntimeEnvironment.getApplication();
    mDb = TestDb.fresh();
  }

  private Trend trend(int intUnitType, double dblTarget) {
    return new Trend(mContext, mDb, Trend.ENTRIES_ALL, intUnitType, 1,
        new BigNumber(dblTarget, intUnitType, new BigNumberAdapter(mContext)));
  }

  @Test
  public void slopeOfTheSmoothedValuesPerDayWeekAndMonthAndPrognosis() {
    // Smoothed weight falls 0.2 kg a day on days 0, 2 and 6; the day 4 row has no weight, so its
    // smoothed value is no point of the line. Smoothed fat falls 0.1 % a day.
    entry(mDb, 0, "weight", 80, "weightexs", 80, "fat", 0.3, "fatexs", 0.3);
    entry(mDb, 2, "weight", 79, "weightexs", 79.6, "fat", 0.3, "fatexs", 0.298);
    entry(mDb, 4, "weight", 0, "weightexs", 90, "fat", 0, "fatexs", 0);
    entry(mDb, 6, "weight", 78, "weightexs", 78.8, "fat", 0.3, "fatexs", 0.294);

    long lngNow = System.currentTimeMillis();
    Trend weight = trend(1, 78);
    assertEquals(Trend.TREND_CALCULATION_OK, weight.getCalculationResult());
    assertEquals(Trend.TREND_DECLINING, weight.getTrendDirection());
    assertEquals("-0.200 kg", weight.getValueChangePerDay());
    assertEquals("-1.400 kg", weight.getValueChangePerWeek());
    assertEquals("-6.000 kg", weight.getValueChangePerMonth());
    // 0.8 kg from the last smoothed value to the target takes 4 days.
    assertEquals("4", weight.getNofDaysToDeadline());
    assertEquals(lngNow + 4 * DAY, weight.getDeadline(), 1000);

    Trend fat = trend(5, 0.25);
    assertEquals("-0.10%", fat.getValueChangePerDay().replace("\u00a0", "").replace(" ", ""));
    // Falling weight never reaches a higher target, so there is no prognosis.
    assertEquals(-1, trend(1, 85).getDeadline());
  }

  @Test
  public void tooFewEntriesGiveNoTrend() {
    assertEquals(Trend.TREND_CALCULATION_FAILED, trend(1, 70).getCalculationResult());

    entry(mDb, 0, "weight", 80, "weightexs", 80);
    Trend one = trend(1, 70);
    // One entry: a flat line at its smoothed value.
    assertEquals(List.of(80.0), one.getTrend());
    assertEquals(Trend.TREND_OFF, one.getTrendDirection());
    assertEquals("0.000 kg", one.getValueChangePerDay());
    assertEquals("", one.getDeadLineFormatted());
  }
}
