/*
 * Collects unit settings and number formats behind BigNumberInterface. The constructor reads the
 * default shared preferences once, copies the weight, length and energy unit strings into a
 * BigNumberPreferences object, and fills its short-description slots from string resources, while
 * a BigNumberFormats instance supplies the formatters. The unit getters return that
 * construction-time snapshot. getPreferenceUnitDescription instead re-reads the preferences on
 * each call, so after a settings change the two can disagree until a new adapter is built.
 */
package com.priravia.base.infotype;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priravia.weighttrackerfree.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BigNumberAdapter implements BigNumberInterface {
  
  /**
   * Kept after construction because getPreferenceUnitDescription resolves string resources and
   * preferences through it.
   */
  Context mContext;
  BigNumberPreferences mBNP;
  BigNumberFormats mBNF;
  
  public BigNumberAdapter (Context context) {
    
    mContext = context;
    
    // Read the preference settings
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(
                mContext);
    
    // Set the required units for external representation
    
    mBNP = new BigNumberPreferences();
    // Height and waist both come from the single length preference with the same default, so they
    // start out holding the same unit; when the key is absent, the cm resource value is used.
    mBNP.setUnitForHeight(prefs.getString("preference_unit_length",
                              mContext.getString(R.string.cm_value)));
    mBNP.setUnitForWaist(prefs.getString("preference_unit_length",
                              mContext.getString(R.string.cm_value)));
    mBNP.setUnitForEnergy(prefs.getString("preference_unit_energy",
                              mContext.getString(R.string.kcal_value)));
    mBNP.setUnitForWeight(prefs.getString("preference_unit_weight",
                              mContext.getString(R.string.kg_value)));
    
    // Set the default short descriptions
    mBNP.setShortDescription(BigNumberPreferences.KG_IDX, 
        mContext.getString(R.string.kg_description_short));
    // Together with the KG entry above, these calls fill every slot from KG_IDX to KJ_IDX. A slot
    // left unset would read back as the empty string placed by the BigNumberPreferences
    // constructor.
    mBNP.setShortDescription(BigNumberPreferences.LB_IDX,
        mContext.getString(R.string.lb_description_short));
    mBNP.setShortDescription(BigNumberPreferences.CM_IDX, 
        mContext.getString(R.string.cm_description_short));
    mBNP.setShortDescription(BigNumberPreferences.FT_IDX, 
        mContext.getString(R.string.ft_description_short));
    mBNP.setShortDescription(BigNumberPreferences.IN_IDX, 
        mContext.getString(R.string.in_description_short));
    mBNP.setShortDescription(BigNumberPreferences.KCAL_IDX,
        mContext.getString(R.string.kcal_description_short));
    mBNP.setShortDescription(BigNumberPreferences.KJ_IDX,
        mContext.getString(R.string.kj_description_short));
    
    // Built once per adapter; each format getter below delegates to it and receives a clone.
    mBNF = new BigNumberFormats();
    
  }
  
  @Override
  public BigNumberPreferences getPreferenceUnits() {
    // Returns the held object itself, so setter calls made on it change what the adapter's unit
    // getters report.
    return mBNP;
  }
  @Override
  public String getUnitForWeight() {
    return mBNP.getUnitForWeight();
  }
  @Override
  public String getUnitForHeight() {
    return mBNP.getUnitForHeight();
  }
  @Override
  public String getUnitForWaist() {
    return mBNP.getUnitForWaist();
  }
  @Override
  public String getUnitForEnergy() {
    return mBNP.getUnitForEnergy();
  }
  @Override
  public String getShortDescription(int index) {
    return mBNP.getShortDescription(index);
  }
  @Override
  public String getPreferenceUnitDescription(int intUnitType) {
    
    // Starts empty, so an undefined type, an unknown type, or a stored value matching none of the
    // resource values all yield an empty description.
    String strFoundDescription = "";

    // Read afresh here rather than taken from mBNP, so the result follows the current setting.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    
    String strFoundValue;
    switch (intUnitType) {
      case BigNumber.TYPE_UNDEFINED:
        strFoundDescription = "";
        break;
      case BigNumber.TYPE_WEIGHT:
        strFoundValue = prefs.getString("preference_unit_weight",
                                        mContext.getString(R.string.kg_value));
        if (strFoundValue.equals(mContext.getString(R.string.kg_value))) {
          strFoundDescription = mContext.getString(R.string.kg_description_short);
        }
        if (strFoundValue.equals(mContext.getString(R.string.lb_value))) {
          strFoundDescription = mContext.getString(R.string.lb_description_short);
        }
        break;
      case BigNumber.TYPE_HEIGHT:
        strFoundValue = prefs.getString("preference_unit_length",
                                        mContext.getString(R.string.cm_value));
        if (strFoundValue.equals(mContext.getString(R.string.cm_value))) {
          strFoundDescription = mContext.getString(R.string.cm_description_short);
        }
        // The ftin length setting maps to the feet description for height but to the inches
        // description for body measures below. For example, a height query returns the ft short
        // description.
        if (strFoundValue.equals(mContext.getString(R.string.ftin_value))) {
          strFoundDescription = mContext.getString(R.string.ft_description_short);
        }
        break;
      case BigNumber.TYPE_BODYMEASURE:
        strFoundValue = prefs.getString("preference_unit_length",
                                        mContext.getString(R.string.cm_value));
        if (strFoundValue.equals(mContext.getString(R.string.cm_value))) {
          strFoundDescription = mContext.getString(R.string.cm_description_short);
        }
        if (strFoundValue.equals(mContext.getString(R.string.ftin_value))) {
          strFoundDescription = mContext.getString(R.string.in_description_short);
        }
        break;
      case BigNumber.TYPE_ENERGY:
        strFoundValue = prefs.getString("preference_unit_energy",
                                        mContext.getString(R.string.kcal_value));
        if (strFoundValue.equals(mContext.getString(R.string.kcal_value))) {
          strFoundDescription = mContext.getString(R.string.kcal_description_short);
        }
        if (strFoundValue.equals(mContext.getString(R.string.kj_value))) {
          strFoundDescription = mContext.getString(R.string.kj_description_short);
        }
        break;
      default:
    }

    return strFoundDescription;   
  }
  
  /**
   * The four format getters pass unitType straight through as a list index, so it must lie from 0
   * to 6.
   */
  @Override
  public NumberFormat getNuFExternal(int unitType)  { return mBNF.getNuFExternal(unitType); }
  
  @Override
  public DecimalFormat getDeFExternal(int unitType) { return mBNF.getDeFExternal(unitType); }
  
  @Override
  public NumberFormat getNuFExternalPct(int unitType) { return mBNF.getNuFExternalPct(unitType); }
  
  @Override
  public NumberFormat getNuFInternal(int unitType) { return mBNF.getNuFInternal(unitType); }
  
}
