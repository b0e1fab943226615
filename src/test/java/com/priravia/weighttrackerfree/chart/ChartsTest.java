/*
 * Renders the energy-balance and periodical-ranges charts from entries put into a fresh database,
 * draws each into a 480 by 320 bitmap and checks the picture by counting pixels of theme colours.
 * setUp must call TestDb.fresh before Statistics.getInstance, because fresh nulls the Statistics
 * instance left from the previous test. NATIVE graphics mode makes Robolectric paint real pixels,
 * which the counts depend on.
 */
package com.priravia.weighttrackerfree.chart;

import static com.priravia.weighttrackerfree.TestDb.DAY;
import static com.priravia.weighttrackerfree.TestDb.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;

import com.priravia.base.Theme;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {

  private static final int W = 480;
  private static final int H = 320;

  private Context mContext;
  private DBAdapter mDb;
  private Statistics mStatistics;

  @Before
  public void setUp() throws Exception {
    mContext = RuntimeEnvironment.getApplication();
    mDb = TestDb.fresh();
    mStatistics = Statistics.getInstance(mContext, mDb);
  }

  private BigNumber weight(double dbl) {
    return new BigNumber(dbl, 1, new BigNumberAdapter(mContext));
  }

  private int color(int intColorType) {
    return Theme.getThemeColor(mContext, intColorType);
  }

  /** Draws the view as the graphs screen shows it and saves the picture as target/<name>.png. */
  private static Bitmap draw(View view, String name) throws Exception {
    // EXACTLY specs force the view to W by H whatever it would ask for; without measure and layout
    // it would have zero size and draw nothing.
    view.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY));
    view.layout(0, 0, W, H);
    Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // FileOutputStream throws if the target directory is missing, which fails the test.
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return bitmap;
  }

  /** Pixels of the colour in each row (byRow) or each column. */
  private static int[] count(Bitmap bitmap, int color, boolean byRow) {
    int[] counts = new int[byRow ? H : W];
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        // Only exact ARGB matches count, so anti-aliased pixels blended with the background are
        // left out.
        if (bitmap.getPixel(x, y) == color) counts[byRow ? y : x]++;
      }
    }
    return counts;
  }

  private static int max(int[] counts) {
    int max = 0;
    for (int c : counts) max = Math.max(max, c);
    return max;
  }

  private static int rowOfMax(int[] counts) {
    int row = 0;
    // The strict comparison keeps the first row on ties; an all-zero array gives 0.
    for (int y = 0; y < counts.length; y++) if (counts[y] > counts[row]) row = y;
    return row;
  }

  @Test
  public void energyChartShowsBalancesAboutTheZeroLine() throws Exception {
    entry(mDb, 0, "weight", 80, "energybalance", -400);
    entry(mDb, 10, "weight", 80, "energybalance", 300);
    entry(mDb, TestDb.DAY0 + 15 * DAY + 7200000L, "weight", 80, "energybalance", -200);
    ChartLineChartCaloriesBalances chart = new ChartLineChartCaloriesBalances();
    Cursor cursor = mDb.fetchAllWeightEntries(1);
    Bitmap bitmap = draw(chart.execute(mContext, cursor, "energybalance",
        color(Theme.COLOR_ENERGY), "Energy", 30), "chart-energy");
    cursor.close();

    // Days 0 through 15 inclusive make 16 displayed days, although the last entry lies two hours
    // past noon.
    assertEquals(16, chart.intNoFDaysDisplayed);
    int[] zero = count(bitmap, color(Theme.COLOR_MAX), true);
    // A row holding more than half the width in the COLOR_MAX colour is taken as the zero line.
    assertTrue(max(zero) > W / 2);
    // Balances lie both above and below the zero line.
    int[] energy = count(bitmap, color(Theme.COLOR_ENERGY), true);
    int above = 0;
    int below = 0;
    for (int y = 0; y < H; y++) {
      // Rows within two of the zero line are skipped so its own thickness is not counted; smaller
      // y is higher on screen, so the 300 balance adds to above and the negative balances to
      // below.
      if (y < rowOfMax(zero) - 2) above += energy[y];
      if (y > rowOfMax(zero) + 2) below += energy[y];
    }
    assertTrue(above > 0 && below > 0);
  }

  @Test
  public void rangesChartShowsOneBarPerMonth() throws Exception {
    // Two entries each in March, April and May 2011: each bar spans a month's min to max.
    double[] weights = {82, 81, 81.5, 80, 80.5, 78};
    for (int i = 0; i < weights.length; i++) {
      // Days 0, 15, ... 75 after 2 March fall on 2 and 17 March, 1 and 16 April, 1 and 16 May.
      entry(mDb, 15 * i, "weight", weights[i]);
    }
    // Refreshing first makes getMaxValue and getMinValue reflect the inserted rows, 82 and 78.
    mStatistics.refreshStatistics();
    Cursor cursor = mDb.fetchPeriodicalRanges("Monthly", "weight");
    Bitmap bitmap = draw(new ChartPeriodicalRanges().execute(mContext, cursor, "Monthly",
        weight(76), 1, 1, color(Theme.COLOR_WEIGHT), "Weight", mStatistics.getMaxValue("weight"),
        mStatistics.getMinValue("weight")), "chart-ranges");
    cursor.close();

    // Bars fade from the bar colour to the target colour, both bright green; the plot's
    // background, grid and margins are dark.
    int bars = 0;
    boolean inBar = false;
    // A column counts as bar if any pixel in rows 25 to 239 is bright green; each switch from a
    // non-bar to a bar column starts a new bar, so three bars need gaps between them.
    for (int x = 40; x < W - 10; x++) {
      boolean bar = false;
      for (int y = 25; y < 240; y++) {
        bar |= Color.green(bitmap.getPixel(x, y)) > 170 && Color.blue(bitmap.getPixel(x, y)) < 250;
      }
      if (bar && !inBar) bars++;
      inBar = bar;
    }
    assertEquals(3, bars);
  }
}
