/*
 * Background task that copies the remote measurements of the DB's active user into the weight
 * table and records the time span it covered. doInBackground reads the active user row, selects
 * that user on the API given as param 0, fetches values from mLngFromDate onward and upserts each
 * one through the DBAdapter given as param 1, publishing progress as it goes. Dates arrive in
 * seconds and are stored in milliseconds; the oldest and newest dates are saved through Utils. It
 * returns 0, or -1 when any step throws.
 */
package com.priravia.access.withings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.priravia.base.BaseAsyncTask;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.util.Iterator;
import java.util.Vector;

public class SyncUserTask extends BaseAsyncTask {
	public static final String LOG_TAG = "SyncUserTask";
	
	/**
	 * Start of the requested range, in seconds, as passed to API.getValues; SetupActivity passes
	 * -1.
	 */
	public long mLngFromDate;
	/**
	 * Both are in milliseconds and are -1 until a value is found.
	 */
	public long mLngOldestFoundDate;
	public long mLngNewestFoundDate;

	public SyncUserTask(Context aContext, int aResIdPreExecuteMessage, int aResIdTaskSucceeded, int aResIdTaskFailed, int aProgressType, boolean aShowDialog, long aFromDate) {
		super(aContext, aResIdPreExecuteMessage, aResIdTaskSucceeded, aResIdTaskFailed, aProgressType, aShowDialog);		
		mLngFromDate = aFromDate;
	}
	
	@Override
	protected Integer doInBackground(Object... aParams) {
		API mAPI = (API)aParams[0];
		DBAdapter mDbHelper = (DBAdapter)aParams[1];
		Integer intReturnCode = 0;	
		
		try {
			BigNumberAdapter bna = new BigNumberAdapter(mContext);
			
			// An empty cursor makes the column reads below throw, and the catch turns that into
			// -1.
			Cursor curWithingsUser = mDbHelper.fetchActiveWithingsUser();			
	    	curWithingsUser.moveToFirst();
	    	int idxUserId = curWithingsUser.getColumnIndex("withings_userid");
	    	int idxUserName = curWithingsUser.getColumnIndex("withings_username");
	    	int idxIsPublic = curWithingsUser.getColumnIndex("withings_ispublic");
	    	int idxPublicKey = curWithingsUser.getColumnIndex("withings_publickey");
	    	
	    	Long lngUserId = curWithingsUser.getLong(idxUserId);
	    	String strUserName = curWithingsUser.getString(idxUserName);
	    	Integer intIsPublic = curWithingsUser.getInt(idxIsPublic);
	    	String strPublicKey = curWithingsUser.getString(idxPublicKey);
	    	curWithingsUser.close();
	    	
	    	User withingsUser = new User(lngUserId, strUserName, strPublicKey, intIsPublic);
	
			mAPI.selectUser(withingsUser);
	  
			Vector<WeightValue> mResultMeasures = mAPI.getValues(mLngFromDate);
			mLngOldestFoundDate = -1;
			mLngNewestFoundDate = -1;
			
			// A null result saves no timestamps and still returns 0.
			if (mResultMeasures != null) {
				// Example: a from date of -1 with no values stores (-1 - 1) * 1000 = -2000 ms as
				// both ends, which Utils saves as -2.
				if (mResultMeasures.size() == 0) {
					// No values found: store the second before the requested start date
					//
					mLngOldestFoundDate = (mLngFromDate -1) * 1000;
					mLngNewestFoundDate = (mLngFromDate -1) * 1000;
					
					// Save timestamp
					//
					Utils.setLastSyncTimeStampFrom(mContext, mLngOldestFoundDate);
					Utils.setLastSyncTimeStampTo(mContext, mLngNewestFoundDate);	
				}
				if (mResultMeasures.size() > 0) {
	        		mDialProgress.setMax(mResultMeasures.size());
	        		int intCount = 0;
	        		
		        	// Insert data in database
		        	//
		        	Iterator<WeightValue> iteRes = mResultMeasures.iterator();
		    		while (iteRes.hasNext()) {
		    			WeightValue weightValue = iteRes.next();        			
		    			// -1 can safely mean "unset" because a real lngDate is a multiple of 1000.
		    			// Example: dates of 10, 30 and 20 seconds give an oldest of 10000 ms and a
		    			// newest of 30000 ms.
		    			Long lngDate = weightValue.date * 1000;
		    			
		    			// Withings stores date as seconds -> dB stores date as miliseconds
		    			//
		    			if (mLngOldestFoundDate == -1) {
		    				mLngOldestFoundDate = lngDate;
		    			}
		    			else {
		    				if (lngDate < mLngOldestFoundDate) {
		    					mLngOldestFoundDate = lngDate;
		    				}
		    			}
		    			
		    			if (mLngNewestFoundDate == -1) {
		    				mLngNewestFoundDate = lngDate;
		    			}
		    			else {
		    				if (lngDate > mLngNewestFoundDate) {
		    					mLngNewestFoundDate = lngDate;
		    				}
		    			}
		    			

		    			        			
		    			Double dblWeight = (double) weightValue.weight;
		    			BigNumber bnWeight = new BigNumber(dblWeight, BigNumber.TYPE_WEIGHT, bna); 
		    			// The fat value is divided by 100 before it is wrapped, so 2150 becomes
		    			// 21.5.
		    			Double dblFat = (double) weightValue.fat / 100;
		    			BigNumber bnFat = new BigNumber(dblFat, BigNumber.TYPE_FAT, bna);
		    			
		    			ContentValues contentValues = new ContentValues();
		    			// Every row is written with userid 1, whichever remote user was synced.
		    			contentValues.put("userid", new Integer(1));   		        			
		    			contentValues.put("datetime", lngDate);   		        			
		    			contentValues.put("weight", bnWeight.toStringForDB());   		        			
		    			contentValues.put("fat", bnFat.toStringForDB()); 
		    			
		    			mDbHelper.insertOrupdateWeightEntry(contentValues);
		    			
		    			intCount++;
		    			publishProgress(intCount);
		    		}
		    		// Save timestamp
					//
		    		Utils.setLastSyncTimeStampFrom(mContext, mLngOldestFoundDate);
					Utils.setLastSyncTimeStampTo(mContext, mLngNewestFoundDate);			    		
				}
			}
		}
		catch (Exception e) {
			Log.w(LOG_TAG, mContext.getString(mResIdTaskFailed));
    		e.printStackTrace();
    		intReturnCode = -1;
		}   
		return intReturnCode;
	}
}
