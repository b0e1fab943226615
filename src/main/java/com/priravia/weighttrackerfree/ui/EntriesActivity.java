/*
 * Shows the user's weight entries grouped by calendar month in an expandable list, with the
 * remaining distance to the target weight, fat and waist above it, and handles adding, editing,
 * deleting, CSV sharing, backup, restore and remote sync of entries. readEntriesForListView reads
 * every row in ascending time order, inside a transaction, into omMonths. prepareListView runs
 * from onResume through prepareView; it reverses that array when the chosen sort order differs
 * from the current one and binds a new EntriesPerMonthAdapter. Edits, deletes, syncs and restores
 * all end in an async task whose onPostExecute rereads and rebinds the list. The sort order and
 * the set of expanded months persist in this activity's private SharedPreferences.
 */
package com.priravia.weighttrackerfree.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.ads.AdView;
import com.priravia.access.withings.API;
import com.priravia.access.withings.SyncUserTask;
import com.priravia.access.withings.Utils;
import com.priravia.base.Ads;
import com.priravia.base.BaseAsyncTask;
import com.priravia.base.BaseTabActivity;
import com.priravia.base.Preference;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.data.DBAdapter;
import com.priravia.weighttrackerfree.data.DBAdapterBackup;
import com.priravia.weighttrackerfree.task.CalculateDerivedValuesTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity registers itself as the click listener for its buttons and as the group-click,
 * child-click and context-menu listener of the list in setLayout, so every callback below runs on
 * the activity instance.
 */
public class EntriesActivity extends BaseTabActivity implements
		View.OnClickListener, View.OnCreateContextMenuListener,
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {


	/**
	 * Used as the log tag and as the prefix of the sort order preference key,
	 * "EntriesActivitySortOrder".
	 */
	private static final String TAG = "EntriesActivity";

	private static final String PREFS_SORTORDER_KEY = "SortOrder";
	/**
	 * 2 means the list is shown reversed, newest first: readEntriesForListView always builds
	 * ascending order and marks it as 1, so a chosen value of 2 makes prepareListView invert the
	 * months.
	 */
	private static final int PREFS_SORTORDER_DEFAULT = 2;

	// activities
	private static final int REQUEST_CODE_FOR_ENTRY_ACTIVITY = 2002;
	public static final int REQUEST_CODE_FOR_VOICE_RECOGNITION = 2001;

	/**
	 * Id of the unlicensed dialog built in onCreateDialog.
	 */
	private static final int DIALOG_NO_LICENSE_ID = 100;

	// menu items
	private static final int MENU_CHANGE_SORT_ORDER = 1001;
	private static final int MENU_SHARE_CSV = 1002;
	private static final int MENU_BACKUP_DB = 1003;
	private static final int MENU_RESTORE_DB = 1004;

	// context menus
	private static final int SINGLE_ENTRY_EDIT_ID = 201;
	/**
	 * Ids of the edit and delete items added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private static final int SINGLE_ENTRY_DELETE_ID = 202;

	// layout elements
	private ImageButton btnNewEntry;
	private ImageButton btnInfo;
	private ImageButton btnWithingsSyncNew;
	private ImageButton btnWithingsSyncAll;
	private TextView tevFatToTargetLabel;
	private TextView tevWaistToTargetLabel;
	private TextView tevWeightToTarget;
	private TextView tevFatToTarget;
	private TextView tevWaistToTarget;
	private TextView tevEntriesColFat;
	private TextView tevEntriesColWaist;
	private TextView tevEntriesColEnergyBalance;
	private TextView teVEntriesColWeightFat;
	private TextView teVEntriesColWeightNonFat;
	private LinearLayout lilAdBannerContainer;
	private LinearLayout lilTabBodyEntriesFooter;

	/**
	 * Bound anew to an EntriesPerMonthAdapter on every prepareListView call; callbacks cast its
	 * adapter back to that type.
	 */
	private ExpandableListView exLEntries;

	// defines per user
	private int mSortOrderList;
	/**
	 * The order the user asked for (1 as read, 2 reversed), while mSortOrderList holds the order
	 * omMonths has now; prepareListView inverts omMonths only when the two differ, then makes them
	 * equal.
	 */
	private int mSortOrderChoosen;
	/**
	 * Each is the target minus the latest stored value, set in readEntriesForListView; for
	 * example, a target weight of 70 and a last weight of 75.5 give -5.5.
	 */
	private BigNumber bnWeightToTarget;
	private BigNumber bnFatToTarget;
	private BigNumber bnWaistToTarget;
	/**
	 * Month groups handed to the adapter, in the order recorded by mSortOrderList.
	 */
	private OneMonth[] omMonths;
	/**
	 * Assigned in getActivityState and updateActivityState; holds the sort order plus one long per
	 * expanded month, keyed by the month's display name.
	 */
	private SharedPreferences mPrefs;

	// statistics
	private Statistics mStatistics;
	private NumberFormat numberFormatBMIEntry;
	private NumberFormat numberFormatEnergyEntry;
	private NumberFormat numberFormatWeightEntry;

	private AdView adView;

	/**
	 * Scratch lists that readEntriesForListView replaces with fresh instances on each read before
	 * filling them.
	 */
	private ArrayList<OneMonth> arLMonths = new ArrayList<OneMonth>(1);
	private ArrayList<SingleEntry> arLEntriesPerMonth = new ArrayList<SingleEntry>(
			1);
	/**
	 * Adapter over the backup table, opened separately by the restore chooser, its click handler
	 * and the backup task.
	 */
	private DBAdapterBackup mDbHelperBackup;
	/**
	 * Set by the restore chooser's click handler before RestoreDatabaseFileTask is started; that
	 * task's doInBackground reads it, so it must be assigned first.
	 */
	protected String mFileToRestore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mDbHelper and mUser are inherited and used here before any view exists.
		mStatistics = Statistics.getInstance(this, mDbHelper);
		mStatistics.refreshStatistics();

		// Weight shows exactly one decimal (72.456 becomes 72.5), BMI two and energy none.
		numberFormatWeightEntry = NumberFormat.getNumberInstance();
		numberFormatWeightEntry.setMaximumFractionDigits(1);
		numberFormatWeightEntry.setMinimumFractionDigits(1);
		numberFormatBMIEntry = NumberFormat.getNumberInstance();
		numberFormatBMIEntry.setMaximumFractionDigits(2);
		numberFormatBMIEntry.setMinimumFractionDigits(2);
		numberFormatEnergyEntry = NumberFormat.getNumberInstance();
		numberFormatEnergyEntry.setMaximumFractionDigits(0);
		numberFormatEnergyEntry.setMinimumFractionDigits(0);

		setContentView(R.layout.lay_tab_body_entries);

		// Only loads data; views are looked up and the adapter is bound later by prepareView in
		// onResume.
		readEntriesForListView();
	}

	/**
	 * Clears the button background callbacks on every pause; prepareView finds the views again on
	 * resume.
	 */
	@Override
	protected void onPause() {
		// avoid memory leak
		unbindDrawablesOfButtons();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A global flag set elsewhere asks for a fresh read from the database; it is cleared right
		// after so later resumes skip the read.
		if (Tools.doADBReRead()) {
			readEntriesForListView();
			Tools.setDBReRead(false);
		}
		// Runs on every resume, so the list is rebuilt and the stored expanded months are reopened
		// each time.
		prepareView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// All four items share group 0 and order 0; onOptionsItemSelected tells them apart by item
		// id.
		menu.add(0, MENU_CHANGE_SORT_ORDER, 0, R.string.ChangeSortOrder)
				.setIcon(R.drawable.ic_menu_sort);
		menu.add(0, MENU_SHARE_CSV, 0, R.string.ShareData).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_BACKUP_DB, 0, R.string.BackupData).setIcon(
				R.drawable.ic_menu_export);
		menu.add(0, MENU_RESTORE_DB, 0, R.string.RestoreData).setIcon(
				R.drawable.ic_menu_export);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The packed position encodes whether a group or a child row was long-pressed, and its
		// group and child indices.
		ExpandableListView.ExpandableListContextMenuInfo emi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(emi.packedPosition);
		int grpid = ExpandableListView
				.getPackedPositionGroup(emi.packedPosition);
		int chiid = ExpandableListView
				.getPackedPositionChild(emi.packedPosition);

		// Only entry rows get a menu; a long press on a month header adds nothing, so no edit or
		// delete items exist for it.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			EntriesPerMonthAdapter leAdapter = (EntriesPerMonthAdapter) exLEntries
					.getExpandableListAdapter();
			OneMonth om = (OneMonth) leAdapter.getGroup(grpid);
			SingleEntry se = (SingleEntry) leAdapter.getChild(grpid, chiid);
			// The header shows the month's display name, the day of the month and the time of the
			// entry.
			String strHeaderTitle = om.name + " " + se.strEntryDay + " "
					+ se.strEntryTime;
			menu.setHeaderTitle(strHeaderTitle);
			menu.add(0, SINGLE_ENTRY_EDIT_ID, 0, R.string.EditEntry);
			menu.add(0, SINGLE_ENTRY_DELETE_ID, 1, R.string.DeleteEntry);
		}
	}

	/**
	 * Builds only the unlicensed dialog; any other id yields null. It cannot be cancelled, so the
	 * user must choose buying, which opens the store page for this package, or quitting, which
	 * finishes the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_LICENSE_ID:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.unlicensed_dialog_title)
					.setCancelable(false)
					.setMessage(R.string.unlicensed_dialog_body)
					.setPositiveButton(R.string.buy_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/details?id="
													+ getPackageName()));
									startActivity(marketIntent);
								}
							})
					.setNegativeButton(R.string.quit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_NO_LICENSE_ID:
			break;
		}
	}

	/* Handles item selections */
	@Override
	public void onClick(View view) {
		// Logs the click under the resource entry name of the clicked view's id.
		GATracker.trackClick(this, mGATracker, "EntriesActivity", "Button",
				getResources().getResourceEntryName(view.getId()));

		// Buttons are matched by identity with the fields set in prepareView.
		if (view == btnNewEntry) {
			Intent intentEntryActivity = new Intent(this, EntryActivity.class);
			Bundle bndlEntryActivity = new Bundle();
			// A new entry is sent with zero for user and date. An edit sends user 1 and the entry's
			// time stamp.
			bndlEntryActivity.putInt(EntryActivity.BUNDLE_KEY_REQUEST_CODE, EntryActivity.REQUEST_CODE_NEW_ENTRY);
			bndlEntryActivity.putInt(EntryActivity.BUNDLE_KEY_ENTRY_TO_EDIT_USER_ID, 0);
			bndlEntryActivity.putLong(EntryActivity.BUNDLE_KEY_ENTRY_TO_EDIT_DATETIME, 0L);
			intentEntryActivity.putExtras(bndlEntryActivity);
			// The result comes back to onActivityResult under REQUEST_CODE_FOR_ENTRY_ACTIVITY.
			startActivityForResult(intentEntryActivity.setClass(this,
					EntryActivity.class), REQUEST_CODE_FOR_ENTRY_ACTIVITY);
		} else if (view == btnInfo) {
			startActivity(Tools.startInfoActivity(R.string.InfoEntriesActivity));
		} else if (view == btnWithingsSyncNew) {
			// Fetches only new data: the start time is one past the stored last-sync time stamp,
			// while the second button passes -1L instead. SyncUserTaskExt then triggers
			// recalculation and a reload.
			API mAPI = API.getInstance(this);
			new SyncUserTaskExt(this, R.string.WithingsSyncing,
					R.string.WithingsSyncSucceeded, R.string.WithingsSyncFailed,
					2, true, Utils.getLastSyncTimeStampTo(this) + 1L).execute(
					mAPI, mDbHelper);
		} else if (view == btnWithingsSyncAll) {
			API mAPI = API.getInstance(this);
			new SyncUserTaskExt(this, R.string.WithingsSyncing,
					R.string.WithingsSyncSucceeded, R.string.WithingsSyncFailed,
					2, true, -1L).execute(mAPI, mDbHelper);
		}
	}

	/**
	 * Called before the list toggles the group, so an expanded group is about to collapse and its
	 * key is removed, while a collapsed one is about to open and its group id is stored. Returning
	 * false lets the list do the toggle itself.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		EntriesPerMonthAdapter leAdapter = (EntriesPerMonthAdapter) exLEntries
				.getExpandableListAdapter();
		OneMonth om = (OneMonth) leAdapter.getGroup(groupPosition);
		SharedPreferences.Editor ed = mPrefs.edit();
		if (exLEntries.isGroupExpanded(groupPosition)) {
			ed.remove(om.name);
		} else {
			ed.putLong(om.name, leAdapter.getGroupId(groupPosition));
		}

		ed.commit();
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView list, View item, int group,
			int child, long id) {
		// Shows the entry's note in a dismissable dialog only when the note is non-empty; the
		// click is consumed either way by returning true.
		EntriesPerMonthAdapter leAdapter = (EntriesPerMonthAdapter) list
				.getExpandableListAdapter();
		SingleEntry se = (SingleEntry) leAdapter.getChild(group, child);
		if ((se.strNote != null) && (se.strNote.length() > 0)) {
			AlertDialog.Builder bldNote = new AlertDialog.Builder(this);
			bldNote.setMessage(se.strNote).setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
			AlertDialog aldNote = bldNote.create();
			aldNote.show();
		}
		leAdapter.notifyDataSetInvalidated();
		return true;
	}

	/* Handles Menu choices */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort order flips between 1 and 2 and takes effect at once through prepareListView; it is
		// written to preferences only in updateActivityState.
		switch (item.getItemId()) {
		case MENU_CHANGE_SORT_ORDER:
			GATracker.trackClick(this, mGATracker, "EntriesActivity", "Menu",
					"Change Sort Order");
			if (mSortOrderChoosen == 2) {
				mSortOrderChoosen = 1;
			} else {
				mSortOrderChoosen = 2;
			}
			prepareListView();
			return true;
		case MENU_SHARE_CSV:
			GATracker.trackClick(this, mGATracker, "EntriesActivity", "Menu",
					"Share CSV");
			// Sharing needs external storage and an installed app that accepts ACTION_SEND with
			// text/csv; otherwise an alert explains which one is missing.
			if (Tools.isExternalStorageAvailable()) {
				if (Tools.isIntentAvailable(Intent.ACTION_SEND, "text/csv")) {
					new ShareDatabaseFileTask(this, R.string.Sharing,
							R.string.ShareOK, R.string.ShareFailed,
							2, true).execute();
				} else {
					Tools.showAlertDialog(this, R.string.NoAppToShare);
				}
			} else {
				Tools.showAlertDialog(this,
						R.string.NoExternalStorageForSharingCSV);
			}
			return true;
		case MENU_BACKUP_DB:
			GATracker.trackClick(this, mGATracker, "EntriesActivity", "Menu",
					"Backup DB");
			// Backup writes to external storage, so it is refused with an alert when that is
			// unavailable.
			if (Tools.isExternalStorageAvailable()) {
				new BackupDatabaseFileTask(this, R.string.BackingUp,
						R.string.BackupOK, R.string.BackupFailed,
						1, true).execute();
			} else {
				Tools.showAlertDialog(this, R.string.NoExternalStorageForBackup);
			}
			return true;
		case MENU_RESTORE_DB:
			GATracker.trackClick(this, mGATracker, "EntriesActivity", "Menu",
					"Restore DB");
			// Restore checks storage only after a backup has been chosen in the dialog.
			this.selectBackupFileToRestore();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		ExpandableListView.ExpandableListContextMenuInfo emi = (ExpandableListView.ExpandableListContextMenuInfo) menuItem
				.getMenuInfo();
		int grpid = 0;
		int chiid = 0;
		// Group and child stay 0 unless the long-pressed row was an entry row.
		int type = ExpandableListView.getPackedPositionType(emi.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			grpid = ExpandableListView
					.getPackedPositionGroup(emi.packedPosition);
			chiid = 	ExpandableListView.getPackedPositionChild(emi.packedPosition);
		}

		EntriesPerMonthAdapter leAdapter = (EntriesPerMonthAdapter) exLEntries
				.getExpandableListAdapter();
		// Entries are keyed by user id 1 and their time stamp, which both edit and delete pass on.
		SingleEntry se = (SingleEntry) leAdapter.getChild(grpid, chiid);
		switch (menuItem.getItemId()) {
		case SINGLE_ENTRY_EDIT_ID:
			GATracker.trackClick(this, mGATracker, "EntriesActivity",
					"ContextMenu", "Single Entry Edit");

			Intent intentEntryActivity = new Intent(this, EntryActivity.class);
			Bundle bndlEntryActivity = new Bundle();
			bndlEntryActivity.putInt(EntryActivity.BUNDLE_KEY_REQUEST_CODE, EntryActivity.REQUEST_CODE_EDIT_ENTRY);
			bndlEntryActivity.putInt(EntryActivity.BUNDLE_KEY_ENTRY_TO_EDIT_USER_ID, 1);
			bndlEntryActivity.putLong(EntryActivity.BUNDLE_KEY_ENTRY_TO_EDIT_DATETIME, se.lngDate);
			intentEntryActivity.putExtras(bndlEntryActivity);
			startActivityForResult(intentEntryActivity.setClass(this,
					EntryActivity.class), REQUEST_CODE_FOR_ENTRY_ACTIVITY);
			return true;
		case SINGLE_ENTRY_DELETE_ID:
			GATracker.trackClick(this, mGATracker, "EntriesActivity",
					"ContextMenu", "Single Entry Delete");
			// After the row is deleted, derived values are recalculated starting from the entry
			// returned by getDateToStartRecalFrom for the deleted time; the task's onPostExecute
			// then reloads the list.
			mDbHelper.deleteWeightEntry(1, se.lngDate);
			new CalculateDerivedValuesTaskExt(
					this,
					R.string.DerivedValuesCalculating,
					R.string.DerivedValuesCalculated,
					R.string.DerivedValuesNotCalculated,
					2,
					false).execute(mDbHelper,
					getDateToStartRecalFrom(se.lngDate));
			// Redraws the current adapter at once and refreshes the home screen widget, before the
			// background recalculation has finished.
			leAdapter.notifyDataSetInvalidated();
			Tools.updateWidget2x1();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if ((requestCode == REQUEST_CODE_FOR_ENTRY_ACTIVITY)
				&& (resultCode == Activity.RESULT_OK)) {
			// EntryActivity reports the earliest time affected by the save; -1L is used when the
			// extra is absent.
			long lngDateMarker = intent.getLongExtra(EntryActivity.DATE_TO_START_RECALC, -1L);
			new CalculateDerivedValuesTaskExt(
					this,
					R.string.DerivedValuesCalculating,
					R.string.DerivedValuesCalculated,
					R.string.DerivedValuesNotCalculated,
					2,
					false).execute(mDbHelper,
					getDateToStartRecalFrom(lngDateMarker));
		}
	}

	/**
	 * Reverses both the order of the months and the order of entries inside each month into new
	 * OneMonth objects, leaving the input array as it was. For example, [A(a1,a2), B(b1)] becomes
	 * [B(b1), A(a2,a1)], and applying it twice gives the original order back.
	 */
	private OneMonth[] invertPerMonths(OneMonth[] perMonths) {
		OneMonth[] perMonthsInverted = new OneMonth[perMonths.length];
		int n = 0;
		int m = 0;
		for (int i = perMonths.length - 1; i >= 0; i--) {
			SingleEntry[] singleEntries = perMonths[i].getSingleEntries();
			SingleEntry[] singleEntriesInverted = new SingleEntry[singleEntries.length];
			m = 0;
			for (int j = singleEntries.length - 1; j >= 0; j--) {
				singleEntriesInverted[m] = singleEntries[j];
				m++;
			}
			perMonthsInverted[n] = new OneMonth(perMonths[i].name,
					singleEntriesInverted);
			n++;
		}
		return perMonthsInverted;
	}

	private void prepareView() {
		// find layout elements
		btnNewEntry = (ImageButton) findViewById(R.id.BtnNewEntry);
		btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		lilAdBannerContainer = (LinearLayout) findViewById(R.id.AdBannerContainer);
		tevFatToTargetLabel = (TextView) findViewById(R.id.TeVFatToTargetLabel);
		tevWaistToTargetLabel = (TextView) findViewById(R.id.TeVWaistToTargetLabel);
		tevWeightToTarget = (TextView) findViewById(R.id.TeVWeightToTarget);
		tevFatToTarget = (TextView) findViewById(R.id.TeVFatToTarget);
		tevWaistToTarget = (TextView) findViewById(R.id.TeVWaistToTarget);
		tevEntriesColFat = (TextView) findViewById(R.id.TeVEntriesColFat);
		tevEntriesColWaist = (TextView) findViewById(R.id.TeVEntriesColWaist);
		tevEntriesColEnergyBalance = (TextView) findViewById(R.id.TeVEntriesColEnergyBalance);
		teVEntriesColWeightFat = (TextView) findViewById(R.id.TeVEntriesColWeightFat);
		teVEntriesColWeightNonFat = (TextView) findViewById(R.id.TeVEntriesColWeightNonFat);
		lilTabBodyEntriesFooter = (LinearLayout) findViewById(R.id.TabBodyEntriesFooter);
		btnWithingsSyncNew = (ImageButton) findViewById(R.id.BtnWithingsSyncNew);
		btnWithingsSyncAll = (ImageButton) findViewById(R.id.BtnWithingsSyncAll);
		exLEntries = (ExpandableListView) findViewById(R.id.ExLTabBodyEntriesList);

		// setLayout must run after the lookups above, and prepareListView after setLayout, because
		// both dereference these views.
		setLayout();
		prepareListView();
	}

	private void setLayout() {
		unbindDrawablesOfButtons();
		btnNewEntry.setOnClickListener(this);
		btnInfo.setOnClickListener(this);

		// The null check on adView creates and loads the banner only once per activity instance,
		// so repeated resumes do not add more banners.
		if (lilAdBannerContainer != null && adView == null) {
			adView = Ads.getAdView(this);
			lilAdBannerContainer.addView(adView);
			adView.loadAd(Ads.getAdRequest());
		}

		// display data only if in use
		if (Preference.isFatDataActive()) {
			// Hidden target fields use INVISIBLE so the header keeps its spacing, while the hidden
			// list column uses GONE so it takes no width.
			tevFatToTargetLabel.setVisibility(View.VISIBLE);
			tevFatToTarget.setVisibility(View.VISIBLE);
			tevEntriesColFat.setVisibility(View.VISIBLE);
		} else {
			tevFatToTargetLabel.setVisibility(View.INVISIBLE);
			tevFatToTarget.setVisibility(View.INVISIBLE);
			tevEntriesColFat.setVisibility(View.GONE);
		}
		if (Preference.isWaistDataActive()) {
			tevWaistToTargetLabel.setVisibility(View.VISIBLE);
			tevWaistToTarget.setVisibility(View.VISIBLE);
			tevEntriesColWaist.setVisibility(View.VISIBLE);
		} else {
			tevWaistToTargetLabel.setVisibility(View.INVISIBLE);
			tevWaistToTarget.setVisibility(View.INVISIBLE);
			tevEntriesColWaist.setVisibility(View.GONE);
		}
		// In portrait, the energy balance column appears only when neither fat nor waist data is
		// active, so it takes the freed space.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (!Preference.isFatDataActive()
					&& !Preference.isWaistDataActive()) {
				tevEntriesColEnergyBalance.setVisibility(View.VISIBLE);
			} else {
				tevEntriesColEnergyBalance.setVisibility(View.GONE);
			}
		}
		// In landscape with fat data active, the fat weight column needs a width of at least 480
		// px, and the non-fat weight column needs 800 px or a high-density screen. For example,
		// 600 px at medium density shows the first column but not the second.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!Preference.isFatDataActive()) {
				teVEntriesColWeightFat.setVisibility(View.GONE);
				teVEntriesColWeightNonFat.setVisibility(View.GONE);
			} else {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				if (dm.widthPixels >= 480)
					teVEntriesColWeightFat.setVisibility(View.VISIBLE);
				else
					teVEntriesColWeightFat.setVisibility(View.GONE);
				if (dm.widthPixels >= 800)
					teVEntriesColWeightNonFat.setVisibility(View.VISIBLE);
				else if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH)
					teVEntriesColWeightNonFat.setVisibility(View.VISIBLE);
				else
					teVEntriesColWeightNonFat.setVisibility(View.GONE);
			}
		}

		exLEntries.setOnGroupClickListener(this);
		exLEntries.setOnChildClickListener(this);
		exLEntries.setOnCreateContextMenuListener(this);

		// The sync buttons get listeners only when sync is active; otherwise they are hidden and
		// the whole footer is removed from the layout.
		if (Utils.isWithingsActive(this)) {
			Log.i(TAG, "isWithingsActive = true");
			btnWithingsSyncNew.setOnClickListener(this);
			btnWithingsSyncAll.setOnClickListener(this);
			btnWithingsSyncNew.setVisibility(View.VISIBLE);
			btnWithingsSyncAll.setVisibility(View.VISIBLE);
			lilTabBodyEntriesFooter.setVisibility(View.VISIBLE);
		} else {
			Log.i(TAG, "isWithingsActive = false");
			btnWithingsSyncNew.setVisibility(View.INVISIBLE);
			btnWithingsSyncAll.setVisibility(View.INVISIBLE);
			lilTabBodyEntriesFooter.setVisibility(View.GONE);
		}

	}

	private void prepareListView() {
		// display progress target
		tevWeightToTarget.setText(bnWeightToTarget.formatToMeasureOfPreference());
		tevFatToTarget.setText(bnFatToTarget.toStringAsPercentage());
		tevWaistToTarget.setText(bnWaistToTarget.formatToMeasureOfPreference());

		// Inversion is applied to the shared array in place, so mSortOrderList is updated in step
		// with it; skipping that update would flip the order again on the next call.
		if (mSortOrderList != mSortOrderChoosen) {
			omMonths = invertPerMonths(omMonths);
			mSortOrderList = mSortOrderChoosen;
		}

		// A fresh adapter is built on every call, which also drops the list's own record of which
		// groups were expanded.
		exLEntries.setAdapter(new EntriesPerMonthAdapter(this, mUser,
				mStatistics, mDbHelper, omMonths));
		EntriesPerMonthAdapter leAdapter = (EntriesPerMonthAdapter) exLEntries
				.getExpandableListAdapter();

		long lngExpId;
		OneMonth om;
		int length = leAdapter.getGroupCount();
		for (int i = 0; i < length; i++) {
			om = (OneMonth) leAdapter.getGroup(i);
			// 9999 is the default returned when no key exists for that month name; any other
			// stored value reopens the group.
			lngExpId = mPrefs.getLong(om.name, 9999);
			if (lngExpId != 9999)
				exLEntries.expandGroup(i);
		}
	}

	private void readEntriesForListView() {
		// The read and statistics refresh run in one database transaction that is always marked
		// successful and ended at the close of the method.
		mDbHelper.beginTransaction();

		// last weight
		mStatistics.refreshStatistics();
		// Takes the latest value of each measure from the freshly refreshed statistics, to be
		// subtracted from the user's targets below.
		BigNumber bnLastWeight = new BigNumber(mStatistics.getLastValue("weight"));
		BigNumber bnLastFat = new BigNumber(mStatistics.getLastValue("fat"));
		BigNumber bnLastWaist = new BigNumber(mStatistics.getLastValue("waist"));
		BigNumber bnTargetWeight = new BigNumber(mUser.getTargetWeight());
		BigNumber bnTargetFat = new BigNumber(mUser.getTargetFat());
		BigNumber bnTargetWaist = new BigNumber(mUser.getTargetWaist());

		bnWeightToTarget = bnTargetWeight.subtract(bnLastWeight);
		bnFatToTarget = bnTargetFat.subtract(bnLastFat);
		bnWaistToTarget = bnTargetWaist.subtract(bnLastWaist);

		// entries per month
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		// The cursor is managed only while this method runs and is closed explicitly before the
		// method returns.
		startManagingCursor(entriesCursor);
		// An empty oldMonth means no month has started yet, so the first row does not flush an
		// empty group.
		String oldMonth = "";
		SimpleDateFormat yearmonthformatter = new SimpleDateFormat("yyyy MMMM");
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd");
		SimpleDateFormat timeformatter = new SimpleDateFormat("HH:mm");
		double dblWeightDiff = 0, dblFatDiff = 0, dblWaistDiff = 0;
		double dblWeightExSOld = 0, dblFatExSOld = 0, dblWaistExSOld = 0;

		entriesCursor.moveToFirst();
		arLMonths = new ArrayList<OneMonth>(1);
		arLEntriesPerMonth = new ArrayList<SingleEntry>(1);

		// Column indices are looked up once, outside the row loop.
		int rowIdIdx = entriesCursor.getColumnIndex("rowid");
		int dateTimeIdx = entriesCursor.getColumnIndex("datetime");
		int weightIdx = entriesCursor.getColumnIndex("weight");
		int weightExSIdx = entriesCursor.getColumnIndex("weightexs");
		int bmiIdx = entriesCursor.getColumnIndex("bmi");
		int bmiExSIdx = entriesCursor.getColumnIndex("bmiexs");
		int energyBalanceIdx = entriesCursor.getColumnIndex("energybalance");
		int fatIdx = entriesCursor.getColumnIndex("fat");
		int fatExSIdx = entriesCursor.getColumnIndex("fatexs");
		int weightFatIdx = entriesCursor.getColumnIndex("weightfat");
		int weightNonFatIdx = entriesCursor.getColumnIndex("weightnonfat");
		int waistIdx = entriesCursor.getColumnIndex("waist");
		int waistExSIdx = entriesCursor.getColumnIndex("waistexs");
		int noteIdx = entriesCursor.getColumnIndex("note");

		Long lngRowId;
		Long lngDate;
		String strNote;
		double dblWeight, dblWeightExS, dblBMI, dblBMIExS, dblEnergyBalance;
		double dblFat, dblFatExS, dblWeightFat, dblWeightNonFat;
		double dblWaist, dblWaistExS;

		SingleEntry[] perDates;
		// Visits each row exactly once, counting from 1 to getCount and advancing the cursor at
		// the end of each pass.
		for (int i = 1; i <= entriesCursor.getCount(); i++) {
			lngRowId = entriesCursor.getLong(rowIdIdx);
			lngDate = entriesCursor.getLong(dateTimeIdx);
			strNote = entriesCursor.getString(noteIdx);
			dblWeight = entriesCursor.getDouble(weightIdx);
			dblWeightExS = entriesCursor.getDouble(weightExSIdx);
			dblBMI = entriesCursor.getDouble(bmiIdx);
			dblBMIExS = entriesCursor.getDouble(bmiExSIdx);
			dblEnergyBalance = entriesCursor.getDouble(energyBalanceIdx);
			dblFat = entriesCursor.getDouble(fatIdx);
			dblFatExS = entriesCursor.getDouble(fatExSIdx);
			dblWeightFat = entriesCursor.getDouble(weightFatIdx);
			dblWeightNonFat = entriesCursor.getDouble(weightNonFatIdx);
			dblWaist = entriesCursor.getDouble(waistIdx);
			dblWaistExS = entriesCursor.getDouble(waistExSIdx);

			// differences to the previous entry
			if (dblWeightExSOld > 0) {
				// Each difference is against the previous row and is 0 for the first row or when
				// the previous value is not positive; for example, 80.0 then 79.4 gives -0.6.
				dblWeightDiff = dblWeightExS - dblWeightExSOld;
			} else {
				dblWeightDiff = 0;
			}
			dblWeightExSOld = dblWeightExS;
			if (dblFatExSOld > 0) {
				// The fat difference is scaled by 100, so stored values 0.25 then 0.24 give -1.0.
				dblFatDiff = (dblFatExS - dblFatExSOld) * 100;
			} else {
				dblFatDiff = 0;
			}
			dblFatExSOld = dblFatExS;
			if (dblWaistExSOld > 0) {
				dblWaistDiff = dblWaistExS - dblWaistExSOld;
			} else {
				dblWaistDiff = 0;
			}
			dblWaistExSOld = dblWaistExS;

			// display
			Date date = new Date(lngDate);
			// Grouping uses the formatted year-and-month text, so it follows the default locale
			// and time zone.
			String newMonth = yearmonthformatter.format(date);
			String dateInMonth = dateformatter.format(date);
			// When the month text changes, the finished month's entries are packed into a OneMonth
			// and a new list is started.
			if (!oldMonth.equals(newMonth) && !oldMonth.equals("")) {
				perDates = new SingleEntry[arLEntriesPerMonth.size()];
				SingleEntry[] perDates1 = arLEntriesPerMonth.toArray(perDates);
				arLMonths.add(new OneMonth(oldMonth, perDates1));
				arLEntriesPerMonth = new ArrayList<SingleEntry>(1);
			}
			arLEntriesPerMonth.add(new SingleEntry(lngRowId, lngDate,
					dateInMonth, timeformatter.format(date), dblWeight,
					dblWeightExS, dblEnergyBalance, dblWeightDiff, dblFat,
					dblFatExS, dblFatDiff, dblWeightFat, dblWeightNonFat,
					dblBMI, dblBMIExS, dblWaist, dblWaistExS, dblWaistDiff,
					strNote));
			oldMonth = newMonth;
			entriesCursor.moveToNext();
		}

		// The open month is appended after the loop; with an empty cursor this adds a single month
		// with an empty name and no entries.
		SingleEntry[] perDates1 = new SingleEntry[arLEntriesPerMonth.size()];
		perDates = arLEntriesPerMonth.toArray(perDates1);
		arLMonths.add(new OneMonth(oldMonth, perDates));
		stopManagingCursor(entriesCursor);
		entriesCursor.close();

		// oneMonthArray
		omMonths = new OneMonth[arLMonths.size()];
		omMonths = arLMonths.toArray(omMonths);
		// Marks omMonths as ascending, so prepareListView will invert it when the chosen order is
		// 2.
		mSortOrderList = 1;

		mDbHelper.setTransactionSuccessful();
		mDbHelper.endTransaction();
	}

	/**
	 * Offers the newest backup records, up to 20, whose files still exist in the working
	 * directory, listed by their stored display time stamp. The chosen entry is checksum-verified
	 * before RestoreDatabaseFileTask is started.
	 */
	private void selectBackupFileToRestore() {
		File exportDir = new File(I7WeightTrackerActivity.WORKING_DIRECTORY);
		mDbHelperBackup = new DBAdapterBackup(this);
		mDbHelperBackup.open();
		Cursor curBackups = mDbHelperBackup.fetchAllBackups();
		startManagingCursor(curBackups);

		int intNofEntries = curBackups.getCount();
		int intMaxNofEntries;
		if (intNofEntries > 20) {
			intMaxNofEntries = 20;
		} else {
			intMaxNofEntries = intNofEntries;
		}
		// Skips to the last intMaxNofEntries rows; for example, 25 records start at position 5 and
		// show positions 5 to 24, while 0 records give an empty list.
		curBackups.moveToPosition(curBackups.getCount() - intMaxNofEntries);
		int intIdxTimeStamp = curBackups.getColumnIndex("backup_timestamp");
		int intIdxFileName = curBackups.getColumnIndex("backup_filename");
		int intIdxMD5 = curBackups.getColumnIndex("backup_md5");
		String strTimeStamp;
		String strBackupFile;
		String strMD5;
		ArrayList<CharSequence> alAvailableBackups = new ArrayList<CharSequence>(
				1);
		for (int i = 0; i < intMaxNofEntries; i++) {
			strTimeStamp = curBackups.getString(intIdxTimeStamp);
			strBackupFile = curBackups.getString(intIdxFileName);
			strMD5 = curBackups.getString(intIdxMD5);
			// Records whose file was removed from the working directory are left out of the
			// dialog.
			if ((new File(exportDir, strBackupFile)).exists()) {
				Log.d(TAG, "Existing Backup File " + strBackupFile + ": "
						+ strMD5);
				alAvailableBackups.add(strTimeStamp);
			}
			curBackups.moveToNext();
		}
		stopManagingCursor(curBackups);
		curBackups.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] csAvailableBackups = new CharSequence[alAvailableBackups
				.size()];
		alAvailableBackups.toArray(csAvailableBackups);
		builder.setTitle(getString(R.string.ChooseBackupFrom));
		builder.setItems(csAvailableBackups,
				new DialogInterface.OnClickListener() {
					// Looks up the chosen record by its time stamp text and compares its stored
					// MD5 with an MD5 of the file as it is now; on a mismatch only a toast is
					// shown and nothing is restored.
					public void onClick(DialogInterface dialog, int which) {
						mDbHelperBackup = new DBAdapterBackup(
								EntriesActivity.this);
						mDbHelperBackup.open();
						Cursor curBackUp = mDbHelperBackup
								.fetchBackup(csAvailableBackups[which]
										.toString());
						startManagingCursor(curBackUp);
						curBackUp.moveToFirst();
						int intIdxFileName = curBackUp
								.getColumnIndex("backup_filename");
						int intIdxMD5 = curBackUp
								.getColumnIndex("backup_md5");
						String strMD5FromBackUpTable = curBackUp
								.getString(intIdxMD5);
						// Must be set before the restore task starts, because its doInBackground
						// builds the source path from this field.
						mFileToRestore = curBackUp.getString(intIdxFileName);
						String strFileNameFullPath = I7WeightTrackerActivity.WORKING_DIRECTORY
								+ "/" + mFileToRestore;
						String strMD5 = Tools.MD5(strFileNameFullPath);
						if (!strMD5FromBackUpTable.equals(strMD5)) {
							Toast.makeText(getApplicationContext(),
									"wrong Checksum", Toast.LENGTH_LONG).show();
							stopManagingCursor(curBackUp);
							curBackUp.close();
							mDbHelperBackup.close();
						} else {
							stopManagingCursor(curBackUp);
							curBackUp.close();
							mDbHelperBackup.close();
							if (Tools.isExternalStorageAvailable()) {
								new RestoreDatabaseFileTask(
										EntriesActivity.this,
										R.string.Restoring,
										R.string.RestoreOK,
										R.string.RestoreFailed,
										1,
										true).execute();
							} else {
								Tools.showAlertDialog(EntriesActivity.this,
										R.string.NoExternalStorageForBackup);
							}
						}
					}
				});
		// Closes the adapter opened at the top; the click handler opens and closes its own
		// instance.
		mDbHelperBackup.close();
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Copies the live database file into the working directory under a time-stamped name, stores
	 * its MD5 and display time stamp in the backup table, and returns 0, or -1 when the directory
	 * or copy cannot be created.
	 */
	private class BackupDatabaseFileTask extends BaseAsyncTask {
		public BackupDatabaseFileTask(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType,
				boolean showPositiveConfirmation) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showPositiveConfirmation);
		}

		protected Integer doInBackground(Object... params) {
			Integer backupOK = 0;
			// The internal pattern with dashes keeps the file name free of spaces and colons,
			// while the external locale format is what the restore chooser displays and looks up.
			SimpleDateFormat datTimeStampFormatInternal = new SimpleDateFormat(
					"yyyy-MM-dd-HH-mm-ss");
			DateFormat datTimeStampFormatExternal = DateFormat
					.getDateTimeInstance();
			Calendar calendar = Calendar.getInstance();
			Date datTimeStamp = calendar.getTime();
			String strTimeStampInternal = datTimeStampFormatInternal
					.format(datTimeStamp);

			File dbFile = new File(I7WeightTrackerActivity.DATABASE_DIRECTORY
					+ "/" + mDbHelper.getDatabaseName());
			File exportDir = new File(I7WeightTrackerActivity.WORKING_DIRECTORY);
			if (!exportDir.exists()) {
				try {
					exportDir.mkdirs();
				} catch (SecurityException se) {
					Log.e(TAG, se.getMessage(), se);
					return -1;
				}
			}
			// The backup name is the database file name, a dot, and the time stamp in the
			// year-month-day-hour-minute-second pattern.
			String strFileName = dbFile.getName() + "." + strTimeStampInternal;
			File file = new File(exportDir, strFileName);
			try {
				file.createNewFile();
				copyFile(dbFile, file);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			}
			String strFileNameFullPath = exportDir + "/" + strFileName;
			// The checksum is taken after the copy has completed and its channels are closed, so
			// it covers the whole file that restore later checks.
			String strMD5 = Tools.MD5(strFileNameFullPath);
			Log.d(TAG,
					"Timestamp of Created Backup File "
							+ datTimeStampFormatExternal.format(datTimeStamp));
			mDbHelperBackup = new DBAdapterBackup(mContext);
			mDbHelperBackup.open();
			// The display time stamp stored here is the key fetchBackup receives when the user
			// picks an entry in the restore chooser.
			mDbHelperBackup.createBackupEntry(
					datTimeStampFormatExternal.format(datTimeStamp),
					strFileName, strMD5);
			mDbHelperBackup.close();
			Log.d(TAG, "MD5 " + strFileNameFullPath + ": " + strMD5);
			return backupOK;
		}

		/**
		 * Copies the whole file with a single transferTo over its full size; both channels are
		 * closed in the finally block.
		 */
		void copyFile(File src, File dst) throws IOException {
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
	 * Puts the chosen backup in place of the live database: it copies the backup to a file with
	 * the "_restored" suffix, renames the current database to the "_copy" suffix, then renames the
	 * restored file to the database name.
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
			Integer backupOK = 0;
			File dbFileToRestoreDestination = new File(
					I7WeightTrackerActivity.DATABASE_DIRECTORY + "/"
							+ mDbHelper.getDatabaseName() + "_restored");

			File dbFileOriginal = new File(I7WeightTrackerActivity.DATABASE_DIRECTORY
					+ "/" + mDbHelper.getDatabaseName());
			File dbFileOriginalCopy = new File(I7WeightTrackerActivity.DATABASE_DIRECTORY
					+ "/" + mDbHelper.getDatabaseName() + "_copy");
			File importDir = new File(I7WeightTrackerActivity.WORKING_DIRECTORY);
			File dbFileToRestoreSource = new File(importDir, mFileToRestore);

			try {
				// Deleting first means createNewFile always starts from an empty destination file.
				dbFileToRestoreDestination.delete();
				dbFileToRestoreDestination.createNewFile();
				copyFile(dbFileToRestoreSource, dbFileToRestoreDestination);
				// The live file is moved aside before the restored file takes its name; swapping
				// these two renames would put the restored file's name on the existing database.
				dbFileOriginal.renameTo(dbFileOriginalCopy);
				dbFileToRestoreDestination.renameTo(dbFileOriginal);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			}
			Log.d(TAG, "Restored " + I7WeightTrackerActivity.WORKING_DIRECTORY
					+ "/" + mFileToRestore);
			return backupOK;
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			super.onPostExecute(returnCode);
			// The database is reopened after the file swap, so the reread below sees the restored
			// data.
			mDbHelper.reopen();
			readEntriesForListView();
			prepareListView();
		}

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
	 * Writes every entry to a tab-separated file in the working directory, encoded as ISO-8859-1,
	 * with two header rows and one row per entry. It then starts a send intent carrying the file
	 * and its MD5, returning 0 or -1 on file errors.
	 */
	private class ShareDatabaseFileTask extends BaseAsyncTask {
		public ShareDatabaseFileTask(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType,
				boolean showPositiveConfirmation) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showPositiveConfirmation);
		}

		protected Integer doInBackground(Object... params) {
			BigNumberAdapter bna = new BigNumberAdapter(mAppContext);
			File exportDir = new File(I7WeightTrackerActivity.WORKING_DIRECTORY);
			if (!exportDir.exists()) {
				try {
					exportDir.mkdirs();
				} catch (SecurityException se) {
					Log.e(TAG, se.getMessage(), se);
					return -1;
				}
			}
			// Always the same file name, so each share overwrites the previous export.
			String strFileName = I7WeightTrackerActivity.WORKING_DIRECTORY
					+ "/" + "i7WeightTracker" + ".csv";
			CSVWriter writer;
			try {
				Writer wrtISO88591 = new OutputStreamWriter(
						new FileOutputStream(strFileName), "ISO-8859-1");
				writer = new CSVWriter(wrtISO88591, '\t');
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			}
			Cursor entriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
			startManagingCursor(entriesCursor);

			BigNumber bnWeight = new BigNumber(0d, BigNumber.TYPE_WEIGHT, bna);
			BigNumber bnWeightExS = new BigNumber(0d, BigNumber.TYPE_WEIGHT, bna);
			BigNumber bnBMI = new BigNumber(0d, BigNumber.TYPE_BMI, bna);
			BigNumber bnBMIExS = new BigNumber(0d, BigNumber.TYPE_BMI, bna);
			BigNumber bnEnergyBalance = new BigNumber(0d, BigNumber.TYPE_ENERGY, bna);
			BigNumber bnFat = new BigNumber(0d, BigNumber.TYPE_FAT, bna);
			BigNumber bnFatExS = new BigNumber(0d, BigNumber.TYPE_FAT, bna);
			BigNumber bnWeightFat = new BigNumber(0d, BigNumber.TYPE_WEIGHT, bna);
			BigNumber bnWeightNonFat = new BigNumber(0d, BigNumber.TYPE_WEIGHT, bna);
			BigNumber bnWaist = new BigNumber(0d, BigNumber.TYPE_BODYMEASURE, bna);
			BigNumber bnWaistExS = new BigNumber(0d, BigNumber.TYPE_BODYMEASURE, bna);

			entriesCursor.moveToFirst();
			int dateTimeIdx = entriesCursor.getColumnIndex("datetime");
			int weightIdx = entriesCursor.getColumnIndex("weight");
			int weightExSIdx = entriesCursor.getColumnIndex("weightexs");
			int bmiIdx = entriesCursor.getColumnIndex("bmi");
			int bmiExSIdx = entriesCursor.getColumnIndex("bmiexs");
			int energyBalanceIdx = entriesCursor.getColumnIndex("energybalance");
			int fatIdx = entriesCursor.getColumnIndex("fat");
			int fatExSIdx = entriesCursor.getColumnIndex("fatexs");
			int weightFatIdx = entriesCursor.getColumnIndex("weightfat");
			int weightNonFatIdx = entriesCursor.getColumnIndex("weightnonfat");
			int waistIdx = entriesCursor.getColumnIndex("waist");
			int waistExSIdx = entriesCursor.getColumnIndex("waistexs");
			int noteIdx = entriesCursor.getColumnIndex("note");

			Long lngDate;
			String strNote;

			// The first row pairs name labels with the user's first and family names, padded with
			// blank cells to 11 columns.
			String[] header1 = new String[11];
			header1[0] = getString(R.string.FirstName);
			header1[1] = mUser.getFirstName();
			header1[2] = getString(R.string.FamilyName);
			header1[3] = mUser.getFamilyName();
			header1[4] = " ";
			header1[5] = " ";
			header1[6] = " ";
			header1[7] = " ";
			header1[8] = " ";
			header1[9] = " ";
			header1[10] = " ";
			writer.writeNext(header1);

			// Column order here must match the entries array below: each measure is followed by
			// its derived value, then energy balance, fat weight, non-fat weight and the note.
			String[] header2 = new String[13];
			header2[0] = getString(R.string.Days);
			header2[1] = getString(R.string.Weight);
			header2[2] = " ";
			header2[3] = getString(R.string.BMI);
			header2[4] = " ";
			header2[5] = getString(R.string.Fat);
			header2[6] = " ";
			header2[7] = getString(R.string.Waist);
			header2[8] = " ";
			header2[9] = getString(R.string.EnergyBalance);
			header2[10] = getString(R.string.EntriesColWeightFat);
			header2[11] = getString(R.string.EntriesColWeightNonFat);
			header2[12] = getString(R.string.Note);

			writer.writeNext(header2);
			// Progress runs from 1 to the row count, so the last publishProgress reaches the
			// maximum set here.
			mDialProgress.setMax(entriesCursor.getCount());
			for (int i = 1; i <= entriesCursor.getCount(); i++) {
				lngDate = entriesCursor.getLong(dateTimeIdx);
				strNote = entriesCursor.getString(noteIdx);

				bnWeight			= new BigNumber(entriesCursor.getDouble(weightIdx), BigNumber.TYPE_WEIGHT, bna);
				bnWeightExS     	= new BigNumber(entriesCursor.getDouble(weightExSIdx), BigNumber.TYPE_WEIGHT, bna);
				bnBMI				= new BigNumber(entriesCursor.getDouble(bmiIdx), BigNumber.TYPE_BMI, bna);
				bnBMIExS        	= new BigNumber(entriesCursor.getDouble(bmiExSIdx), BigNumber.TYPE_BMI, bna);
				bnEnergyBalance		= new BigNumber(entriesCursor.getDouble(energyBalanceIdx), BigNumber.TYPE_ENERGY, bna);
				bnFat				= new BigNumber(entriesCursor.getDouble(fatIdx), BigNumber.TYPE_FAT, bna);
				bnFatExS        	= new BigNumber(entriesCursor.getDouble(fatExSIdx), BigNumber.TYPE_FAT, bna);
				bnWeightFat			= new BigNumber(entriesCursor.getDouble(weightFatIdx), BigNumber.TYPE_WEIGHT, bna);
				bnWeightNonFat		= new BigNumber(entriesCursor.getDouble(weightNonFatIdx), BigNumber.TYPE_WEIGHT, bna);
				bnWaist				= new BigNumber(entriesCursor.getDouble(waistIdx), BigNumber.TYPE_BODYMEASURE, bna);
				bnWaistExS          = new BigNumber(entriesCursor.getDouble(waistExSIdx), BigNumber.TYPE_BODYMEASURE, bna);


				// Newlines in notes become spaces so each entry stays on one line of the file; a
				// missing note becomes a single space.
				if (strNote == null)
					strNote = " ";
				else
					strNote = strNote.replaceAll("\n", " ");

				String[] entries = new String[13];
				entries[0] = (new Date(lngDate)).toLocaleString();
				// Weight, waist, energy and the fat-split weights are converted to the user's
				// preferred units, while BMI is written as is and fat uses the CSV percentage
				// form.
				entries[1] = bnWeight.convertToMeasureOfPreference().toString();
				entries[2] = bnWeightExS.convertToMeasureOfPreference().toString();
				entries[3] = bnBMI.toString();
				entries[4] = bnBMIExS.toString();
				entries[5] = bnFat.toStringAsPercentageForCSV();
				entries[6] = bnFatExS.toStringAsPercentageForCSV();
				entries[7] = bnWaist.convertToMeasureOfPreference().toString();
				entries[8] = bnWaistExS.convertToMeasureOfPreference().toString();
				entries[9] = bnEnergyBalance.convertToMeasureOfPreference().toString();
				entries[10] = bnWeightFat.convertToMeasureOfPreference().toString();
				entries[11] = bnWeightNonFat.convertToMeasureOfPreference().toString();
				entries[12] = strNote;

				writer.writeNext(entries);
				publishProgress(i);
				entriesCursor.moveToNext();
			}
			stopManagingCursor(entriesCursor);
			entriesCursor.close();
			try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			}
			// The MD5 is computed after the writer is closed, so it covers the fully flushed file
			// and is shown in the subject line.
			String strMD5 = Tools.MD5(strFileName);
			Log.d(TAG, "MD5 " + strFileName + ": " + strMD5);

			// The stream extra is a file URI pointing at the exported file.
			final Intent intentShareCSV = new Intent(Intent.ACTION_SEND);
			intentShareCSV.putExtra(Intent.EXTRA_SUBJECT,
					"i7 Weight Tracker (MD5:" + strMD5 + ")");
			intentShareCSV.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + strFileName));
			intentShareCSV.setType("text/csv");
			startActivity(intentShareCSV);
			return 0;
		}
	}


	/**
	 * Returns the datetime of the first row of the descending cursor the adapter returns for the
	 * marker, which recalculation then starts from; with no rows it returns
	 * CalculateDerivedValuesTask.ENTRIES_ALL. For example, if rows 200 and 100 come back, 200 is
	 * returned.
	 */
	private long getDateToStartRecalFrom(long dateMarker) {
		Cursor curOlderEntries = mDbHelper.fetchAllWeightEntriesLTTimeStamp(DBAdapter.SORT_ORDER_DESCENDING,
				dateMarker);
		long lngStartCalcDate;
		if (curOlderEntries.getCount() == 0) {
			lngStartCalcDate = CalculateDerivedValuesTask.ENTRIES_ALL;
		} else {
			curOlderEntries.moveToFirst();
			lngStartCalcDate = curOlderEntries
					.getLong(curOlderEntries
							.getColumnIndex("datetime"));
		}
		// The cursor is not managed, so it is closed here in both branches.
		curOlderEntries.close();
		return lngStartCalcDate;
	}

	// avoid out of memory
	private void unbindDrawablesOfButtons() {
		// Each call is null-safe because unbindDrawables skips null views, which is the case
		// before prepareView has run.
		unbindDrawables(btnNewEntry);
		unbindDrawables(btnInfo);
		unbindDrawables(btnWithingsSyncNew);
		unbindDrawables(btnWithingsSyncAll);
	}

	/**
	 * Detaches the background drawable's callback from the view, and for a ViewGroup does the same
	 * for every child before removing them. ImageButton is not a ViewGroup, so the buttons only
	 * lose their background callback.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected void getActivityState() {
		// Activity-private preferences; the chosen sort order falls back to 2 when nothing is
		// stored.
		mPrefs = getPreferences(Activity.MODE_PRIVATE);
		mSortOrderChoosen = mPrefs.getInt(TAG + PREFS_SORTORDER_KEY, PREFS_SORTORDER_DEFAULT);
	}

	@Override
	protected void updateActivityState() {
		mPrefs = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		// Saves the sort order together with the expanded state of each visible month, the same
		// state that onGroupClick keeps up to date.
		ed.putInt(TAG + PREFS_SORTORDER_KEY, mSortOrderChoosen);

		// Before prepareView has run there is no list, so only the sort order is saved.
		if (exLEntries != null) {
			EntriesPerMonthAdapter leAdapter = (EntriesPerMonthAdapter) exLEntries
					.getExpandableListAdapter();
			OneMonth om;
			int length = leAdapter.getGroupCount();
			for (int i = 0; i < length; i++) {
				om = (OneMonth) leAdapter.getGroup(i);
				if (exLEntries.isGroupExpanded(i)) {
					ed.putLong(om.name, leAdapter.getGroupId(i));
				} else {
					ed.remove(om.name);
				}
			}
		}
		ed.commit();
	}

	// handle recalculation of derived values
	private class CalculateDerivedValuesTaskExt extends
			CalculateDerivedValuesTask {

		/**
		 * Reruns the derived-value recalculation and, once it finishes, rereads entries and
		 * rebinds the list so the shown values match the database.
		 */
		public CalculateDerivedValuesTaskExt(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType, boolean showDialog) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showDialog);
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			// The base class finishes its own result handling first; the reload follows.
			super.onPostExecute(returnCode);
			readEntriesForListView();
			prepareListView();
		}
	}

	/**
	 * Runs the remote sync from a given start time and, once it ends, starts a recalculation from
	 * the entry returned for the sync's start time.
	 */
	private class SyncUserTaskExt extends SyncUserTask {
		public SyncUserTaskExt(Context context, int resIdPreExecuteMessage,
				int resIdTaskSucceeded, int resIdTaskFailed, int progressType,
				boolean blShowDialog, long lngFromDate) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, blShowDialog, lngFromDate);
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			super.onPostExecute(returnCode);
			// The stored sync start is multiplied by 1000 to put it on the scale of the entry
			// datetime values, which this class passes to new Date as milliseconds.
			new CalculateDerivedValuesTaskExt(
					mContext,
					R.string.DerivedValuesCalculating,
					R.string.DerivedValuesCalculated,
					R.string.DerivedValuesNotCalculated,
					2,
					false).execute(mDbHelper, getDateToStartRecalFrom(Utils
					.getLastSyncTimeStampFrom(mAppContext) * 1000L));
		}
	}
}
