/*
 * Imports weight entries from a semicolon-separated export file. On creation the whole file is
 * parsed into three parallel in-memory lists, and the entry count, the date range and a default
 * time are shown. The user can narrow the date range and change the time of day given to every
 * entry through picker dialogs, whose listeners rewrite the button texts that later serve as the
 * import's inputs. Start first copies the database file to a timestamped backup and records it. A
 * background task then inserts the in-range entries in one transaction, after which derived values
 * are recalculated and the activity returns RESULT_OK.
 */
package com.priravia.weighttrackerfree.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import au.com.bytecode.opencsv.CSVReader;

import com.priravia.base.BaseActivity;
import com.priravia.base.BaseAsyncTask;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.data.DBAdapter;
import com.priravia.weighttrackerfree.data.DBAdapterBackup;
import com.priravia.weighttrackerfree.task.CalculateDerivedValuesTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ImportLibraActivity extends BaseActivity implements View.OnClickListener
{
	public static final String BUNDLE_KEY_FILE_TO_IMPORT = "FileToImport";
	public static final String DATE_TO_START_RECALC = "DateToStartRecalc";
	
	private static final String TAG = "ImportLibraActivity";
	
	/**
	 * Path taken from the launching intent's extras; readFileToImport opens it as a File.
	 */
	private String mFileToImport;   
	
	EditText edTLibraImportNofEntries;
	Button btnLibraImportDateRangeFrom;
	Button btnLibraImportDateRangeTo;
	Button btnLibraImportDefaultTime;	
	Button btnLibraImportStart;
	Button btnLibraImportCancel;
	
	/**
	 * Default-locale formats: every date and time written into the buttons uses these, and onClick
	 * parses the texts back with the same formats, so the two must stay paired.
	 */
	SimpleDateFormat dateFormatEntry;
	SimpleDateFormat timeFormatEntry;	

	/**
	 * Count of rows stored in the lists, not of rows read; set at the end of readFileToImport and
	 * checked against the list sizes before inserting.
	 */
	Integer mNofEntries = 0;
	/**
	 * Earliest and latest parsable date in the file, including rows whose weight was empty or
	 * unparsable, so the shown range can be wider than the stored entries.
	 */
	Date datFirstEntry = null;
	Date datLastEntry = null;
	/**
	 * Parallel lists filled in the same order, so index i of each belongs to the same row; the
	 * insert task reads dates and converted weights by that shared index.
	 */
	ArrayList<Date> alEntriesDate = new ArrayList<Date>(1);
	ArrayList<Double> alEntriesWeightOrig = new ArrayList<Double>(1);
	ArrayList<BigNumber> alEntriesWeightConv = new ArrayList<BigNumber>(1);
	
	private DBAdapterBackup mDbHelperBackup;

	Intent mStartingIntent;

    @Override
    protected String getTag() {
        return TAG;
    }
	  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		 
		mStartingIntent = getIntent();
        // getExtras() must be non-null and carry the file path, since the value is used unchecked.
        mFileToImport = getIntent().getExtras().getString(BUNDLE_KEY_FILE_TO_IMPORT);        
		
		// The casts rely on the platform returning SimpleDateFormat instances for the default
		// locale.
		dateFormatEntry = (SimpleDateFormat) DateFormat.getDateInstance();
		timeFormatEntry = (SimpleDateFormat) DateFormat.getTimeInstance();
		
		setContentView(R.layout.lay_activty_libra_import);
		initActivity();		
	}
	 
	private void initActivity()
	{		
		edTLibraImportNofEntries = (EditText) findViewById(R.id.EdTLibraImportNofEntries);		
		btnLibraImportDateRangeFrom = (Button) findViewById(R.id.BtnLibraImportDateRangeFrom);
		btnLibraImportDateRangeTo = (Button) findViewById(R.id.BtnLibraImportDateRangeTo);
		btnLibraImportDateRangeFrom.setOnClickListener(this);		
		btnLibraImportDateRangeTo.setOnClickListener(this);
		btnLibraImportDefaultTime = (Button) findViewById(R.id.BtnLibraImportDefaultTime);
		btnLibraImportDefaultTime.setOnClickListener(this);				
		btnLibraImportStart = (Button) findViewById(R.id.BtnLibraImportStart);
		btnLibraImportCancel = (Button) findViewById(R.id.BtnLibraImportCancel);		
		btnLibraImportStart.setOnClickListener(this);
		btnLibraImportCancel.setOnClickListener(this);
		prepareActivity();
	} 

	public void prepareActivity()
	{
		int rc;
		rc = readFileToImport();
		// If the read failed or no row had a parsable date, the fields keep their layout defaults.
		if (rc == 0 && datFirstEntry != null)
		{
			edTLibraImportNofEntries.setText(mNofEntries.toString());
			edTLibraImportNofEntries.setEnabled(false);	//Text not editable		
			btnLibraImportDateRangeFrom.setText(dateFormatEntry.format(datFirstEntry));	
			btnLibraImportDateRangeTo.setText(dateFormatEntry.format(datLastEntry));
			// Deprecated constructor with a year offset from 1900; only its time part, 08:00:00,
			// matters, because only the time is formatted as the default entry time.
			Date datDefaultTime = new Date(0,0,1,8,0,0);
			btnLibraImportDefaultTime.setText(timeFormatEntry.format(datDefaultTime));		
		}
	}	

	private int readFileToImport() 
	{	
		File dbFileToImportSource = new File(mFileToImport);
	    try
	    {
	    	// Fields are split on ';'.
	    	CSVReader reader = new CSVReader(new FileReader(dbFileToImportSource),';');
	        String nextLine[];
	        String strVersionLabel = "#Version:";
	        String strUnitsLabel = "#Units:";
	        String strVersion = "";
	        String strUnits = "";	        
	        Format dfDate = new SimpleDateFormat("yyyy-MM-dd");	    
	        BigNumberAdapter bna = new BigNumberAdapter(this);	        	        
	        Date datEntry;
	        // Label lines take precedence, so a first field containing a label is never treated as
	        // data. The units line must come before the data rows, since each weight is converted
	        // with whatever strUnits holds when its row is read.
	        while ((nextLine = reader.readNext()) != null)
	        {	        		        	
	        	if (nextLine[0].contains(strVersionLabel))
	        	{
	        		// Keeps everything after the label, so "#Units:kg" gives "kg"; any spaces
	        		// after the colon stay part of the value.
	        		strVersion = nextLine[0].substring(nextLine[0].indexOf(strVersionLabel)+strVersionLabel.length());
	        	}
	        	else if (nextLine[0].contains(strUnitsLabel))
	        	{
	        		strUnits = nextLine[0].substring(nextLine[0].indexOf(strUnitsLabel)+strUnitsLabel.length());
	        	}
	        	else  if (nextLine.length > 1)
	        	{
	        		String strDate = nextLine[0];
	        		try 
	        		{ 
	        			// Expects yyyy-MM-dd; a date that does not parse throws ParseException and
	        			// the row is dropped by the empty catch below, as is a row whose weight
	        			// throws NumberFormatException.
	        			datEntry = (Date)dfDate.parseObject(strDate);
	        			// The first parsed date seeds both bounds and later dates widen them; the
	        			// copies keep the bounds independent of datEntry.
	        			if (datFirstEntry == null) datFirstEntry = new Date(datEntry.getTime());
	        			if (datLastEntry == null) datLastEntry = new Date(datEntry.getTime());	        			
	        			if (datEntry.compareTo(datFirstEntry) < 0)
	        				datFirstEntry = new Date(datEntry.getTime());
	        			if (datEntry.compareTo(datLastEntry) > 0)
	        				datLastEntry = new Date(datEntry.getTime());	        			
	        			// The date is stored with its weight only. A row with an empty or
	        			// unparsable weight is skipped.
			        	if (nextLine[1].length() > 0) 
			        	{
			        		//convert Libra strings to Double
			        		Double dblWeight = Double.parseDouble(nextLine[1]);
			        		alEntriesWeightOrig.add(dblWeight);
			        		// With units "kg" and a weight field of 81.5, the value 81.5 is used
			        		// unchanged. Any other units text, including empty when no units line
			        		// came first, is multiplied by BigNumber.TO_POUNDS before the
			        		// BigNumber is built. The unmultiplied value has already gone into
			        		// alEntriesWeightOrig.
			        		if (!strUnits.contentEquals("kg"))
			        		{
			        			//convert lbs to kg
			        			dblWeight *= BigNumber.TO_POUNDS;
			        		}
			        		BigNumber bnWeight = new BigNumber(dblWeight,BigNumber.TYPE_WEIGHT,bna);
			        		alEntriesWeightConv.add(bnWeight);
			        		// The date is appended after both weight lists, so a row reaches the
			        		// date list only once its weight parsed.
			        		alEntriesDate.add(datEntry);
			        	}
	        		}
	        		catch (ParseException e) {	}
	        		catch (NumberFormatException e) { }
	        	}
	        	Log.i(TAG,"CSVImputLine: " + nextLine[0]);
	        }      
	        reader.close();
	    }
	    catch (IOException e)
	    {
	    	Log.e(TAG, e.getMessage(), e);
	        // On an I/O error the lists may be partly filled but mNofEntries stays 0, so the
	        // insert task's size check fails and nothing is inserted.
	        return -1;
	    }
		
	    mNofEntries = alEntriesDate.size(); 
        Log.d(TAG,"Read "+mFileToImport);
	    return 0;   
	}

	@Override
	public void onClick(View view)
	{
		//Google Analytics tracking
		GATracker.trackClick(this, mGATracker, TAG, "Button", getResources().getResourceEntryName(view.getId()));
		
		// Each picker opens at the value currently shown on its button, parsed back with the
		// matching format.
		if (view == btnLibraImportDateRangeFrom)
		{
			Calendar calendar = com.priravia.base.util.Tools.parseCalendar(btnLibraImportDateRangeFrom.getText(), dateFormatEntry);			
			DatePickerDialog dpdLibraImportDateRangeFrom = new DatePickerDialog(this, mDateSetListenerLibraImportDateRangeFrom, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));										
			dpdLibraImportDateRangeFrom.show();
		}
		else if (view == btnLibraImportDateRangeTo)
		{
			Calendar calendar = com.priravia.base.util.Tools.parseCalendar(btnLibraImportDateRangeTo.getText(), dateFormatEntry);
			DatePickerDialog dpdLibraImportDateRangeTo = new DatePickerDialog(this, mDateSetListenerLibraImportDateRangeTo,	calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));		
			dpdLibraImportDateRangeTo.show();								
		}
		else if (view == btnLibraImportDefaultTime)
		{
			Calendar calendar = com.priravia.base.util.Tools.parseCalendar(btnLibraImportDefaultTime.getText(), timeFormatEntry);			
			// true selects 24-hour mode.
			TimePickerDialog tpdDefaultEntryTime = new TimePickerDialog(this, mTimeSetListenerLibraImportDefaultTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);												
			tpdDefaultEntryTime.show();									
		}
		else if (view == btnLibraImportStart)
		{
			// The backup must succeed before any insert; on failure the activity finishes with
			// RESULT_CANCELED and nothing is imported.
			int rc = doABackup();
			if (rc == 0)
			{			
				// insertLibraEntries only starts the background task and returns 0, so on success
				// the activity stays open until CalculateDerivedValuesTaskExt finishes it.
				rc = insertLibraEntries();				
			}
			else
			{
				setResult(RESULT_CANCELED,mStartingIntent);
				finish();
			}
			if (rc != 0)
			{
				setResult(RESULT_CANCELED,mStartingIntent);
				finish();
			}
		}
		else if (view == btnLibraImportCancel)
		{
			setResult(RESULT_CANCELED,mStartingIntent);		
		    finish();
		}
	}

	private int doABackup()
	{		
        // The internal stamp becomes the backup file's suffix, giving "<database
        // name>.yyyy-MM-dd-HH-mm-ss"; the locale date-time text is what goes into the backup
        // record.
        SimpleDateFormat datTimeStampFormatInternal = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        DateFormat datTimeStampFormatExternal = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        Date datTimeStamp = calendar.getTime();        
        
        String strTimeStampInternal = datTimeStampFormatInternal.format(datTimeStamp);
        
        // The source is the live database file, named by mDbHelper, inside the database directory
        // constant.
        File dbFile = new File(I7WeightTrackerActivity.DATABASE_DIRECTORY+"/"+mDbHelper.getDatabaseName());
        
        File exportDir = new File(I7WeightTrackerActivity.WORKING_DIRECTORY);

        if (!exportDir.exists()) 
        {
            try 
            {
                // Only a SecurityException aborts the backup at this step.
                exportDir.mkdirs();
            }
            catch (SecurityException se) 
            {
                Log.e(TAG, se.getMessage(), se);
                return -1;
            }					
        }			
        String strFileName = dbFile.getName()+"."+strTimeStampInternal;
        File file = new File(exportDir, strFileName);
        try 
        {		
            // An IOException from either the create or the copy returns -1 before any backup
            // record is written.
            file.createNewFile();
            copyFile(dbFile, file);
        }
        catch (IOException e) 
        {
            Log.e(TAG, e.getMessage(), e);
            return -1;
        }
        
        //createBackupEntry
        String strFileNameFullPath = exportDir+"/"+strFileName;
        // The full path string is passed to Tools.MD5 and its result is stored with the backup
        // entry.
        String strMD5 = com.priravia.base.util.Tools.MD5(strFileNameFullPath);
        
        Log.d(TAG,"Timestamp of Created Backup File "+datTimeStampFormatExternal.format(datTimeStamp));
        
        // A separate adapter is opened and closed just for this one record.
        mDbHelperBackup = new DBAdapterBackup(this);
        mDbHelperBackup.open();
        mDbHelperBackup.createBackupEntry(datTimeStampFormatExternal.format(datTimeStamp), strFileName, strMD5);
        mDbHelperBackup.close();
        
        Log.d(TAG,"MD5 "+strFileNameFullPath+": "+strMD5);
        
        return 0;
	}

	private void copyFile(File src, File dst) throws IOException 
	{
		// transferTo copies from position 0 for the source's size; both channels are closed in
		// finally even if the copy throws.
		FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        
		try 
		{
			inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
            {
                inChannel.close();
            }       
            if (outChannel != null)
            {
                outChannel.close();
            }
        }
	}
	
	private int insertLibraEntries()
	{
		
		// The range ends are the From date at 00:00:00 and the To date at 23:59:59, built as
		// "<date text> <time text>" in the same default formats, so both chosen days are included
		// whole.
		Date datMidNightTimeFrom = new Date(0,0,1,0,0,0);
		String strMidNightFrom = timeFormatEntry.format(datMidNightTimeFrom);
		Date datMidNightTimeTo = new Date(0,0,1,23,59,59);
		String strMidNightTo = timeFormatEntry.format(datMidNightTimeTo);
		String strTimeFrom = btnLibraImportDateRangeFrom.getText() + " " + strMidNightFrom;
		String strTimeTo = btnLibraImportDateRangeTo.getText() + " " + strMidNightTo;
		Long lngTimeFrom = com.priravia.base.util.Tools.createUNIXTime(strTimeFrom);
		Long lngTimeTo = com.priravia.base.util.Tools.createUNIXTime(strTimeTo);
		
        // Arguments reach doInBackground as params[0..2] in this order: database adapter, range
        // start, range end.
        new InsertLibraEntriesTask(this,R.string.LibraEntriesInserting,R.string.LibraEntriesInserted,R.string.LibraEntriesNotInserted,2,false).execute(mDbHelper,lngTimeFrom,lngTimeTo);		
		
		return 0;
	}

	private class InsertLibraEntriesTask extends BaseAsyncTask
	{
		Long lngDateFrom;
		Long lngDateTo;
		
	    public InsertLibraEntriesTask(Context context, int resIdPreExecuteMessage, int resIdTaskSucceeded, int resIdTaskFailed,int progressType, boolean showDialog) 
	    {   
	    	super(context, resIdPreExecuteMessage, resIdTaskSucceeded, resIdTaskFailed, progressType, showDialog);
	    }

	    protected Integer doInBackground(Object... params)
	    {	        
	        DBAdapter mDbHelper  = (DBAdapter) params[0];
	        lngDateFrom = (Long) params[1];
	        lngDateTo = (Long) params[2];
	       
			// Checks that the lists still agree with the stored count; on a mismatch it returns -1
			// without touching the database.
			if ((mNofEntries == alEntriesDate.size()) &&
 			    (mNofEntries == alEntriesWeightConv.size()))
			{	   		
				mDbHelper.beginTransaction();
		        mDialProgress.setMax(mNofEntries);
		        for (int i=0;i<mNofEntries;i++)
		        {
			    	// Every entry gets the same time of day from the default-time button. With a
			    	// default of 08:00 and From and To both set to an entry's day, its stamp falls
			    	// between that day's 00:00:00 and 23:59:59, so the entry is inserted.
			    	String strTimeStamp = dateFormatEntry.format(alEntriesDate.get(i)) + " " +btnLibraImportDefaultTime.getText();
			    	Long lngTimeStamp = com.priravia.base.util.Tools.createUNIXTime(strTimeStamp);
			    	// Inclusive on both ends; out-of-range entries are skipped but still counted
			    	// in progress.
			    	if (lngTimeStamp >= lngDateFrom)
			    	{
			    		if (lngTimeStamp <= lngDateTo)
			    		{			
			    	    	ContentValues contentValues = new ContentValues();
			    	        // Rows are written for user id 1, with the weight as the BigNumber's
			    	        // database string.
			    	        contentValues.put("userid",new Integer(1));
			    	        contentValues.put("datetime",com.priravia.base.util.Tools.createUNIXTime(strTimeStamp));
			    	        contentValues.put("weight",alEntriesWeightConv.get(i).toStringForDB());			    	        
			    	        Long retcode = mDbHelper.insertEntry("weightentries",contentValues);   
			    		}
		    		}
			    	// Progress is published for every index, so the bar reaches mNofEntries
			    	// however many rows were inserted.
			    	publishProgress(i);
		        }
		        // All inserts commit together.
		        mDbHelper.setTransactionSuccessful();
                mDbHelper.endTransaction();
				return 0;
			}
			return -1;
	    }
	    
	    protected void onPostExecute(Integer returnCode) 
	    {
	 	    super.onPostExecute(returnCode);
	 	    
            // Call the DerivedValues Task
            new CalculateDerivedValuesTaskExt(mContext,R.string.DerivedValuesCalculating,R.string.DerivedValuesCalculated,R.string.DerivedValuesNotCalculated,2,false).execute(mDbHelper,-1L);	 	    
	    }
	}

	// Extension of Standard Task
    private class CalculateDerivedValuesTaskExt extends CalculateDerivedValuesTask
    {
        public CalculateDerivedValuesTaskExt(Context context, int resIdPreExecuteMessage, int resIdTaskSucceeded, int resIdTaskFailed,int progressType, boolean showDialog)
    	{   
    		super(context, resIdPreExecuteMessage, resIdTaskSucceeded, resIdTaskFailed, progressType, showDialog);    		
    	}

        protected void onPostExecute(Integer returnCode) 
        {
        	super.onPostExecute(returnCode);
            // The activity closes only here, after the recalculation, returning RESULT_OK to the
            // caller.
            setResult(RESULT_OK,mStartingIntent);
            finish();
        }
    }
	
	 
	private DatePickerDialog.OnDateSetListener mDateSetListenerLibraImportDateRangeFrom = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// The Calendar starts at now and only year, month and day change; the time part is
			// dropped by the date-only format.
			Calendar calendar = Calendar.getInstance();
    		calendar.set(Calendar.YEAR,year);
    		calendar.set(Calendar.MONTH,monthOfYear);
    		calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
			btnLibraImportDateRangeFrom.setText(dateFormatEntry.format(calendar.getTime()));
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListenerLibraImportDateRangeTo = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Calendar calendar = Calendar.getInstance();
    		calendar.set(Calendar.YEAR,year);
    		calendar.set(Calendar.MONTH,monthOfYear);
    		calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
			btnLibraImportDateRangeTo.setText(dateFormatEntry.format(calendar.getTime()));
		}
	};
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerLibraImportDefaultTime = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// The date part stays today; seconds and milliseconds are cleared and only the time is
			// shown.
			Calendar calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
    		calendar.set(Calendar.MINUTE,minute);
    		calendar.clear(Calendar.SECOND);
    		calendar.clear(Calendar.MILLISECOND);			
			btnLibraImportDefaultTime.setText(timeFormatEntry.format(calendar.getTime()));
		}
	};
}
