/*
 * Recomputes the derived columns of stored weight entries in a background task, either for all
 * entries or for those from a given timestamp on. doInBackground walks the selected entries in
 * ascending time order inside one database transaction, reads raw weight, fat and waist, derives
 * BMI from the user's height, fat and non-fat weight, the smoothed ExS series and an energy
 * balance, and writes each row back through updateWeightEntry. Each row's smoothed values seed the
 * next row, so the ascending order matters. The energy balance instead reads the smoothed weight
 * stored for an earlier date through a second query on the same adapter.
 */
package com.priravia.weighttrackerfree.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priravia.base.BaseAsyncTask;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Formula;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalculateDerivedValuesTask extends BaseAsyncTask {
	public  final static String LOG_TAG="CalculateDerivedValuesTask";
	/**
	 * Sentinel for params[1] meaning recompute from the oldest entry; any other value is a
	 * timestamp lower bound for the selection.
	 */
	public final static long ENTRIES_ALL = -1L;
	
	public CalculateDerivedValuesTask(Context context,  int resIdPreExecuteMessage,	int resIdTaskSucceeded,
			                          int resIdTaskFailed, int progressType, boolean showDialog) {
		super(context, resIdPreExecuteMessage, resIdTaskSucceeded, resIdTaskFailed, progressType, showDialog);
	}

	/**
	 * Expects params[0] to be an open DBAdapter and params[1] a Long; returns -1 without writing
	 * when nothing is selected, and 0 after every selected row has been updated.
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		// Parameters
		DBAdapter mDbHelper = (DBAdapter) params[0];
		Long      mLngFromDate = (Long) params[1];
		
		// All row updates run in one transaction; the early return below ends it without marking
		// it successful.
		mDbHelper.beginTransaction();
		
		Cursor mEntriesCursor;		
		// Get Big Number Adapter for I/O operations
		BigNumberAdapter bna = new BigNumberAdapter(mContext);
		//get User Data
		User mUser = new User(mContext, mDbHelper);
		// since height is in cm and not m in db, we have to convert it
		BigNumber bnHeight = new BigNumber((mUser.getHeight()).toDouble()/100, BigNumber.TYPE_HEIGHT, bna);
		
		// A full run starts at the oldest entry, a partial one at the first entry whose timestamp
		// is at or after mLngFromDate; both are ascending so each row follows its predecessor.
		if (mLngFromDate == ENTRIES_ALL) {
			mEntriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		}
		else {
			mEntriesCursor = mDbHelper.fetchAllWeightEntriesGETimeStamp(DBAdapter.SORT_ORDER_ASCENDING, mLngFromDate);							
		}
		// The cursor is placed on the first row before the loop, which reads columns at the
		// current position and advances at the end of each pass.
		mEntriesCursor.moveToFirst();

		//Preconditions: now check if there are entries at all
		if (mEntriesCursor.getCount() == 0) {
			//return error if Cursor has no entries
			mEntriesCursor.close();
			mDbHelper.endTransaction();
			return -1;
		
		}
			
		// Column indexes are looked up once by name, so both fetch methods must return these
		// columns.
		int fld_UserId     =  mEntriesCursor.getColumnIndex("userid");
		int fld_Datetime   =  mEntriesCursor.getColumnIndex("datetime");	
		int fld_Weight     =  mEntriesCursor.getColumnIndex("weight");
		int fld_WeightExS  =  mEntriesCursor.getColumnIndex("weightexs");
		int fld_BMIExS     =  mEntriesCursor.getColumnIndex("bmiexs");		
		int fld_EnergyBal  =  mEntriesCursor.getColumnIndex("energybalance");		
		int fld_Fat        =  mEntriesCursor.getColumnIndex("fat");
		int fld_FatExS     =  mEntriesCursor.getColumnIndex("fatexs");
		int fld_Waist      =  mEntriesCursor.getColumnIndex("waist");	
		int fld_WaistExS   =  mEntriesCursor.getColumnIndex("waistexs");	
		
		//initialize values
		BigNumber bnWeight =         new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);
		// These zero starting values are replaced in every iteration before they are read.
		BigNumber bnWeightExS =      new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);
		BigNumber bnBMI =            new BigNumber(0.0, BigNumber.TYPE_BMI, bna);	
		BigNumber bnBMIExS=          new BigNumber(0.0, BigNumber.TYPE_BMI, bna);
		BigNumber bnEnergyBalance =  new BigNumber(0.0, BigNumber.TYPE_ENERGY, bna);
		BigNumber bnFat =            new BigNumber(0.0, BigNumber.TYPE_FAT, bna);
		BigNumber bnFatExS =         new BigNumber(0.0, BigNumber.TYPE_FAT, bna);
		BigNumber bnWeightFat =      new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);
		BigNumber bnWeightNonFat =   new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);
		BigNumber bnWaist =          new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, bna);
		BigNumber bnWaistExS =       new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, bna);
		
				
		int nOfProcessedEntries = 0;		
		// The Previous values carry one row's results into the next; they start at zero, and
		// smoothing is only attempted once nOfProcessedEntries is above zero.
		BigNumber bnPreviousWeight        = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);
		BigNumber bnPreviousWeightExS     = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);
		BigNumber bnPreviousBMIExS        = new BigNumber(0.0, BigNumber.TYPE_BMI, bna);
		BigNumber bnPreviousFat           = new BigNumber(0.0, BigNumber.TYPE_FAT, bna);
		BigNumber bnPreviousFatExS        = new BigNumber(0.0, BigNumber.TYPE_FAT, bna);
		BigNumber bnPreviousWaist         = new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, bna);
		BigNumber bnPreviousWaistExS      = new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, bna);
		
		// The maximum equals the row count, matching the 1-based row numbers published once per
		// row.
		mDialProgress.setMax(mEntriesCursor.getCount());
		// now fetch each row, updating the SmoothedValues and the BMI
		while (nOfProcessedEntries  < mEntriesCursor.getCount()){	

			int nCurrentRowNumber = nOfProcessedEntries + 1; // +1 because Cursor counts starts at 0 and row numbers start with 1
			
			Integer intUserId      = mEntriesCursor.getInt(fld_UserId);
			Long    lngDateTime    = mEntriesCursor.getLong(fld_Datetime);
			
			bnWeight        =     new BigNumber(mEntriesCursor.getDouble(fld_Weight),    BigNumber.TYPE_WEIGHT, bna);
			bnWeightExS     =     new BigNumber(mEntriesCursor.getDouble(fld_WeightExS), BigNumber.TYPE_WEIGHT, bna);
			// BMI is recomputed from the raw weight and the height in metres rather than read from
			// the row.
			bnBMI           =     Formula.calcBMIasBN(bnWeight, bnHeight, bna);
			// Stored smoothed values are read as well; in a partial run the first row keeps them,
			// since the reset to raw values applies only to a full run.
			bnBMIExS        =     new BigNumber(mEntriesCursor.getDouble(fld_BMIExS),    BigNumber.TYPE_BMI, bna);	
			bnEnergyBalance =     new BigNumber(mEntriesCursor.getDouble(fld_EnergyBal), BigNumber.TYPE_ENERGY, bna);
            bnFat           =     new BigNumber(mEntriesCursor.getDouble(fld_Fat),       BigNumber.TYPE_FAT, bna);
            bnFatExS        =     new BigNumber(mEntriesCursor.getDouble(fld_FatExS),    BigNumber.TYPE_FAT, bna);
            // Fat weight is weight times the stored fat value and non-fat weight the remainder,
            // e.g. weight 80.0 and fat 0.25 give 20.0 and 60.0; with fat 0 the whole weight counts
            // as non-fat.
            bnWeightFat     =     new BigNumber(bnWeight.toDouble() * bnFat.toDouble(),  BigNumber.TYPE_WEIGHT, bna);           
            bnWeightNonFat  =     new BigNumber(bnWeight.toDouble() - bnWeightFat.toDouble(), BigNumber.TYPE_WEIGHT, bna);
            bnWaist         =     new BigNumber(mEntriesCursor.getDouble(fld_Waist),     BigNumber.TYPE_BODYMEASURE, bna);
			bnWaistExS      =     new BigNumber(mEntriesCursor.getDouble(fld_WaistExS),  BigNumber.TYPE_BODYMEASURE, bna);
            
			// BMI Exp Sm
            if (nOfProcessedEntries == 0 && mLngFromDate == ENTRIES_ALL){
            	// smoothed values of first value are equal to the value
            	bnWeightExS = bnWeight;
            	bnBMIExS = bnBMI;
            	bnFatExS = bnFat;
            	bnWaistExS = bnWaist;
            }
            // From the second row on, a series restarts at the raw value when its previous value
            // is not above zero, repeats the previous smoothed value when the raw value is zero,
            // and otherwise is smoothed against the previous smoothed value.
            if (nOfProcessedEntries > 0){
            	if (bnPreviousWeight.greater(0)){
            		if   (bnWeight.sameAmount(0.0)){ // don't calculate smoothed value if weight is missing
            			// Smoothed BMI follows the weight decision, so a missing weight also
            			// freezes the smoothed BMI.
            			bnWeightExS = bnPreviousWeightExS;
            			bnBMIExS    = bnPreviousBMIExS;
            		}
            		else{
            			bnWeightExS = Formula.calcSmoothedValue(Tools.SMOOTHING_PERIOD, Tools.SMOOTHING_INTERVALL, bnWeight, bnPreviousWeightExS, bna);
            		    bnBMIExS    = Formula.calcSmoothedValue(Tools.SMOOTHING_PERIOD, Tools.SMOOTHING_INTERVALL, bnBMI,    bnPreviousBMIExS, bna);
            		}
            	}        
            	else{
            		bnWeightExS = bnWeight;
            		bnBMIExS    = bnBMI;		
            	}
            	// Fat and waist are decided independently of weight, so one missing measurement
            	// does not stop the others being smoothed.
            	if (bnPreviousFat.greater(0)){
            		if   (bnFat.sameAmount(0.0)){ // don't calculate smoothed value if Fat is missing
            			bnFatExS    = bnPreviousFatExS;
            		}
            		else { 
            			bnFatExS = Formula.calcSmoothedValue(Tools.SMOOTHING_PERIOD, Tools.SMOOTHING_INTERVALL, bnFat, bnPreviousFatExS, bna);
            		}
            	}
            	else {
            		bnFatExS = bnFat;
            	}            	
            	if (bnPreviousWaist.greater(0)){
            		if   (bnWaist.sameAmount(0.0)){ // don't calculate smoothed value if Waist is missing
            			bnWaistExS    = bnPreviousWaistExS;
            		}
            		else { 
            			bnWaistExS = Formula.calcSmoothedValue(Tools.SMOOTHING_PERIOD, Tools.SMOOTHING_INTERVALL, bnWaist, bnPreviousWaistExS, bna);
            		}
            	}
            	else {
            		bnWaistExS = bnWaist;
            	}
            }
            //Set Date for Energy Balance Calculation
        	Date datDateTime= new Date(lngDateTime);
			GregorianCalendar gCal = new GregorianCalendar();
			gCal.setTime(datDateTime);
			//setup Gregorian Calendar Date with the entry's date (hour is 0:00)
			gCal = new GregorianCalendar(gCal.get( Calendar.YEAR), gCal.get(Calendar.MONTH), gCal.get(Calendar.DAY_OF_MONTH));
			
			//take time that many days ago
			gCal.add(Calendar.DAY_OF_MONTH, (int) Tools.SMOOTHING_PERIOD * -1);
			// The lookup date is 0:00 on the entry's day minus SMOOTHING_PERIOD days, e.g. an
			// entry at 14:30 on the 20th with a period of 10 days gives 0:00 on the 10th.
			long lngPreviousDate = gCal.getTimeInMillis();						
			//Fetch Weight values up to that date
			Cursor curPrevValue = mDbHelper.fetchAllWeightEntriesLETimeStamp(DBAdapter.SORT_ORDER_DESCENDING, lngPreviousDate);
			BigNumber bnOldWeight;
			// Sorted descending with an upper bound, the first row is the latest entry at or
			// before the lookup date; within the open transaction its weightexs already includes
			// any update made earlier in this pass.
			if (curPrevValue.getCount() == 0) {
				//no previous value: use zero
				bnOldWeight = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, bna);							
			}						
			else{
				curPrevValue.moveToFirst();			
				//get smoothed Weight value from nearest 
				int nExSWeightColL = curPrevValue.getColumnIndex("weightexs");
				bnOldWeight = new BigNumber(curPrevValue.getDouble(nExSWeightColL), BigNumber.TYPE_WEIGHT, bna);
			}
			curPrevValue.close();
            
			//Now calculate Energy Balance
			if (bnOldWeight.greater(0.0)){
				// The balance compares that older smoothed weight with this row's smoothed weight
				// over the smoothing period.
				bnEnergyBalance = Formula.calcEnergyBalance(bnOldWeight, bnWeightExS, Tools.SMOOTHING_PERIOD, bna);
			}
			else {
				// Without an earlier positive smoothed weight the balance is stored as zero.
				bnEnergyBalance = new BigNumber(0.0, BigNumber.TYPE_ENERGY, bna);
			}
			// Every derived column is written as the text from toStringForDB, with userid and
			// datetime also passed to updateWeightEntry to pick the row.
			ContentValues mDbContentValues = new ContentValues();

			mDbContentValues.put("userid", intUserId);
			mDbContentValues.put("datetime", lngDateTime);

			mDbContentValues.put("weight", bnWeight.toStringForDB());
			mDbContentValues.put("weightexs", bnWeightExS.toStringForDB());

			mDbContentValues.put("bmi", bnBMI.toStringForDB());
			mDbContentValues.put("bmiexs", bnBMIExS.toStringForDB());
			mDbContentValues.put("energybalance", bnEnergyBalance.toStringForDB());

			mDbContentValues.put("fat", bnFat.toStringForDB());
			mDbContentValues.put("fatexs", bnFatExS.toStringForDB());
			mDbContentValues.put("weightfat", bnWeightFat.toStringForDB());
			mDbContentValues.put("weightnonfat", bnWeightNonFat.toStringForDB());
			
			mDbContentValues.put("waist", bnWaist.toStringForDB());
			mDbContentValues.put("waistexs", bnWaistExS.toStringForDB());
						
			mDbHelper.updateWeightEntry(mDbContentValues, intUserId, lngDateTime);
						
			// The raw-value Previous slots also take this row's smoothed values, so their
			// greater(0) tests in the next row ask whether a smoothed series already exists.
			bnPreviousWeight        =  bnWeightExS;
			bnPreviousWeightExS     =  bnWeightExS;
			bnPreviousBMIExS        =  bnBMIExS;
			bnPreviousFat           =  bnFatExS;
			bnPreviousFatExS        =  bnFatExS;
			bnPreviousWaist         =  bnWaistExS;
			bnPreviousWaistExS      =  bnWaistExS;
			
			// Progress is reported once per row after its update.
			publishProgress(nCurrentRowNumber);	
			
			nOfProcessedEntries = nOfProcessedEntries + 1;
			mEntriesCursor.moveToNext();
			
		} //End While
		mEntriesCursor.close();
		// Only this path marks the transaction successful before ending it.
		mDbHelper.setTransactionSuccessful();
		mDbHelper.endTransaction();	
		
		return 0;
	}
}
