/*
 * Checks that BigNumber converts values stored in kg, cm and kcal to the units in the default
 * shared preferences and back, and how it formats them for display, database text and percentages.
 * The helper writes the three unit preferences before it constructs each adapter. Metric and
 * imperial adapters are used side by side, so the assertions rely on each adapter keeping the
 * units it saw when built. Locale checks restore the previous default in finally.
 */
package com.priravia.base.infotype;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BigNumberTest {

  /** An adapter over the units the settings hold, read as BigNumberAdapter reads them. */
  private static BigNumberAdapter adapter(String weight, String length, String energy) {
    Application app = RuntimeEnvironment.getApplication();
    // commit writes synchronously before returning, so the adapter constructed next reads these
    // values.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("preference_unit_weight", weight)
        .putString("preference_unit_length", length)
        .putString("preference_unit_energy", energy).commit();
    return new BigNumberAdapter(app);
  }

  @Test
  public void convertsStoredMetricToPreferredUnitAndInputBack() {
    BigNumberAdapter metric = adapter("kg", "cm", "kcal");
    BigNumberAdapter imperial = adapter("lb", "ftin", "kj");

    // Weight: 80 kg / 0.45359237 = 176.3698 lb; 176.4 lb typed in * 0.45359237 = 80.01369 kg.
    BigNumber weight = new BigNumber(80.0, BigNumber.TYPE_WEIGHT, imperial);
    // A delta of 0 demands exact equality, so the converted value is already rounded: 80 /
    // 0.45359237 = 176.369804..., kept to seven significant digits as 176.3698.
    assertEquals(176.3698, weight.convertToMeasureOfPreference().toDouble(), 0);
    assertEquals("176.4 lb", weight.formatToMeasureOfPreference());
    assertEquals(80.01369, new BigNumber("176.4", BigNumber.TYPE_WEIGHT, imperial)
        .convertToInternalMeasure().toDouble(), 0);
    assertEquals("176.4", BigNumber.toString(80.0, BigNumber.TYPE_WEIGHT, imperial));
    assertEquals("80.0 kg",
        new BigNumber(80.0, BigNumber.TYPE_WEIGHT, metric).formatToMeasureOfPreference());
    assertEquals(80.5, new BigNumber("80.5", BigNumber.TYPE_WEIGHT, metric)
        .convertToInternalMeasure().toDouble(), 0);

    // Height in feet (30.48 cm), waist in inches (2.54 cm).
    BigNumber height = new BigNumber(180.0, BigNumber.TYPE_HEIGHT, imperial);
    // 180 / 30.48 = 5.9055118..., kept as 5.905512; typing 6 ft gives 6 * 30.48 = 182.88 cm.
    assertEquals(5.905512, height.convertToMeasureOfPreference().toDouble(), 0);
    assertEquals("5.9 ft", height.formatToMeasureOfPreference());
    assertEquals(182.88, new BigNumber("6", BigNumber.TYPE_HEIGHT, imperial)
        .convertToInternalMeasure().toDouble(), 0);
    BigNumber waist = new BigNumber(90.0, BigNumber.TYPE_BODYMEASURE, imperial);
    // 90 / 2.54 = 35.433070..., kept as 35.43307; 35 in typed back is 35 * 2.54 = 88.9 cm.
    assertEquals(35.43307, waist.convertToMeasureOfPreference().toDouble(), 0);
    assertEquals("35.4 in", waist.formatToMeasureOfPreference());
    assertEquals(88.9, new BigNumber("35", BigNumber.TYPE_BODYMEASURE, imperial)
        .convertToInternalMeasure().toDouble(), 0);
    assertEquals("180.0 cm",
        new BigNumber(180.0, BigNumber.TYPE_HEIGHT, metric).formatToMeasureOfPreference());
    assertEquals("90.0 cm",
        new BigNumber(90.0, BigNumber.TYPE_BODYMEASURE, metric).formatToMeasureOfPreference());

    // Energy: 2000 kcal * 4.1868 = 8373.6 kJ, shown without fractions.
    BigNumber energy = new BigNumber(2000.0, BigNumber.TYPE_ENERGY, imperial);
    assertEquals(8373.6, energy.convertToMeasureOfPreference().toDouble(), 0);
    // Energy is rounded to whole units and grouped, so 8373.6 shows as 8,374.
    assertEquals("8,374", energy.formatToMeasureOfPreference());
    assertEquals(2000.0, energy.convertToMeasureOfPreference().convertToInternalMeasure().toDouble(), 0);
    // -1101.3 * 4.1868 = -4610.92 kJ shows as -4,611, while the metric adapter only rounds -1101.3
    // kcal to -1,101.
    assertEquals("-4,611", BigNumber.toString(-1101.3, BigNumber.TYPE_ENERGY, imperial));
    assertEquals("-1,101", BigNumber.toString(-1101.3, BigNumber.TYPE_ENERGY, metric));
  }

  @Test
  public void dbTextFormHasFourDecimalsAPointAndNoGroupingInAnyLocale() {
    BigNumberAdapter metric = adapter("kg", "cm", "kcal");
    // Seven significant digits, half up, then four decimals.
    assertEquals("72.3457",
        new BigNumber(72.3456789, BigNumber.TYPE_WEIGHT, metric).toStringForDB());
    // 12345.678 to seven significant digits is 12345.68, padded to four decimals and written
    // without grouping.
    assertEquals("12345.6800",
        new BigNumber(12345.678, BigNumber.TYPE_WEIGHT, metric).toStringForDB());
    // Fat is typed in percent and stored as a fraction, as EntryActivity does.
    assertEquals("0.2530", new BigNumber("25.3", BigNumber.TYPE_FAT, metric)
        .divide(Integer.valueOf(100)).convertToInternalMeasure().toStringForDB());

    // The default locale is process-wide, so it is saved here and restored in finally to keep
    // German out of later tests.
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      // With a German grouping dot and decimal comma, "1.234,5" parses as 1234.5. The adapter is
      // built after the switch, so it is created under the German locale.
      BigNumber typed = new BigNumber("1.234,5", BigNumber.TYPE_WEIGHT, adapter("kg", "cm", "kcal"));
      assertEquals("1.234,5", typed.toString());
      assertEquals("1234.5000", typed.toStringForDB());
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void fatFractionShowsAsPercentageAndCsvDropsTheSpace() {
    BigNumber fat = new BigNumber(0.253, BigNumber.TYPE_FAT, adapter("kg", "cm", "kcal"));
    // The fraction 0.253 is multiplied by 100; the default form shows one decimal, the overload
    // takes the count of decimals.
    assertEquals("25.3%", fat.toStringAsPercentage());
    assertEquals("25.30%", fat.toStringAsPercentage(2));

    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      BigNumberAdapter german = adapter("kg", "cm", "kcal");
      BigNumber fatDe = new BigNumber(0.253, BigNumber.TYPE_FAT, german);
      // German percent formatting puts a no-break space (U+00A0) before the sign; both CSV forms,
      // instance and static, drop it.
      assertEquals("25,3\u00a0%", fatDe.toStringAsPercentage());
      assertEquals("25,3%", fatDe.toStringAsPercentageForCSV());
      assertEquals("25,3%", BigNumber.toStringAsPercentageForCSV(0.253, BigNumber.TYPE_FAT, german));
    } finally {
      Locale.setDefault(before);
    }
  }
}
