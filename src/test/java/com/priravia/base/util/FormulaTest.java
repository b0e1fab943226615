/*
 * Checks Formula's BMI, exponential smoothing, energy balance and body-fat estimate, including the
 * BigNumber type each result carries, which decides how toString and format render it.
 */
package com.priravia.base.util;

import static org.junit.Assert.assertEquals;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormulaTest {

  @Test
  public void bmiSmoothedValueAndEnergyBalance() {
    // The adapter reads whatever units the default preferences hold; the expected "81.8 kg" and
    // "-1,101" rely on metric weight and kcal there.
    BigNumberAdapter bna = new BigNumberAdapter(RuntimeEnvironment.getApplication());
    BigNumber bmi = Formula.calcBMIasBN(new BigNumber(70.0, BigNumber.TYPE_WEIGHT, bna),
        new BigNumber(1.75, BigNumber.TYPE_HEIGHT, bna), bna);
    // 70 / 1.75^2 = 22.85714, a BMI shown with two decimals.
    assertEquals(22.85714, bmi.toDouble(), 0);
    // 22.85714 rounds half up to two decimals as 22.86.
    assertEquals("22.86", bmi.toString());

    // alpha = 1 - e^(-1/10) = 0.0951626: 80 * alpha + 82 * (1 - alpha) = 81.80967, still a weight.
    BigNumber smoothed = Formula.calcSmoothedValue(10, 1,
        new BigNumber(80.0, BigNumber.TYPE_WEIGHT, bna),
        new BigNumber(82.0, BigNumber.TYPE_WEIGHT, bna), bna);
    assertEquals(81.80967, smoothed.toDouble(), 0);
    assertEquals("81.8 kg", smoothed.format());

    // (79 - 80) kg * 7709 kcal/kg / 7 = -1101.286 kcal, an energy without decimals.
    BigNumber balance = Formula.calcEnergyBalance(new BigNumber(80.0, BigNumber.TYPE_WEIGHT, bna),
        new BigNumber(79.0, BigNumber.TYPE_WEIGHT, bna), 7, bna);
    // 7709 / 7 = 1101.2857..., kept to seven significant digits as -1101.286, then shown rounded
    // and grouped.
    assertEquals(-1101.286, balance.toDouble(), 0);
    assertEquals("-1,101", balance.toString());
  }

  @Test
  public void fatFromBmiPerAgeTypeAndGender() {
    // Adult: 1.20 BMI + 0.23 age - 10.8 (M) - 5.4; child: 1.51 BMI - 0.70 age - 3.6 (M) + 1.4;
    // three significant digits.
    assertEquals(23.0, Formula.calcFatFromBMI("Adult", 25.0, 40, "M"), 0);
    assertEquals(33.8, Formula.calcFatFromBMI("Adult", 25.0, 40, "F"), 0);
    // Child male: 27.18 - 7 - 3.6 + 1.4 = 17.98, three significant digits give 18.0; female 21.58
    // gives 21.6.
    assertEquals(18.0, Formula.calcFatFromBMI("Child", 18.0, 10, "M"), 0);
    assertEquals(21.6, Formula.calcFatFromBMI("Child", 18.0, 10, "F"), 0);
    // An unknown gender or age type yields 0.
    assertEquals(0.0, Formula.calcFatFromBMI("Adult", 25.0, 40, "X"), 0);
    assertEquals(0.0, Formula.calcFatFromBMI("Senior", 25.0, 40, "M"), 0);
  }
}
