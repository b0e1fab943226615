/*
 * Declares the unit-settings and formatter lookups that BigNumberAdapter implements: unit strings,
 * short descriptions, and four formatter getters keyed by an int unit type.
 */
package com.priravia.base.infotype;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public interface BigNumberInterface {
  
  public BigNumberPreferences getPreferenceUnits();
  public String getUnitForWeight();
  public String getUnitForHeight();
  public String getUnitForWaist();
  public String getUnitForEnergy();
  public String getShortDescription(int index);
  public String getPreferenceUnitDescription(int intUnitType); 
  public NumberFormat getNuFExternal(int unitType);
  public DecimalFormat getDeFExternal(int unitType);
  public NumberFormat getNuFExternalPct(int unitType);
  public NumberFormat getNuFInternal(int unitType);
  
}
