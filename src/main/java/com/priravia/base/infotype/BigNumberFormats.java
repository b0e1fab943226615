/*
 * Builds four lists of number formats per instance, indexed by unit type, with one entry per
 * element of FRACTION_DIGITS_EXTERNAL. Three lists use the device's default locale with the
 * fraction digits fixed by that entry. The internal list uses a Swiss German format without
 * grouping at four fraction digits. Each getter returns a clone of the stored format, so callers
 * may change it without affecting later calls.
 */
package com.priravia.base.infotype;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BigNumberFormats {
  
  // Maintain an array with the used external fraction digits
  public static final int[] FRACTION_DIGITS_EXTERNAL = {
                              1, 1, 1, 1, 0,  1,  2
                            };

  // For the internal representation use a locale-fixed number format without grouping
  public final static NumberFormat NUMBERFORMAT_INTERNAL  = setInternalNumberFormat();
 
  private ArrayList<NumberFormat>  mNuFExternals;
  private ArrayList<DecimalFormat> mDeFExternals;
  private ArrayList<NumberFormat>  mNuFExternalPcts;
  private ArrayList<NumberFormat>  mNuFInternals;
  
  public BigNumberFormats () {
    
    setNuFExternal();
    setDeFExternal();
    setNuFExternalPct();
    setNuFInternal();
  }
  
  private static NumberFormat setInternalNumberFormat() {
    
    // A fixed locale gives internal strings the same separators whatever the device locale; with
    // grouping off, 1234.5 is written without a thousands separator.
    NumberFormat nf = NumberFormat.getInstance(new Locale("de","CH"));
    if (nf instanceof DecimalFormat) {
      ((DecimalFormat)nf).setGroupingUsed(false);
    }
    return nf;
    
  }
  
  private void setNuFExternal() {
    
    mNuFExternals = new ArrayList<NumberFormat>(FRACTION_DIGITS_EXTERNAL.length);
    
    // Minimum and maximum are set equal, so an entry with one digit always prints one decimal, and
    // 72 becomes 72.0.
    for ( int i = 0; i < FRACTION_DIGITS_EXTERNAL.length; i++ ) {
      
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits( FRACTION_DIGITS_EXTERNAL[i] );
      nf.setMinimumFractionDigits( FRACTION_DIGITS_EXTERNAL[i] );
      mNuFExternals.add(nf);
    }
  }
  
  public NumberFormat getNuFExternal(int unitType) {
    // An index outside 0 to 6 throws IndexOutOfBoundsException; the clone leaves the stored format
    // unchanged.
    return (NumberFormat)mNuFExternals.get(unitType).clone();
  }
  
  private void setDeFExternal() {
    
    mDeFExternals = new ArrayList<DecimalFormat>(FRACTION_DIGITS_EXTERNAL.length);
    
    for ( int i = 0; i < FRACTION_DIGITS_EXTERNAL.length; i++ ) {
      
      DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
      df.setMaximumFractionDigits( FRACTION_DIGITS_EXTERNAL[i] );
      df.setMinimumFractionDigits( FRACTION_DIGITS_EXTERNAL[i] );
      mDeFExternals.add(df);
    }
  }
  
  public DecimalFormat getDeFExternal(int unitType) {
    return (DecimalFormat)mDeFExternals.get(unitType).clone();
  }
  
  private void setNuFExternalPct() {
    
    mNuFExternalPcts = new ArrayList<NumberFormat>(FRACTION_DIGITS_EXTERNAL.length);
    
    for ( int i = 0; i < FRACTION_DIGITS_EXTERNAL.length; i++ ) {
      
      // The percent instance multiplies by 100, so with the last entry's two digits, 0.1234 is
      // shown as 12.34 percent.
      NumberFormat nfpct = NumberFormat.getPercentInstance();
      nfpct.setMaximumFractionDigits( FRACTION_DIGITS_EXTERNAL[i] );
      nfpct.setMinimumFractionDigits( FRACTION_DIGITS_EXTERNAL[i] );
      mNuFExternalPcts.add(nfpct);
    }
  }
  
  public NumberFormat getNuFExternalPct(int unitType) {
    return (NumberFormat)mNuFExternalPcts.get(unitType).clone();
  }
  
  private void setNuFInternal() {
    
    mNuFInternals = new ArrayList<NumberFormat>(FRACTION_DIGITS_EXTERNAL.length);
    
    for ( int i = 0; i < FRACTION_DIGITS_EXTERNAL.length; i++ ) {
      
      // Every entry is the same static instance set to exactly four fraction digits, so all unit
      // types share identical internal formatting.
      NumberFormat nf = NUMBERFORMAT_INTERNAL;
      nf.setMaximumFractionDigits( 4 );
      nf.setMinimumFractionDigits( 4 );
      mNuFInternals.add(nf);
    }
  }
  
  public NumberFormat getNuFInternal(int unitType) {
    return (NumberFormat)mNuFInternals.get(unitType).clone();
  }
}
