/*
 * Screen for linking a remote account. It keeps the mail address, password and an active flag in
 * wrapped shared preferences, logs in, lists the account's users and starts syncs. onCreate builds
 * the preference wrapper and the API instance. Every onResume rebinds the views and rebuilds the
 * user list: from the DB when the flag is not "no", otherwise by recreating an empty users table.
 * A login runs LoginToWithingsTask in the background, and its result goes through showUserList
 * into the DB and back into the list through loadWithingsUsersFromDB. Tapping a listed user marks
 * it active and enables the sync button, which runs SyncUserTaskExt.
 */
package com.priravia.access.withings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import com.priravia.weighttrackerfree.R;
import com.priravia.base.BaseActivity;
import com.priravia.base.BaseAsyncTask;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.task.CalculateDerivedValuesTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

import org.acra.ErrorReporter;

public class SetupActivity extends BaseActivity implements View.OnClickListener  {
	private static final String TAG = "Withings.SetupActivity";
	/**
	 * Key under which login failures are written to the log and attached to ACRA reports.
	 */
	public static final String LOG_TAG = "WithingsSetupActivity";

	/**
	 * Name of the shared-preferences file; Utils opens the same file with the same salt, package
	 * name and device id, so both read the values the other writes.
	 */
	public static final String PREFS_FILE = "com.priravia.WithingsSetup";
	/**
	 * Holds "yes" or "no"; initActivity treats any value other than "no" as active, while
	 * Utils.isWithingsActive accepts only "yes".
	 */
	public static final String PREF_WITHINGS_ACTIVE = "AccountActive";
	public static final String PREF_WITHINGS_ACTIVE_DEFAULT = "no";
	private static final String PREF_WITHINGS_MAILADDRESS = "MailAddress";
	private static final String PREF_WITHINGS_MAILADDRESS_DEFAULT = "your@mailaddress.com";
	private static final String PREF_WITHINGS_PW = "PW";
	private static final String PREF_WITHINGS_PW_DEFAULT = "";
	/**
	 * Utils writes these keys as whole seconds in text form; its getters return -1 when the stored
	 * text is missing or can't be parsed.
	 */
	public static final String PREF_WITHINGS_LAST_SYNC_FROM = "LastSyncFrom";
	public static final String PREF_WITHINGS_LAST_SYNC_DEFAULT = "-1";
	public static final String PREF_WITHINGS_LAST_SYNC_TO = "LastSyncTo";
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	
	/**
	 * The device's ANDROID_ID, one of the three inputs to the preference wrapper.
	 */
	private String mDeviceId = "";
	private PreferenceObfuscator mPreferences;
    
    private ImageButton mBtnInfo;
	
    private Button mBtnWithingsLogin;
    private Button mBtnWithingsLogout;
    private Button mBtnWithingsSync;
    private EditText mEdTWithingsMailAddress;
    private EditText mEdTWithingsPW;
    private EditText mEdTWithingsUserChosen;
    private ListView mLiVWithingsUsers;   
    /**
     * Backing array for the list adapter; it holds one empty string when there are no users, so
     * the list shows a single blank row.
     */
    private String mStrWithingsUsers[];
    private String mStrIsActive = "";
       
    /**
     * Written by LoginToWithingsTask on its background thread and read by showUserList from
     * onPostExecute, which AsyncTask runs after doInBackground; null after a failed login.
     */
    private Vector<User> mUserList;
           
    /**
     * API singleton; the login task uses it, and each sync task receives it as a parameter.
     */
    API mAPI;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Obfuscate preferences
        //
        mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(SALT, getPackageName(), mDeviceId);
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        
        setContentView(R.layout.lay_activity_withingssetup);
        
        mAPI = API.getInstance(this); 
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// initActivity runs on every resume, not only once, so the fields and the list are rebuilt
		// from the preferences and the DB each time the screen returns.
		initActivity();
	}

	private void initActivity() {
		// Initialize layout
		//
		bindLayout();
        
		
		// Restore user info
		//
		mEdTWithingsMailAddress.setText(mPreferences.getString(PREF_WITHINGS_MAILADDRESS, PREF_WITHINGS_MAILADDRESS_DEFAULT));
		mEdTWithingsPW.setText(mPreferences.getString(PREF_WITHINGS_PW, PREF_WITHINGS_PW_DEFAULT));
		mStrIsActive = mPreferences.getString(PREF_WITHINGS_ACTIVE, PREF_WITHINGS_ACTIVE_DEFAULT);
		// When the flag is "no", the users table is dropped and recreated empty, which also
		// removes users stored by a login after which no user was tapped.
		if (mStrIsActive.equals("no")) {
			mDbHelper.deleteWithingsUsersTable();
			mDbHelper.createWithingsUsersTable();
			mStrWithingsUsers = new String[1];
	        mStrWithingsUsers[0] = "";
		}
		else {
			loadWithingsUsersFromDB();
		}
		
		// The chosen-user field can't be typed into and is set here only by
		// loadWithingsUsersFromDB or a list tap. In this class the sync button is enabled again
		// only by a list tap.
		if (mEdTWithingsUserChosen.getText().toString().length() == 0) {
			// User without Active Account cannot synch
			//
			mBtnWithingsSync.setEnabled(false);
		}

		
	}

	/**
	 * Views are told apart by reference against the fields bound in bindLayout.
	 */
	public void onClick(View aView) {
		if (aView == mBtnWithingsLogin) {
			// The users table is emptied before the login, so afterwards it holds only the users
			// of this login.
			mDbHelper.deleteWithingsUsersTable();
			mDbHelper.createWithingsUsersTable();
			mPreferences.putString(PREF_WITHINGS_MAILADDRESS, mEdTWithingsMailAddress.getText().toString());
			mPreferences.putString(PREF_WITHINGS_PW, mEdTWithingsPW.getText().toString());
			// The credentials are committed before the task starts, so they stay stored even when
			// the login fails.
			mPreferences.commit();
			// Parameter order matters: the task reads index 1 as the mail address and index 2 as
			// the password, and it does not read index 0.
			new LoginToWithingsTask(this, 
									R.string.WithingsLoggingIn, 
									R.string.WithingsLoginSucceeded, 
									R.string.WithingsLoginFailed, true).execute(SetupActivity.this, mEdTWithingsMailAddress.getText().toString(), mEdTWithingsPW.getText().toString());

		}
		else if (aView == mBtnWithingsLogout) {
			// Logout clears the fields, the list and the stored values but leaves the users table
			// in place; the next initActivity drops that table because the flag is now "no".
			mEdTWithingsMailAddress.setText("");
			mEdTWithingsPW.setText("");
			mStrWithingsUsers = new String[1];
	        mStrWithingsUsers[0] = "";
	        mLiVWithingsUsers.setAdapter(new ArrayAdapter<String>(this, R.layout.lay_activity_withingssetup_single_user, mStrWithingsUsers));
			mPreferences.putString(PREF_WITHINGS_MAILADDRESS, "");
			mPreferences.putString(PREF_WITHINGS_PW, "");
			mPreferences.putString(PREF_WITHINGS_ACTIVE, "no");
			mPreferences.commit();
			mEdTWithingsUserChosen.setText("");
			mBtnWithingsSync.setEnabled(false);
		}
		else if (aView == mBtnWithingsSync) {
			// The API and the DB helper go in as params 0 and 1, the order in which
			// SyncUserTask.doInBackground casts them, and -1 becomes the task's from date.
			new SyncUserTaskExt(this, 
					            R.string.WithingsSyncing, 
					            R.string.WithingsSyncSucceeded, 
					            R.string.WithingsSyncFailed, 2, true, -1).execute(mAPI, mDbHelper);
		}
        else if (aView == mBtnInfo) {   
        	startActivity(Tools.startInfoActivity(R.string.InfoWithingsSetupActivity));
        }
	}
	
	/**
	 * Looks up every view and sets the listeners; it is called on each resume, so the listeners
	 * are set again every time.
	 */
	private void bindLayout() {
        mBtnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		mBtnInfo.setOnClickListener(this);
		
		mEdTWithingsMailAddress = (EditText)findViewById(R.id.EdTWithingsMailAddress);
		mEdTWithingsPW = (EditText)findViewById(R.id.EdTWithingsPW);
		mBtnWithingsLogin = (Button)findViewById(R.id.BtnWithingsLogin);
		mBtnWithingsLogin.setOnClickListener(this);
		mBtnWithingsLogout = (Button)findViewById(R.id.BtnWithingsLogout);
		mBtnWithingsLogout.setOnClickListener(this);
		mEdTWithingsUserChosen = (EditText)findViewById(R.id.EdTWithingsUserChosen);
		// Disabled so the chosen user can come only from a list tap or from the DB.
		mEdTWithingsUserChosen.setEnabled(false);
		mLiVWithingsUsers = (ListView)findViewById(R.id.LiVWithingUsers);
		mLiVWithingsUsers.setBackgroundColor(Color.TRANSPARENT);
		mLiVWithingsUsers.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		mBtnWithingsSync = (Button)findViewById(R.id.BtnWithingsSync);
		mBtnWithingsSync.setOnClickListener(this);
		
		mLiVWithingsUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	mEdTWithingsUserChosen.setText(((TextView) view).getText()); 
            	// ArrayAdapter item ids equal positions, so the first row (position 0) passes 1;
            	// showUserList numbers users from 1 in the order it inserts them.
            	mDbHelper.setWithingsUserEntryAsActive(id + 1);
            	
            	mBtnWithingsSync.setEnabled(true);
            	
            	// Mark account as active
            	//
            	mPreferences.putString(PREF_WITHINGS_ACTIVE, "yes");
            	mPreferences.commit();
            }
        });
	}
	
	/**
	 * Runs on the UI thread after a successful login. It stores each user from mUserList and then
	 * reloads the list from the DB; a null or empty mUserList marks the account as not active
	 * instead.
	 */
	private void showUserList() {
        if (mUserList!= null) {
        	if (mUserList.size() > 0) {
        		// Save account details in DB
        		//
        		
        		Integer userSortPrio = 1;
	        	for (User user : mUserList) {
	        		String userName = new String(user.name);
	        		Long userId = new Long(user.id);
	        		Integer userIsPublic = new Integer(user.isPublic);
	        		String userPublicKey = new String(user.publicKey); 
		        		        			        		        			        	
	        		mDbHelper.insertWithingsUserEntry(userSortPrio, userId, userName, userPublicKey, userIsPublic, "n");
	        		
	        		userSortPrio++;
	        	}
	        	
	        	// The list is rebuilt from the DB rows rather than from mUserList, so its
	        	// positions follow the cursor's row order.
	        	loadWithingsUsersFromDB();
        	}
        	else {
        		// No users found -> account is not active
        		//
    			mPreferences.putString(PREF_WITHINGS_ACTIVE, "no");
    			mPreferences.commit();
        	}
        }
        else {
    		// No users found -> account is not active
    		//
			mPreferences.putString(PREF_WITHINGS_ACTIVE, "no");
			mPreferences.commit();
        }
	}
	
	/**
	 * Fills mStrWithingsUsers with every stored user name and puts into the chosen-user field the
	 * user whose withings_isactive is "y"; if several rows have "y", the last one read wins. With
	 * no rows, the list shows one blank entry.
	 */
	private void loadWithingsUsersFromDB() {
		Cursor withingsUsersCursor = mDbHelper.fetchAllWithingsUser(); 
    	startManagingCursor(withingsUsersCursor);
    	
    	// On an empty cursor moveToFirst just returns false, and the else branch below handles
    	// that case.
    	withingsUsersCursor.moveToFirst();
    	int intIdxUserName = withingsUsersCursor.getColumnIndex("withings_username");
    	int intIdxIsActive = withingsUsersCursor.getColumnIndex("withings_isactive");
    	
    	if (withingsUsersCursor.getCount() > 0) {
	    	mStrWithingsUsers = new String[withingsUsersCursor.getCount()];
	    	
	    	// Index i matches cursor row i, which is how a tapped position maps back to a stored
	    	// user.
	    	for (int i=0; i<withingsUsersCursor.getCount(); i++) {
		    	String strUserName = withingsUsersCursor.getString(intIdxUserName);
		    	String strUserIsActive = withingsUsersCursor.getString(intIdxIsActive);
		    	mStrWithingsUsers[i] = strUserName;
		    	
	    		// equals is called on the column value, so a null withings_isactive would throw
	    		// here.
	    		if (strUserIsActive.equals("y")) {
	    			mEdTWithingsUserChosen.setText(strUserName);	    			
	    		}
	    		
		    	withingsUsersCursor.moveToNext();
	    	}  	
	    	stopManagingCursor(withingsUsersCursor);
	    	withingsUsersCursor.close();
	    	
	    	mLiVWithingsUsers.setAdapter(new ArrayAdapter<String>(this, R.layout.lay_activity_withingssetup_single_user, mStrWithingsUsers));
    	}		
    	else {
	    	mStrWithingsUsers = new String[1];
	        mStrWithingsUsers[0] = "";
	        mLiVWithingsUsers.setAdapter(new ArrayAdapter<String>(this, R.layout.lay_activity_withingssetup_single_user, mStrWithingsUsers));
    	}
	}
    
	/**
	 * Gives BaseActivity this screen's TAG.
	 */
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Logs in on a background thread and fetches the account's users into mUserList. It returns 0
	 * on success and -1 on any exception; onPostExecute turns the result into the stored user list
	 * or a single blank row.
	 */
	class LoginToWithingsTask extends BaseAsyncTask {
		public LoginToWithingsTask(Context aContext, int aResIdPreExecuteMessage, int aResIdTaskSucceeded, int aResIdTaskFailed, boolean aShowDialog) {
			super(aContext, aResIdPreExecuteMessage, aResIdTaskSucceeded, aResIdTaskFailed, 1, aShowDialog);			
		}
				
		@Override
		protected Integer doInBackground(Object... aParams) {
			Integer intReturnCode = 0;	
			try {
				mAPI.login((String)aParams[1], (String)aParams[2]);
			    mUserList = mAPI.getUsersList();
			}
			catch (Exception e) {
			    // A null mAPI is reported separately, because the other branch calls
			    // mAPI.getEmail().
			    if (mAPI == null) {
			    	ErrorReporter.getInstance().putCustomData(LOG_TAG, "\nW.mAPI is null");
			    	ErrorReporter.getInstance().handleSilentException(null);
			    }
			    else
			    {
			    	// The stack trace is printed into a string so it can be attached as ACRA
			    	// custom data under LOG_TAG, together with the account's mail address and the
			    	// exception message.
			    	Writer result = new StringWriter();
			    	PrintWriter printWriter = new PrintWriter(result);
			    	e.printStackTrace(printWriter);
			    	String strStackTrace = result.toString();
			    	printWriter.close();
			    	ErrorReporter.getInstance().putCustomData(LOG_TAG, "\nW.E: " + mAPI.getEmail() + "\nW.Msg:\n" + e.getMessage() + "\nW.ST:\n" + strStackTrace);
			    	ErrorReporter.getInstance().handleSilentException(null);
			    }
				Log.w(LOG_TAG, getString(R.string.WithingsLoginFailed));
	    		e.printStackTrace();
		  
	    		// Cleared so that no user list from an earlier login remains after a failure.
	    		mUserList = null;
	    		intReturnCode = -1;
			}  
			return intReturnCode;
		}

		/**
		 * Calls the base first. On 0 it stores and shows the users; on failure it shows one blank
		 * row and leaves the active flag unchanged.
		 */
		protected void onPostExecute(Integer aResult) {
			super.onPostExecute(aResult);
			if (aResult == 0) {
				showUserList();
			}
			else {
		    	mStrWithingsUsers = new String[1];
		        mStrWithingsUsers[0] = "";
		        mLiVWithingsUsers.setAdapter(new ArrayAdapter<String>(SetupActivity.this, R.layout.lay_activity_withingssetup_single_user, mStrWithingsUsers));
			}
		}
	}	
	
	/**
	 * After every sync, whatever its result, recomputes derived values over all entries and
	 * flags the DB for re-reading.
	 */
	private class SyncUserTaskExt extends SyncUserTask {
		/**
		 * Passes every argument through unchanged; aFromDate becomes mLngFromDate in SyncUserTask.
		 */
		public SyncUserTaskExt(Context aContext, int aResIdPreExecuteMessage, int aResIdTaskSucceeded, int aResIdTaskFailed, int aProgressType, boolean aShowDialog, long aFromDate) {
			super(aContext, aResIdPreExecuteMessage, aResIdTaskSucceeded, aResIdTaskFailed, aProgressType, aShowDialog, aFromDate);			
		}
		
		@Override
		protected void onPostExecute(Integer aResult) {
			super.onPostExecute(aResult);	
			
			// Starts only after super.onPostExecute has finished, so the base task's result
			// handling comes first.
			new CalculateDerivedValuesTask(mContext, R.string.DerivedValuesCalculating, R.string.DerivedValuesCalculated, R.string.DerivedValuesNotCalculated, 2, false).execute(mDbHelper, CalculateDerivedValuesTask.ENTRIES_ALL);
			
			// execute returns at once, so the re-read flag is set before the recalculation has
			// finished.
			Tools.setDBReRead(true);
		}
	}	
}
