/*
 * Starts the app's main tabbed screen after deciding, from the launching intent and a single
 * stored build-time row, which start-up work to run. A VIEW intent restores a database file and a
 * SEND intent hands a matching file to ImportLibraActivity. Otherwise, and after either of those
 * finishes, the chain doPart2 → doPart3 → doPart4 → doPart5 runs. doPart2 tells a first install,
 * an unchanged build and an upgrade apart, and a version-1 upgrade first migrates the weight table
 * in a background task. License checking and benchmark seeding run only on first install or
 * upgrade, and the four tabs are built once any derived-value recalculation has finished. The last
 * active tab is kept in this activity's private preferences, and a one-shot update-info flag is
 * kept in a shared preferences file named after TAG.
 */
package com.priravia.weighttrackerfree.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.priravia.access.withings.Utils;
import com.priravia.base.BaseAsyncTask;
import com.priravia.base.Build;
import com.priravia.base.Preference;
import com.priravia.base.Theme;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;
import com.priravia.weighttrackerfree.task.CalculateDerivedValuesTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ErrorReporter;

/**
 * Fields such as mDbHelper, strBuildTime and mUriToRestore are shared between the lifecycle
 * methods and the inner AsyncTask subclasses, which read or set them from their background or
 * completion steps.
 */
public class I7WeightTrackerActivity extends TabActivity {

	// Constants
	public static final String TAG = "I7WeightTrackerActivity";
	/**
	 * Used to build WORKING_DIRECTORY and BACKUP_DB_NAME, so renaming it moves the external folder
	 * that restore accepts files from.
	 */
	public static final String APP_SHORT_NAME = "i7WeightTracker";

	/**
	 * TAG is prefixed to this key when reading and writing, so the stored key is
	 * "I7WeightTrackerActivityActiveTab".
	 */
	private static final String PREFS_ACTIVETAB_KEY = "ActiveTab";
	/**
	 * Index 0 is the first tab added in createTabs, the entries tab, so a first start opens there.
	 */
	private static final int PREFS_ACTIVETAB_DEFAULT = 0;
	/**
	 * Computed once when the class loads. Restore accepts only files whose canonical parent
	 * directory equals this path.
	 */
	public static final String WORKING_DIRECTORY = Environment
			.getExternalStorageDirectory() + "/" + APP_SHORT_NAME;
	/**
	 * With the usual "/data" data directory this gives
	 * "/data/data/com.priravia.weighttrackerfree/databases", where RestoreDatabaseFileTask reads
	 * and renames the live database file.
	 */
	public static final String DATABASE_DIRECTORY = Environment
			.getDataDirectory() + "/data/com.priravia.weighttrackerfree/databases";
	/**
	 * Evaluates to "i7WeightTrackerBackups".
	 */
	public static final String BACKUP_DB_NAME = APP_SHORT_NAME + "Backups";

	// Constants for use in startActivityForResult
	public static final int REQUEST_CODE_FOR_IMPORT_LIBRA_ACTIVITY = 2001;

	/**
	 * Set to true by doPart2 after an upgrade that needs no migration, then read and reset to
	 * false by showUpdateInfo.
	 */
	public static final String UPDATE_INFO_KEY = "ShowUpdateInfo";
	/**
	 * Auto-unboxed when passed to getBoolean, so a missing key reads as false and no dialog is
	 * shown.
	 */
	public static final Boolean UPDATE_INFO_DEFAULT = false;

	/**
	 * Set in doPart2 and read later by the migration task's onPostExecute, so it must be assigned
	 * before migrateWeightEntriesFromV1toV2 starts.
	 */
	private String strBuildTime;
	/**
	 * Taken from the SEND intent's EXTRA_STREAM in importCSVFile.
	 */
	protected Uri mUriToImport;
	/**
	 * Taken from the VIEW intent's data in restoreDatabaseFile and read again on the background
	 * thread by RestoreDatabaseFileTask.
	 */
	protected Uri mUriToRestore;

	// Member vars for AppInfo
	private Cursor mAICursor;

	// Class to facilitate DB access
	private DBAdapter mDbHelper;

	// Member vars for active tab after OR during start
	private TabHost mtabHost;
	/**
	 * Updated by the tab-change listener, saved by updateActivityState in onPause, onDestroy and
	 * on every tab change, and reloaded by getActivityState.
	 */
	private int mActiveTab;
	private SharedPreferences mPrefs;
	/**
	 * Captured in onCreate and compared in onResume to detect a theme change made while this
	 * activity was in the background.
	 */
	private String mInitialTheme;

	// Members for Licensing Information
	private String mDeviceId = "";
	/**
	 * Built in processLicenseCheck and read by logLicenseStatus for version, last response and
	 * timestamps. It stays null on start-up paths that skip doPart3.
	 */
	public ServerManagedPolicy mServerManagedPolicy;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	/**
	 * Written only by MyLicenseCheckerCallback. It is true for allow and application-error results
	 * and false for dontAllow.
	 */
	public boolean mLicenseOK = false;
	/**
	 * Holds the formatted application-error message. It stays empty for allow and dontAllow.
	 */
	public String mLicenseResult = "";

	// Analytics
	GoogleAnalyticsTracker mGATracker;

	// For Unit !!!
	private BigNumberAdapter mBNA;

	/**
	 * Rebuilt on each logLicenseStatus call to read the name, sex and age that are reported.
	 */
	private User mUser;
	private SharedPreferences mPrefsForUpdate;

	/**
	 * Serves both as the Log tag and as the custom-data key under which logLicenseStatus stores
	 * its report.
	 */
	public static final String TAG_LICENSE_CHECK = "i7WT License Check";

	// Replace with your own random salt
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	/**
	 * Passed to LicenseChecker in processLicenseCheck as the key for checking license responses.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY"; // Put your key here

	/**
	 * The theme is applied before super.onCreate so it takes effect for this activity's window.
	 * The VIEW and SEND branches return early because the restore and import paths call doPart2
	 * themselves when their work ends.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Theme.setTheme(this);
		// The chosen theme is remembered so onResume can compare it later.
		mInitialTheme = Theme.getChosenTheme(this);
		super.onCreate(savedInstanceState);

		File exportDir = new File(WORKING_DIRECTORY);
		// A missing folder is created up front. A SecurityException is only logged, so start-up
		// continues without the folder.
		if (!exportDir.exists()) {
			try {
				exportDir.mkdirs();
			} catch (SecurityException se) {
				Log.e(TAG, se.getMessage(), se);
			}
		}

		// Started here and stopped in onStop.
		mGATracker = GATracker.start(getApplication());

		// Loads the saved tab index before any tabs exist, so createTabs can select it.
		getActivityState();

		// A launch without an action, or with any action other than VIEW or SEND, goes straight to
		// the normal start-up chain.
		String strAction = getIntent().getAction();
		if (strAction != null) {
			Log.i(TAG, "strAction: " + strAction);
			// Did the activity wake up due to a view of a file to be restored?
			// onCreate
			if (strAction.equals(Intent.ACTION_VIEW)) {
				restoreDatabaseFile();
				return;
			}
			// Did the activity wake up due to a request for import?
			// onCreate
			else if (strAction.equals(Intent.ACTION_SEND)) {
				importCSVFile();
				return;
			}
		}
		doPart2();
	}

	protected void doPart2() {
		// The appinfo table is created if needed before it is queried. A first install still gets
		// an empty result, and that empty result selects the first-install branch.
		mDbHelper = DBAdapter.getInstance(this);
		mDbHelper.createAppInfoTable();

		mAICursor = mDbHelper.fetchAppInfo();
		// The activity manages the cursor until doPart4 stops managing it and closes it.
		startManagingCursor(mAICursor);
		strBuildTime = Build.getBuildTime();

		// An empty table means a first install: the current build time is stored as the single row
		// and the full start-up runs. A row count above one matches neither branch, so nothing
		// further runs and no tabs are built.
		if (mAICursor.getCount() == 0) {
			// Done when the app is installed for the first time
			ContentValues contentValues = new ContentValues();

			contentValues.put("app_buildtime", strBuildTime);
			mDbHelper.insertEntry("appinfo", contentValues);
			doPart3();
		} else if (mAICursor.getCount() == 1) {
			mAICursor.moveToFirst();

			int idxTimeStamp = mAICursor
					.getColumnIndex("app_buildtime");
			// The stored build time of the last start is compared with Build.getBuildTime() to
			// tell an unchanged build from an upgrade.
			String strStoredTimeStamp = mAICursor.getString(idxTimeStamp);

			// Quiet exit if both timestamps match
			if (strStoredTimeStamp.equals(strBuildTime)) {
				// Close the cursor when done
				doPart4();
				doPart5();

				// If the Time Stamps don't equal => the app has been upgraded
				// on
				// this device
			} else if (!strStoredTimeStamp.equals(strBuildTime)) {
				// On upgrade the weight-table version decides whether a schema migration runs
				// before the rest of start-up.
				int intWeightEntriesVersion = mDbHelper
						.getWeightEntriesDBVersion();
				if (intWeightEntriesVersion == 1) {
					// Upgrade Db from V1 to V2
					migrateWeightEntriesFromV1toV2();
				} else {
					// Store the new time stamp to avoid repeated update act
					mDbHelper.updateAppInfo(strBuildTime);
					doPart3();
					// Raising the flag here lets onResume, which runs after onCreate, show the
					// update dialog during this same launch.
					mPrefsForUpdate = getSharedPreferences(TAG, MODE_PRIVATE);
					SharedPreferences.Editor ed = mPrefsForUpdate.edit();
					ed.putBoolean(UPDATE_INFO_KEY, true);
					ed.commit();
				}
			}
		}
	}

	/**
	 * Order matters: the appinfo cursor is closed first, then the asynchronous license check
	 * starts, the benchmark tables are refilled, and finally recalculation or tab creation runs.
	 */
	protected void doPart3() {
		doPart4();

		processLicenseCheck();
		updateBenchmarks();
		doPart5();
	}

	/**
	 * Called exactly once on each doPart2 path: directly on an unchanged build, or through doPart3
	 * otherwise.
	 */
	protected void doPart4() {
		// Close the cursor when done
		stopManagingCursor(mAICursor);
		mAICursor.close();
	}

	/**
	 * Tabs are always created on the UI thread, either right away or from the recalculation task's
	 * onPostExecute, so nothing after this call may assume the tabs exist yet.
	 */
	protected void doPart5() {
		// Check if a recalculation has to be done
		mDbHelper = DBAdapter.getInstance(this);
		if (mDbHelper.needsRecalc()) {
			// Recalculates derived values for all entries, ENTRIES_ALL, with the dialog flag
			// false. Tab creation waits for the task to finish.
			new CalculateDerivedValuesTaskExt(this,
					R.string.DerivedValuesCalculating,
					R.string.DerivedValuesCalculated,
					R.string.DerivedValuesNotCalculated,
					2, false).execute(mDbHelper,
					CalculateDerivedValuesTask.ENTRIES_ALL);

		} else {
			createTabs();
		}
	}

	/**
	 * Extends the base recalculation task only by what happens after it completes: it raises the
	 * shared re-read flag and then builds the tabs.
	 */
	private class CalculateDerivedValuesTaskExt extends
			CalculateDerivedValuesTask {

		public CalculateDerivedValuesTaskExt(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType, boolean showDialog) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showDialog);
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			super.onPostExecute(returnCode);

			// The flag is raised before createTabs starts the tab activities, whatever return code
			// the base task produced.
			Tools.setDBReRead(true);
			createTabs();
		}

	}

	/**
	 * Each insert method creates its own benchmark table before inserting rows. This runs only on
	 * first install or upgrade, through doPart3.
	 */
	protected void updateBenchmarks() {
		// Enter BMI benchmark values
		mDbHelper = DBAdapter.getInstance(this);
		insertBMIEntries();

		// Enter Fat benchmark values
		insertFatEntries();

		// Enter Waist benchmark values
		insertWaistEntries();

	}

	/**
	 * Reads the activity-private preferences, so the saved tab is kept separately from the app's
	 * default preferences.
	 */
	protected void getActivityState() {
		// Retrieve the last active tab
		mPrefs = getPreferences(MODE_PRIVATE);
		mActiveTab = mPrefs.getInt(TAG + PREFS_ACTIVETAB_KEY,
				PREFS_ACTIVETAB_DEFAULT);
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Pairs with GATracker.start in onCreate. onStart does not restart the tracker.
		GATracker.stop(mGATracker);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the current tab whenever the activity leaves the foreground.
		updateActivityState();
	}

	@Override
	protected void onDestroy() {
		// mChecker exists only if doPart3 ran during this activity's life, hence the null check
		// before releasing it.
		if (mChecker != null) {
			// Release Checker
			mChecker.onDestroy();
		}
		updateActivityState();
		super.onDestroy();
	}

	protected void updateActivityState() {
		// Store the last active tab
		mPrefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt(TAG + PREFS_ACTIVETAB_KEY, mActiveTab);
		ed.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// +++ Theme processing
		String strNewTheme = Theme.getChosenTheme(this);
		// A theme change made elsewhere returns to I7PreStartActivity with CLEAR_TOP and
		// SINGLE_TOP, which removes this activity from above it in the task. The static
		// ENABLE_RESTART flag is set first for that activity to read.
		if (!strNewTheme.endsWith(mInitialTheme)) {
			I7PreStartActivity.ENABLE_RESTART = true;
			// Go back to I7PreStart
			Intent i = new Intent(this, I7PreStartActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
		// --- Theme processing
		getActivityState();
		showUpdateInfo();
	}

	// Shows the update info once after an upgrade: doPart2 sets the flag, this clears it.
	private void showUpdateInfo() {
		mPrefsForUpdate = getSharedPreferences(TAG, MODE_PRIVATE);
		if (!mPrefsForUpdate.getBoolean(UPDATE_INFO_KEY, UPDATE_INFO_DEFAULT)) {
			return;
		}
		// The flag is cleared before the dialog is built, so the dialog appears at most once per
		// upgrade, even if it is later lost without a button press.
		mPrefsForUpdate.edit().putBoolean(UPDATE_INFO_KEY, false).commit();
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.lay_dialog_upgradeinfo);
		dialog.setTitle(R.string.UpdateInfoTitle);
		((TextView) dialog.findViewById(R.id.EdTUpdateInfoVersion))
				.setText(Build.getVersionName());
		((WebView) dialog.findViewById(R.id.WeVUpdateInfoLog))
				.loadUrl("file:///android_asset/Info/"
						+ getString(R.string.InfoUpdateLog) + ".html");
		// One listener serves all three buttons. Rate opens the store link from a string resource,
		// feedback starts SendMailToI7Activity, and every button, including close, dismisses the
		// dialog.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.BtnUpdateInfoRate) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.I7OnAndroidMarket))));
				} else if (v.getId() == R.id.BtnUpdateInfoFeedback) {
					startActivity(new Intent(I7WeightTrackerActivity.this,
							SendMailToI7Activity.class));
				}
				dialog.dismiss();
			}
		};
		dialog.findViewById(R.id.BtnUpdateInfoRate).setOnClickListener(listener);
		dialog.findViewById(R.id.BtnUpdateInfoFeedback).setOnClickListener(listener);
		dialog.findViewById(R.id.BtnUpdateInfoClose).setOnClickListener(listener);
		dialog.show();
	}

	private void processLicenseCheck() {
		// Construct the LicenseCheckerCallback. The library calls this when
		// done.
		mDeviceId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Construct the LicenseChecker with a Policy.
		mServerManagedPolicy = new ServerManagedPolicy(this, new AESObfuscator(
				SALT, getPackageName(), mDeviceId), Build.getVersionName(),
				Build.getVersionCode(), System.currentTimeMillis());
		mChecker = new LicenseChecker(this, mServerManagedPolicy,
				BASE64_PUBLIC_KEY);
		doCheck();
	}

	/**
	 * Each outcome only sets mLicenseOK and writes a report through logLicenseStatus. The
	 * isFinishing branches differ only in the log text, and an application error is treated as
	 * licensed.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				logLicenseStatus("Allow().isFinishing(): License = OK");
				mLicenseOK = true;
				return;
			}
			// Should allow user access.
			logLicenseStatus("Allow(): License = OK");
			mLicenseOK = true;
		}

		public void dontAllow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				logLicenseStatus("dontAllow().isFinishing(): License = NOK");
				mLicenseOK = false;
				return;
			}
			// Should not allow access.
			logLicenseStatus("dontAllow(): License = NOK");
			mLicenseOK = false;
		}

		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				logLicenseStatus("applicationError().isFinishing(): License = OK");
				mLicenseOK = true;
				return;
			}
			// Fills the application_error resource's format argument with the error code. The
			// message is then reported separately, so this outcome produces two reports.
			mLicenseResult = String.format(getString(R.string.application_error),
					errorCode);
			logLicenseStatus("applicationError(): License = OK");
			logLicenseStatus(mLicenseResult);
			mLicenseOK = true;
		}
	}

	/**
	 * The layout must provide the TabHost. The tabs are added in a fixed order, entries, stats,
	 * graphs, summary, at indices 0 to 3, which is the index order mActiveTab refers to.
	 */
	private void createTabs() {
		setContentView(R.layout.main);

		// Retrieve TabHost
		mtabHost = getTabHost();

		mtabHost.addTab(createTabSpec(
				mtabHost,
				"entries",
				new Intent().setClass(this, EntriesActivity.class),
				R.string.Entries, Theme.getThemeDrawableId(this,
						Theme.DRAWABLE_TAB_ENTRIES)));

		mtabHost.addTab(createTabSpec(
				mtabHost,
				"stats",
				new Intent().setClass(this, StatsActivity.class),
				R.string.Stats,
				Theme.getThemeDrawableId(this, Theme.DRAWABLE_TAB_STATS)));

		mtabHost.addTab(createTabSpec(
				mtabHost,
				"graphs",
				new Intent().setClass(this, GraphsActivity.class),
				R.string.Graphs,
				Theme.getThemeDrawableId(this, Theme.DRAWABLE_TAB_GRAPHS)));

		mtabHost.addTab(createTabSpec(
				mtabHost,
				"summary",
				new Intent().setClass(this, SummaryActivity.class),
				R.string.Summary,
				Theme.getThemeDrawableId(this, Theme.DRAWABLE_TAB_SUMMARY)));

		// For example, a saved index of 2 opens graphs. The listener is attached only afterwards,
		// so this initial selection does not trigger a save.
		mtabHost.setCurrentTab(mActiveTab);

		// Set the listener for tab changes
		mtabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// update the active tab
				mActiveTab = mtabHost.getCurrentTab();
				updateActivityState();
			}
		});
	}

	// Create a Tab Spec from the parameters
	private TabHost.TabSpec createTabSpec(TabHost host, String tag,
			Intent intent, int textString, int icon) {
		// The indicator is a custom inflated view rather than a text label. The tag strings
		// "entries", "stats", "graphs" and "summary" identify the tabs.
		View tabview = createTabView(host.getContext(),
				getString(textString), icon);
		return host.newTabSpec(tag)
				.setIndicator(tabview).setContent(intent);
	}

	// Inflate a new View with Text and Icon
	private View createTabView(final Context context, final String text,
			final int icon) {
		// Inflates lay_tab without a parent and sets its tabsIcon image from the theme-dependent
		// drawable id.
		View view = LayoutInflater.from(context)
				.inflate(R.layout.lay_tab, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
		iv.setImageDrawable(getResources().getDrawable(icon));
		return view;
	}

	// Create the BMI Entries Page
	private void insertBMIEntries() {
		// 4 significant digits, rounding half up
		MathContext mc = new MathContext(4);
		// The eight rows span BMI from 0 to 999.99 in consecutive bands, each band starting 0.01
		// above the previous upper bound, such as 18.49 then 18.50. Bounds come from double
		// literals rounded to 4 significant digits, so 15.99 stays 15.99 but 999.99 becomes
		// 1.000E+3.
		mDbHelper.createBMIBenchmarkTable();

		// Underweight
		mDbHelper.insertBMIEntry(
				getString(R.string.SummaryBMIUnderweight_III_key),
				new BigDecimal(0.00, mc), new BigDecimal(15.99, mc),
				R.string.SummaryBMIUnderweight_III);

		mDbHelper.insertBMIEntry(
				getString(R.string.SummaryBMIUnderweight_II_key),
				new BigDecimal(16.00, mc), new BigDecimal(16.99, mc),
				R.string.SummaryBMIUnderweight_II);

		mDbHelper.insertBMIEntry(
				getString(R.string.SummaryBMIUnderweight_I_key),
				new BigDecimal(17.00, mc), new BigDecimal(18.49, mc),
				R.string.SummaryBMIUnderweight_I);

		// Normal
		mDbHelper.insertBMIEntry(getString(R.string.SummaryBMINormal_key),
				new BigDecimal(18.50, mc), new BigDecimal(24.99, mc),
				R.string.SummaryBMINormal);

		// Overweight
		mDbHelper.insertBMIEntry(getString(R.string.SummaryBMIOverweight_key),
				new BigDecimal(25.00, mc), new BigDecimal(29.99, mc),
				R.string.SummaryBMIOverweight);

		// Obese I
		mDbHelper.insertBMIEntry(getString(R.string.SummaryBMIObese_I_key),
				new BigDecimal(30.00, mc), new BigDecimal(34.99, mc),
				R.string.SummaryBMIObese_I);

		// Obese II
		mDbHelper.insertBMIEntry(getString(R.string.SummaryBMIObese_II_key),
				new BigDecimal(35.00, mc), new BigDecimal(39.99, mc),
				R.string.SummaryBMIObese_II);

		// Obese III
		mDbHelper.insertBMIEntry(getString(R.string.SummaryBMIObese_III_key),
				new BigDecimal(40.00, mc), new BigDecimal(999.99, mc),
				R.string.SummaryBMIObese_III);
	}

	// Create the Entries for the Fat Benchmark Data
	private void insertFatEntries() {
		// 4 significant digits, rounding half up
		MathContext mc = new MathContext(4);
		// Each row holds sex, an age range from string literals, a category key, a fat range and a
		// label resource. Each sex has five age bands of six categories, 60 rows in all. Double
		// bounds are rounded to 4 digits, such as 9.99 to 9.990.
		mDbHelper.createFatBenchmarkTable();

		// Female

		mDbHelper.insertFatEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(9.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(10.00, mc), new BigDecimal(13.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(14.00, mc), new BigDecimal(20.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(21.00, mc), new BigDecimal(22.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(23.00, mc), new BigDecimal(26.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(27, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		mDbHelper.insertFatEntry("F", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(9.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(10.00, mc), new BigDecimal(14.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(15.00, mc), new BigDecimal(21.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("F", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(22.00, mc), new BigDecimal(23.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("F", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(24.00, mc), new BigDecimal(27.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("F", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(28, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		// For females aged 30.0 to 39.9 the fat bands are 0–9.99, 10–15.99, 16–22.99, 23–24.99,
		// 25–28.99 and 29–99.99, so a value of 24 falls in the fitness row.
		mDbHelper.insertFatEntry("F", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(9.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(10.00, mc), new BigDecimal(15.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(16.00, mc), new BigDecimal(22.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("F", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(23.00, mc), new BigDecimal(24.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("F", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(25.00, mc), new BigDecimal(28.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("F", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(29, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		mDbHelper.insertFatEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(9.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(10.00, mc), new BigDecimal(16.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(17.00, mc), new BigDecimal(23.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(24.00, mc), new BigDecimal(25.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(26.00, mc), new BigDecimal(29.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(30, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		// The last age band reaches 129.9. Across the female bands the essential upper bound rises
		// from 13.99 to 17.99 and the obese lower bound from 27 to 31, one step per band.
		mDbHelper.insertFatEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(9.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(10.00, mc), new BigDecimal(17.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(18.00, mc), new BigDecimal(24.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(25.00, mc), new BigDecimal(26.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(27.00, mc), new BigDecimal(30.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(31, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		// Male

		mDbHelper.insertFatEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(1.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(2.00, mc), new BigDecimal(5.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(6.00, mc), new BigDecimal(13.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(14.00, mc), new BigDecimal(17.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(18.00, mc), new BigDecimal(24.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("19.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(25, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		mDbHelper.insertFatEntry("M", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(2.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(3.00, mc), new BigDecimal(6.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(7.00, mc), new BigDecimal(14.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("M", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(15.00, mc), new BigDecimal(18.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("M", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(19.00, mc), new BigDecimal(25.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("M", new BigDecimal("20.0", mc),
				new BigDecimal("29.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(26, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		mDbHelper.insertFatEntry("M", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(3.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(4.00, mc), new BigDecimal(7.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(8.00, mc), new BigDecimal(15.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("M", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(16.00, mc), new BigDecimal(19.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("M", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(20.00, mc), new BigDecimal(26.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("M", new BigDecimal("30.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(27, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		mDbHelper.insertFatEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(4.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(5.00, mc), new BigDecimal(8.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(9.00, mc), new BigDecimal(16.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(17.00, mc), new BigDecimal(20.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(21.00, mc), new BigDecimal(27.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(28, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);

		mDbHelper.insertFatEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatBelowEssential_key),
				new BigDecimal(00.00, mc), new BigDecimal(5.99, mc),
				R.string.SummaryFatBelowEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatEssential_key),
				new BigDecimal(6.00, mc), new BigDecimal(9.99, mc),
				R.string.SummaryFatEssential);

		mDbHelper.insertFatEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatAthletes_key),
				new BigDecimal(10.00, mc), new BigDecimal(17.99, mc),
				R.string.SummaryFatAthletes);

		mDbHelper.insertFatEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatFitness_key),
				new BigDecimal(18.00, mc), new BigDecimal(21.99, mc),
				R.string.SummaryFatFitness);

		mDbHelper.insertFatEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatAverage_key),
				new BigDecimal(22.00, mc), new BigDecimal(28.99, mc),
				R.string.SummaryFatAverage);

		mDbHelper.insertFatEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryFatObese_key),
				new BigDecimal(29, mc), new BigDecimal(99.99, mc),
				R.string.SummaryFatObese);
	}

	// Create the Entries for the Waist Benchmark Data
	private void insertWaistEntries() {
		// 4 significant digits, rounding half up
		MathContext mc = new MathContext(4);
		// Each sex gets three age bands with an OK row and a Critical row each, 12 rows in total.
		// Male and female values are identical, with OK ending at 0.5, 0.55 and 0.6 as age rises.
		mDbHelper.createWaistBenchmarkTable();

		// Female

		mDbHelper.insertWaistEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryWaistOK_key),
				new BigDecimal(00.00, mc), new BigDecimal(0.5, mc),
				R.string.SummaryWaistOK);

		// Critical starts 0.0001 above the OK upper bound. 0.5001 needs exactly 4 significant
		// digits, so rounding keeps it unchanged, while the double 0.55 rounds to 0.5500.
		mDbHelper.insertWaistEntry("F", new BigDecimal("0.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryWaistCritical_key), new BigDecimal(
						0.5001, mc), new BigDecimal(99.99, mc),
				R.string.SummaryWaistCritical);

		mDbHelper.insertWaistEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryWaistOK_key),
				new BigDecimal(00.00, mc), new BigDecimal(0.55, mc),
				R.string.SummaryWaistOK);

		mDbHelper.insertWaistEntry("F", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryWaistCritical_key), new BigDecimal(
						0.5501, mc), new BigDecimal(99.99, mc),
				R.string.SummaryWaistCritical);

		mDbHelper.insertWaistEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryWaistOK_key),
				new BigDecimal(00.00, mc), new BigDecimal(0.6, mc),
				R.string.SummaryWaistOK);

		mDbHelper.insertWaistEntry("F", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryWaistCritical_key), new BigDecimal(
						0.6001, mc), new BigDecimal(99.99, mc),
				R.string.SummaryWaistCritical);

		// Male

		mDbHelper.insertWaistEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryWaistOK_key),
				new BigDecimal(00.00, mc), new BigDecimal(0.5, mc),
				R.string.SummaryWaistOK);

		mDbHelper.insertWaistEntry("M", new BigDecimal("0.0", mc),
				new BigDecimal("39.9", mc),
				getString(R.string.SummaryWaistCritical_key), new BigDecimal(
						0.5001, mc), new BigDecimal(99.99, mc),
				R.string.SummaryWaistCritical);

		mDbHelper.insertWaistEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryWaistOK_key),
				new BigDecimal(00.00, mc), new BigDecimal(0.55, mc),
				R.string.SummaryWaistOK);

		mDbHelper.insertWaistEntry("M", new BigDecimal("40.0", mc),
				new BigDecimal("49.9", mc),
				getString(R.string.SummaryWaistCritical_key), new BigDecimal(
						0.5501, mc), new BigDecimal(99.99, mc),
				R.string.SummaryWaistCritical);

		mDbHelper.insertWaistEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryWaistOK_key),
				new BigDecimal(00.00, mc), new BigDecimal(0.6, mc),
				R.string.SummaryWaistOK);

		mDbHelper.insertWaistEntry("M", new BigDecimal("50.0", mc),
				new BigDecimal("129.9", mc),
				getString(R.string.SummaryWaistCritical_key), new BigDecimal(
						0.6001, mc), new BigDecimal(99.99, mc),
				R.string.SummaryWaistCritical);
	}

	// Start the License Check
	private void doCheck() {
		// Returns at once. The result arrives later through one of the MyLicenseCheckerCallback
		// methods.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Builds a multi-line report with the policy's version name and code, last response,
	 * first-check and expiry times, device id, the user's first and family names and the
	 * strWithingsActive flag. It stores the report as error-reporter custom data and sends it as a
	 * silent report, then sends user and settings values to the analytics tracker.
	 */
	private void logLicenseStatus(String msg) {
		Date datTimeStampFirstCheck = new Date(
				mServerManagedPolicy.getTimeStampFirstCheck());
		Date datTimeStampFreeUsageExpiration = new Date(
				mServerManagedPolicy.getTimeStampFreeUsageExpiration());

		// Uses the default locale's date-time format for both policy timestamps.
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
				.getDateTimeInstance();

		mDbHelper = DBAdapter.getInstance(this);
		mUser = new User(this, mDbHelper);
		String strWithingsActive;
		// Converts the boolean to "yes" or "no" so the same text goes into the report and the
		// analytics values.
		if (Utils.isWithingsActive(this)) {
			strWithingsActive = "yes";
		} else {
			strWithingsActive = "no";
		}

		Log.i(I7WeightTrackerActivity.TAG_LICENSE_CHECK, msg);
		ErrorReporter
				.getInstance()
				.putCustomData(
						I7WeightTrackerActivity.TAG_LICENSE_CHECK,
						msg + "\nVeN: "
								+ mServerManagedPolicy.getVersionName()
								+ "\nVeC: "
								+ mServerManagedPolicy.getVersionCode()
								+ "\nLic: "
								+ mServerManagedPolicy.getLastResponse()
								+ "\nFstC: " + sdf.format(datTimeStampFirstCheck)
								+ "\nExp: "
								+ sdf.format(datTimeStampFreeUsageExpiration)
								+ "\nDID: " + mDeviceId + "\nVN: "
								+ mUser.getFirstName() + "\nNN: "
								+ mUser.getFamilyName() + "\nWA: "
								+ strWithingsActive);
		// Sends a report carrying the custom data just set without throwing anything, so the
		// license outcome is recorded without a crash.
		ErrorReporter.getInstance().handleSilentException(null);

		GATracker.trackValue(this, mGATracker, TAG, "Gender: "
				+ mUser.getSex());
		GATracker.trackValue(this, mGATracker, TAG, "Age: "
				+ Integer.toString(mUser.getAge()));
		GATracker.trackValue(this, mGATracker, TAG, "Withings: "
				+ strWithingsActive);

		GATracker.trackBasics(this, mGATracker, "Gender: " + mUser.getSex());
		GATracker.trackBasics(this, mGATracker, "Age: "
				+ Integer.toString(mUser.getAge()));
		GATracker.trackBasics(this, mGATracker, "Withings: "
				+ strWithingsActive);
		GATracker.trackBasics(this, mGATracker, "Version: "
				+ Build.getVersionName());
		GATracker.trackBasics(this, mGATracker, "Function Fat: "
				+ (new Boolean(Preference.isFatDataActive())).toString());
		GATracker.trackBasics(this, mGATracker, "Function Waist: "
				+ (new Boolean(Preference.isWaistDataActive())).toString());
		// The adapter supplies the unit names reported for weight, height, waist and energy.
		mBNA = new BigNumberAdapter(this);
		GATracker.trackBasics(this, mGATracker,
				"Unit Weight: " + mBNA.getUnitForWeight());
		GATracker.trackBasics(this, mGATracker,
				"Unit Height: " + mBNA.getUnitForHeight());
		GATracker.trackBasics(this, mGATracker,
				"Unit Waist: " + mBNA.getUnitForWaist());
		GATracker.trackBasics(this, mGATracker,
				"Unit Energy: " + mBNA.getUnitForEnergy());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Reads the "preference_confirmations" key from the default shared preferences and reports
		// false when it is missing.
		GATracker.trackBasics(this, mGATracker, "Preference Confirmation: "
				+ (new Boolean(prefs.getBoolean("preference_confirmations",
						false))).toString());

	}

	private void migrateWeightEntriesFromV1toV2() {
		// The helper and a failure message are passed as task parameters. The final argument asks
		// the base task to show a confirmation on success.
		new MigrateWeightEntriesFromV1toV2Task(this, R.string.UpgradeNeeded,
				R.string.UpgradeOK, R.string.UpgradeFailed,
				2, true).execute(mDbHelper,
				getString(R.string.UpgradeFailed));

	}

	/**
	 * Moves the old table aside under the name weightentries_v1, creates the current table, and
	 * copies the rows across in ascending datetime order with progress updates. Its completion
	 * step then resumes start-up.
	 */
	class MigrateWeightEntriesFromV1toV2Task extends BaseAsyncTask {

		public MigrateWeightEntriesFromV1toV2Task(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType,
				boolean showPositiveConfirmation) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showPositiveConfirmation);
		}

		protected Integer doInBackground(Object... params) {
			// This local shadows the activity field for doInBackground only. onPostExecute below
			// uses the activity's mDbHelper.
			DBAdapter mDbHelper = (DBAdapter) params[0];
			SQLiteDatabase mDb = mDbHelper.getDB();

			// The rename must come first so createWeightEntriesTable can create the new table
			// under the original name.
			mDb.execSQL("ALTER TABLE weightentries RENAME TO weightentries_v1");

			mDbHelper.createWeightEntriesTable();

			// rowid is selected but not copied, so SQLite gives each copied row a new rowid in
			// insertion order, which follows datetime order.
			Cursor curWeightEntriesV1 = mDb.rawQuery("SELECT rowid"
					+ ", userid, datetime, weight, fat, waist, note"
					+ " FROM weightentries_v1 ORDER BY datetime ASC", null);

			curWeightEntriesV1.moveToFirst();

			// Progress max is the row count. Indices 0 to count−1 are published, one per copied
			// row.
			mDialProgress.setMax(curWeightEntriesV1.getCount());

			ContentValues initialValues;

			// An empty old table skips the loop, leaving an empty new table and a return code of
			// 0.
			if (curWeightEntriesV1.getCount() > 0) {
				// The loop is driven by the count, not by moveToNext's result, so the cursor must
				// start on the first row.
				for (int i = 0; i < curWeightEntriesV1.getCount(); i++) {
					initialValues = new ContentValues();
					initialValues.put(
							"userid",
							curWeightEntriesV1.getInt(curWeightEntriesV1
									.getColumnIndex("userid")));
					initialValues.put(
							"datetime",
							curWeightEntriesV1.getLong(curWeightEntriesV1
									.getColumnIndex("datetime")));
					initialValues
							.put("weight",
									curWeightEntriesV1
											.getDouble(curWeightEntriesV1
													.getColumnIndex("weight")));
					initialValues.put(
							"fat",
							curWeightEntriesV1.getDouble(curWeightEntriesV1
									.getColumnIndex("fat")));
					initialValues.put(
							"waist",
							curWeightEntriesV1.getDouble(curWeightEntriesV1
									.getColumnIndex("waist")));
					initialValues.put("note",
							curWeightEntriesV1.getString(curWeightEntriesV1
									.getColumnIndex("Note")));

					mDb.insert("weightentries", null, initialValues);
					publishProgress(i);
					curWeightEntriesV1.moveToNext();
				}
			}
			curWeightEntriesV1.close();
			return 0;
		}

		/**
		 * The recalculation flag is raised whatever the return code. Only a return code of 0
		 * stores the build time and continues start-up through doPart3. Any other code leaves
		 * start-up stopped here.
		 */
		@Override
		protected void onPostExecute(Integer intReturnCode) {
			super.onPostExecute(intReturnCode);
			Tools.setDBReCalc(true);
			if (intReturnCode == 0) {
				// Store the new time stamp to avoid upgrade running again
				mDbHelper.updateAppInfo(strBuildTime);
				doPart3();
			}
		}

	}

	private void restoreDatabaseFile() {

		// Without data in the VIEW intent the normal start-up runs instead.
		mUriToRestore = getIntent().getData();

		if (mUriToRestore == null) {
			doPart2();
		} else {
			Log.i(TAG, "mUriToRestore: " + mUriToRestore.toString());
			GATracker.trackValue(this, mGATracker, TAG, "restoreDatabaseFile");
			// Without external storage the user sees an alert and the normal start-up runs.
			if (Tools.isExternalStorageAvailable()) {
				new RestoreDatabaseFileTask(this, R.string.Restoring,
						R.string.RestoreOK, R.string.RestoreFailed,
						1, true).execute(this);
			} else {
				Tools.showAlertDialog(this, R.string.NoExternalStorageForBackup);
				doPart2();
			}
		}
	}

	/**
	 * Copies the chosen file to "<name>_restored" beside the live database, renames the live file
	 * to "<name>_copy", and renames the restored file to the live name. Its completion step
	 * reopens the database and resumes start-up.
	 */
	private class RestoreDatabaseFileTask extends BaseAsyncTask {

		public RestoreDatabaseFileTask(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType,
				boolean showPositiveConfirmation) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showPositiveConfirmation);
		}

		protected Integer doInBackground(Object... params) {
			Context mContext = (Context) params[0];

			// Assigns the activity's mDbHelper field from the background thread. onPostExecute
			// uses this field to reopen the database.
			mDbHelper = DBAdapter.getInstance(mContext);

			File dbFileToRestoreDestination = new File(DATABASE_DIRECTORY
					+ "/" + mDbHelper.getDatabaseName() + "_restored");
			File dbFileOriginal = new File(DATABASE_DIRECTORY + "/"
					+ mDbHelper.getDatabaseName());
			File dbFileOriginalCopy = new File(DATABASE_DIRECTORY + "/"
					+ mDbHelper.getDatabaseName() + "_copy");

			File dbFileToRestoreSource = new File(mUriToRestore.getPath());
			try {
				// Only a backup in the app's working folder replaces the database.
				if (!new File(WORKING_DIRECTORY).getCanonicalPath().equals(
						dbFileToRestoreSource.getCanonicalFile().getParent()))
					return -1;
				// A leftover file from an earlier attempt is removed so the copy starts from an
				// empty file.
				dbFileToRestoreDestination.delete();
				dbFileToRestoreDestination.createNewFile();

				copyFile(dbFileToRestoreSource, dbFileToRestoreDestination);

				// The live file is renamed to the copy name before the restored file takes its
				// place.
				dbFileOriginal.renameTo(dbFileOriginalCopy);
				dbFileToRestoreDestination.renameTo(dbFileOriginal);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			}

			Log.d(TAG, "Restored " + mUriToRestore.toString());
			return 0;
		}

		@Override
		protected void onPostExecute(Integer intReturnCode) {
			// The database is reopened and the re-read flag raised even after a −1 result, and
			// start-up then continues through doPart2.
			super.onPostExecute(intReturnCode);
			mDbHelper.reopen();
			Tools.setDBReRead(true);
			doPart2();

		}

		/**
		 * Copies the file in one transferTo call from position 0 for the source's current size.
		 * Both channels are closed in the finally block, which also closes their streams.
		 */
		private void copyFile(File src, File dst) throws IOException {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			try {
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}

	}

	/**
	 * Only a SEND intent whose EXTRA_STREAM path contains "Libra/Libra_database_" is handed to
	 * ImportLibraActivity, with the path in the "FileToImport" extra. Every other case, including
	 * missing extras, starts up normally.
	 */
	private void importCSVFile() {
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		if (extras == null) {
			doPart2();
		} else {
			mUriToImport = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			if (mUriToImport == null) {
				doPart2();
			} else {
				String file = mUriToImport.getPath();
				if (file.contains("Libra/Libra_database_")) {
					Log.i(TAG, "mUriToImport: " + mUriToImport.toString());
					GATracker.trackValue(this, mGATracker, TAG, "impLibra");
					Intent intentEntryActivity = new Intent(this,
							ImportLibraActivity.class);
					Bundle bndlEntryActivity = new Bundle();
					bndlEntryActivity.putString("FileToImport", file);
					intentEntryActivity.putExtras(bndlEntryActivity);
					// Start-up pauses here and resumes in onActivityResult when the import
					// activity returns.
					startActivityForResult(
							intentEntryActivity.setClass(this,
									ImportLibraActivity.class),
							REQUEST_CODE_FOR_IMPORT_LIBRA_ACTIVITY);
				} else {
					doPart2();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches call doPart2, so start-up resumes for every request code and result,
		// whether or not the import succeeded.
		if (requestCode == REQUEST_CODE_FOR_IMPORT_LIBRA_ACTIVITY
				&& resultCode == RESULT_OK) {
			doPart2();
		} else {
			doPart2();
		}
	}

}
