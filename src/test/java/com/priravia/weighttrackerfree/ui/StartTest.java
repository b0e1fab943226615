/*
 * Tests the app's start path through the launcher on a fresh database: the tab screen it opens,
 * the tables and rows a first start writes, the update notice after a build change, and the move
 * of a V1 weight table to V2. Each test reaches the state it needs by writing straight to the
 * database through DBAdapter before or between launcher starts. Launcher starts in the upgrade
 * test run in sequence and share one database, so later assertions depend on what earlier starts
 * wrote.
 */
package com.priravia.weighttrackerfree.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;
import android.widget.TextView;

import com.priravia.base.Build;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J1 (start: fresh install, upgrade, V1 to V2 migration) and the options menu of the tabs. */
public class StartTest extends AppHost {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Each test is a new install in a new process. */
	@Before
	public void newProcess() throws Exception {
		// Gives every test an empty database, so the row counts and the single-dialog check below
		// hold no matter which test ran before.
		TestDb.fresh();
	}

	@Test
	public void freshInstallStartsOnTheEntriesTabWithBenchmarksUserAndRefusedLicence() throws Exception {
		// The launcher's start lands on the TabActivity; its first tab is the Entries tab.
		TabActivity tabScreen = (TabActivity) startFromLauncher();

		TabHost tabs = tabScreen.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertTrue(tabScreen.getCurrentActivity() instanceof EntriesActivity);
		SQLiteDatabase db = DBAdapter.getInstance(mApp).getDB();
		// The three benchmark tables must come out non-empty, because a first start fills them.
		for (String table : new String[] { "bmibenchmarks", "fatbenchmarks", "waistbenchmarks" }) {
			assertTrue(table, DatabaseUtils.queryNumEntries(db, table) > 0);
		}
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "user"));
		// The first start records the current build time, and the upgrade test relies on this
		// value to decide whether the update notice shows.
		assertEquals(Build.getBuildTime(), DatabaseUtils.stringForQuery(db, "SELECT app_buildtime FROM appinfo", null));
		// The stand-in licence server was asked and refused; the start went on regardless.
		assertTrue(ShadowLog.getLogsForTag(I7WeightTrackerActivity.TAG_LICENSE_CHECK).stream()
				.anyMatch(l -> l.msg.equals("dontAllow(): License = NOK")));
	}

	@Test
	public void startAfterAnUpgradeShowsTheUpdateInfoOnce() throws Exception {
		startFromLauncher();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		// Writing an older build time makes the next start look like the first start after an
		// upgrade.
		DBAdapter.getInstance(mApp).updateAppInfo("20000101000000");

		startFromLauncher();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(Build.getVersionName(),
				((TextView) info.findViewById(R.id.EdTUpdateInfoVersion)).getText().toString());
		// The feedback button must both close the notice and open the mail screen.
		info.findViewById(R.id.BtnUpdateInfoFeedback).performClick();
		assertFalse(info.isShowing());
		assertEquals(SendMailToI7Activity.class.getName(),
				shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// Once the notice has shown, the stored build time is the current one again, which is why
		// a third start shows nothing.
		assertEquals(Build.getBuildTime(), DatabaseUtils.stringForQuery(DBAdapter.getInstance(mApp).getDB(),
				"SELECT app_buildtime FROM appinfo", null));

		startFromLauncher();
		// The shown-dialog list builds up over the whole test, so a count of 1 means the third
		// start added no dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void startMigratesTheV1WeightTableToV2() throws Exception {
		DBAdapter dba = DBAdapter.getInstance(mApp);
		SQLiteDatabase db = dba.getDB();
		// A V1 weight table (no smoothed columns, note spelt "Note") under an older build.
		db.execSQL("DROP TABLE weightentries");
		db.execSQL("CREATE TABLE weightentries (userid INTEGER, datetime INTEGER, weight REAL,"
				+ " fat REAL, waist REAL, Note TEXT)");
		// Both timestamps are in milliseconds and lie one day apart (86400000 ms), so the rows are
		// two days in date order.
		db.execSQL("INSERT INTO weightentries VALUES (1, 1000000000000, 80, 0.25, 90, 'first')");
		db.execSQL("INSERT INTO weightentries VALUES (1, 1000086400000, 79, 0.24, 89, 'second')");
		// The appinfo table is created with an older build time so the start takes the upgrade
		// path that runs the migration.
		dba.createAppInfoTable();
		ContentValues buildTime = new ContentValues();
		buildTime.put("app_buildtime", "20000101000000");
		dba.insertEntry("appinfo", buildTime);

		startFromLauncher();

		assertEquals(mApp.getString(R.string.UpgradeOK), ShadowToast.getTextOfLatestToast());
		assertEquals(2, dba.getWeightEntriesDBVersion());
		// The V1 table is kept under a new name with both rows, next to the new V2 table.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "weightentries_v1"));
		Cursor c = dba.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		assertEquals(2, c.getCount());
		// In ascending order the last row is the newer one, at 79 kg with note "second".
		c.moveToLast();
		assertEquals(79, c.getDouble(c.getColumnIndex("weight")), 0);
		assertEquals("second", c.getString(c.getColumnIndex("note")));
		// The smoothed values were calculated on the migrated rows.
		assertTrue(c.getDouble(c.getColumnIndex("weightexs")) > 79);
		c.close();
	}
}
