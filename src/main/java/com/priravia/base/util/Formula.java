package com.priravia.base.util;

import android.content.res.Resources;
import android.util.TypedValue;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;

import java.math.BigDecimal;
import java.math.MathContext;

public abstract class Formula {

   public static BigNumber calcBMIasBN(BigNumber bnWeight, BigNumber bnHeight, BigNumberAdapter bna) {

    double dblBMI = 0.0;
    BigNumber bnBMI = null;
    // Weight over height squared: for example, 70 and 1.75 give 70 / 3.0625 = 22.86. A zero height
    // yields an infinite or NaN double rather than an exception.
    dblBMI = bnWeight.toDouble() / (bnHeight.toDouble() * bnHeight.toDouble());
    bnBMI = new BigNumber(dblBMI, BigNumber.TYPE_BMI, bna);

    return bnBMI;
  }
   
   public static BigNumber calcWeightFromBMI(BigNumber bnBMI, BigNumber bnHeight, BigNumberAdapter bna) {

    double dblWeight = 0.0;
    BigNumber bnWeight = null;
    // Inverse of the BMI step: 22.86 times 1.75 squared gives back about 70.
    dblWeight = bnBMI.toDouble() * bnHeight.toDouble() * bnHeight.toDouble();
    bnWeight = new BigNumber(dblWeight, BigNumber.TYPE_WEIGHT, bna);

    return bnWeight;
    
  }
  
  public static  BigNumber calcWeightFromFat(BigNumber bnFat, BigNumber bnWeight, BigNumberAdapter bna) {

    double dblWeightFat = 0.0;
    BigNumber bnWeightFat = null;
    // A fat value of 0.2 with a weight of 80 gives 16, typed as weight.
    dblWeightFat = bnFat.toDouble() * bnWeight.toDouble();
    bnWeightFat = new BigNumber(dblWeightFat, BigNumber.TYPE_WEIGHT, bna);

    return bnWeightFat;
  }
  
  public static Double calcFatFromBMI(String strAgeType, Double dblBMI, Integer intAge,
      String strGender) {

    double dblFat = 0.0;
    int intGender = -1;
    BigDecimal bdFat;
    
    if (strGender.equals("F")) {
      intGender = 0;
    }
    else if (strGender.equals("M")) {
      intGender = 1;
    }
    else {
      // Any gender other than exactly F or M returns 0.0 before the age formulas run; a null
      // gender throws NullPointerException at the equals call above.
      bdFat = new BigDecimal("0.0", new MathContext(3));
      return bdFat.doubleValue();      
    }

    // An age type other than Child or Adult leaves dblFat at 0.0. Adult example: BMI 22.86, age
    // 30, male gives 27.432 + 6.9 - 10.8 - 5.4 = 18.132.
    if (strAgeType.equals("Child")) {
      dblFat = 1.51 * dblBMI - 0.70 * intAge - 3.6 * intGender + 1.4;
    }
    else if (strAgeType.equals("Adult")) {
      dblFat = 1.20 * dblBMI + 0.23 * intAge - 10.8 * intGender - 5.4;
    }

    // Rounds to three significant digits, so 18.132 becomes 18.1.
    bdFat = new BigDecimal(dblFat, new MathContext(3));

    return bdFat.doubleValue();
  }
  
  public static BigNumber calcEnergyBalance(BigNumber bnOldWeight, BigNumber bnNewWeight,
      double dblPeriod, BigNumberAdapter bna) {

    // Weight change times 7709 kcal per kg, spread over the period
    double dblBalance = 0.0;
    BigNumber bnBalance = null;
    
    // A gain gives a positive balance and a loss a negative one; a dblPeriod of zero yields an
    // infinite or NaN result.
    dblBalance = (bnNewWeight.toDouble() - bnOldWeight.toDouble()) * BigNumber.KCAL_PER_KG / dblPeriod;
    bnBalance = new BigNumber(dblBalance, BigNumber.TYPE_ENERGY, bna);
    
    return bnBalance;
  }  

  public static int calcDPValue(int intValue, Resources res) {
    
    // Scales by the display density, then the cast truncates: 10 dp at density 1.5 gives 15, and 3
    // dp at 1.5 gives 4.5, truncated to 4.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        intValue, res.getDisplayMetrics());
    
  }
  
  public static float calcDPValue(float fltValue, Resources res) {
    
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        fltValue, res.getDisplayMetrics());

  }
  
  /**
   * Return the smoothed value through an exponential moving average.
   * 
   *  The calculation is:
   *  Value = Value(Current) * alpha + Value(Previous) * (1-alpha)
   *  using the formula: alpha = 1 - e ^ (-smoothingIntervall / smoothingPeriod).
   */
  public static BigNumber calcSmoothedValue(double smoothingPeriod, double smoothingIntervall, 
      BigNumber bnCurrentValue, BigNumber bnPreviousValue, BigNumberAdapter bna) {
    
    // With the interval equal to the period, alpha is about 0.632, so a current value of 70 and a
    // previous value of 72 give about 70.74.
    double dblAlpha = 1 - Math.exp( -smoothingIntervall / smoothingPeriod);
    double dblNewWeight = bnCurrentValue.toDouble() * dblAlpha 
                           + (1 - dblAlpha) * bnPreviousValue.toDouble(); 

    // The result keeps the current value's type.
    return new BigNumber(dblNewWeight, bnCurrentValue.getType(), bna);
    
  }

}
