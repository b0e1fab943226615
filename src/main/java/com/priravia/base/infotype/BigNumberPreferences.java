/*
 * Holds unit strings for height, waist, energy and weight, plus a fixed-size list of short unit
 * descriptions addressed by the index constants. All values start as empty strings.
 * BigNumberAdapter fills them from preferences and resources, and readers get them back through
 * plain getters.
 */
package com.priravia.base.infotype;

import java.util.ArrayList;

public class BigNumberPreferences {
  
  // Maintain an array with all used descriptions
  public static final int KG_IDX    = 0;
  public static final int LB_IDX    = 1;
  public static final int CM_IDX    = 2;
  public static final int FT_IDX    = 3;
  public static final int IN_IDX    = 4;
  public static final int KCAL_IDX  = 5;
  public static final int KJ_IDX    = 6;  
  /**
   * Sizes the description list; it matches the seven index constants above, KG_IDX 0 through
   * KJ_IDX 6.
   */
  public static final int NOF_DESCRIPTIONS = 7;

  // The units for height, waist, energy and weight start empty and are set from the preferences
  private String  mUnitForHeight;
  private String  mUnitForWaist;
  private String  mUnitForEnergy;
  private String  mUnitForWeight;
  
  // mShortDescriptions is initialized with empty values, one per description index
  private ArrayList<String> mShortDescriptions;
  
  public BigNumberPreferences() {
    
    mUnitForHeight     = "";
    mUnitForWaist      = "";
    mUnitForEnergy     = "";
    mUnitForWeight     = "";
    mShortDescriptions = new ArrayList<String>(NOF_DESCRIPTIONS);
    // Pre-filling is required because setShortDescription uses ArrayList.set, which throws for an
    // index not yet present.
    for (int i=0 ; i<NOF_DESCRIPTIONS; i++) {
      mShortDescriptions.add("");
    }
    
  }

  public String getUnitForHeight() {
    return mUnitForHeight;
  }

  public void setUnitForHeight(String mUnitForHeight) {
    this.mUnitForHeight = mUnitForHeight;
  }

  public String getUnitForWaist() {
    return mUnitForWaist;
  }

  public void setUnitForWaist(String mUnitForWaist) {
    this.mUnitForWaist = mUnitForWaist;
  }

  public String getUnitForEnergy() {
    return mUnitForEnergy;
  }

  public void setUnitForEnergy(String mUnitForEnergy) {
    this.mUnitForEnergy = mUnitForEnergy;
  }

  public String getUnitForWeight() {
    return mUnitForWeight;
  }

  public void setUnitForWeight(String mUnitForWeight) {
    this.mUnitForWeight = mUnitForWeight;
  }

  /**
   * Returns the live list, so changes made through it show up in getShortDescription.
   */
  public ArrayList<String> getShortDescriptions() {
    return mShortDescriptions;
  }

  /**
   * Replaces the list wholesale; a list shorter than NOF_DESCRIPTIONS makes later index lookups
   * throw.
   */
  public void setShortDescriptions(ArrayList<String> mShortDescriptions) {
    this.mShortDescriptions = mShortDescriptions;
  }
  
  public void setShortDescription(int index, String shortDescription) {
    mShortDescriptions.set(index, shortDescription);
  }
  
  public String getShortDescription(int index) {
    return mShortDescriptions.get(index);
  }
  
}
