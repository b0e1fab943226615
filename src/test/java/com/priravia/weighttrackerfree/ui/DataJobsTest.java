/*
 * Drives the app's data jobs through its real screens on Robolectric: sharing the entries as CSV,
 * backing up, restoring from the backup list, restoring a backup file opened with ACTION_VIEW, and
 * importing a Libra CSV export sent with ACTION_SEND. Each test begins in phone(), which gives a
 * fresh database, a US locale and UTC zone so the date texts match what the app writes, and
 * mounted external storage. Most tests launch the app with startFromLauncher and pick an options
 * item with menu(). They then check the written files, the rows backups() reads, toasts, alerts,
 * and the weights shown() reads from the list adapter. Import tests build the import screen from
 * the intent the tab screen started for a result, and hand its result back with finishImport.
 */
package com.priravia.weighttrackerfree.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;
import com.priravia.weighttrackerfree.data.DBAdapterBackup;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J9-J13: CSV share, backup, restore from the list and from outside, Libra import. */
public class DataJobsTest extends AppHost {

	/**
	 * The Robolectric application of the running test; it is used for preferences, the package
	 * manager, file paths and string lookups.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by a fresh database in phone() before each test, so no test sees another test's
	 * entries or backups.
	 */
	private DBAdapter mDb;

	/**
	 * A phone: mounted external storage, and the app's data folder where
	 * I7WeightTrackerActivity.DATABASE_DIRECTORY looks for it ($ANDROID_DATA is set by pom.xml).
	 */
	@Before
	public void phone() throws Exception {
		// The expected texts in dateTime, date and time, and the %tF/%tR lines in entries(), only
		// match the app's output under these defaults; AppHost puts the old ones back after each
		// test.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		mDb = TestDb.fresh();
		// Each AsyncTask then runs on the calling thread as soon as it is executed, so a backup,
		// restore or import has finished by the time menu() or idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Share and backup need mounted storage; one test sets MEDIA_REMOVED to reach the alerts
		// that report its absence.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The link is placed where the app looks for its data folder and points at the data dir
		// Robolectric really uses. The old link is deleted first because createSymbolicLink fails
		// when the path already exists, for example when a test that ran earlier made it.
		Path link = new File(Environment.getDataDirectory(), "data/" + mApp.getPackageName()).toPath();
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, new File(mApp.getApplicationInfo().dataDir).toPath());
	}

	/**
	 * Expects the tab screen to be an ActivityGroup whose current child is the Entries tab. That
	 * holds right after startFromLauncher, because the tab screen opens on that tab.
	 */
	private static EntriesActivity entriesTab(Activity tabScreen) {
		return (EntriesActivity) ((ActivityGroup) tabScreen).getCurrentActivity();
	}

	/** Picks the Entries tab's options menu item with this title. */
	private static void menu(Activity tab, int title) {
		// The PopupMenu only supplies an empty Menu. The tab fills it through its own
		// onCreateOptionsMenu, so the test sees the same items the user would see.
		Menu menu = new PopupMenu(tab, null).getMenu();
		tab.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(tab.getString(title))) {
				tab.onOptionsItemSelected(menu.getItem(i));
				// Runs what the selected item posted before returning, so toasts, alerts and files
				// can be checked straight away. Only the first item with a matching title is
				// selected.
				idle();
				return;
			}
		}
		// A title that is not in the menu fails the test here, instead of letting it go on as if
		// nothing had happened.
		throw new AssertionError("no menu item " + tab.getString(title));
	}

	/** The weights the Entries tab lists, in its order. */
	static String shown(Activity tabScreen) {
		// Walks the adapter, not the views, so entries in collapsed months are counted too. Each
		// weight is printed as a double: an entry stored as 80 shows as "80.0". The values are
		// separated by single spaces, and trim drops the last one.
		ExpandableListAdapter list = ((ExpandableListView) entriesTab(tabScreen)
				.findViewById(R.id.ExLTabBodyEntriesList)).getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < list.getGroupCount(); g++) {
			for (int c = 0; c < list.getChildrenCount(g); c++) {
				sb.append(((SingleEntry) list.getChild(g, c)).dblEntryWeight).append(' ');
			}
		}
		return sb.toString().trim();
	}

	/** Texts of the default formats (US, UTC) for days after TestDb.DAY0 (noon of 2011-03-02). */
	private static String dateTime(int day) {
		// The day offset is scaled by TestDb.DAY. Day 1 therefore formats the instant one day
		// after DAY0, at noon, in the US date-time style.
		return DateFormat.getDateTimeInstance().format(new Date(TestDb.DAY0 + day * TestDb.DAY));
	}

	private static String date(int day) {
		return DateFormat.getDateInstance().format(new Date(TestDb.DAY0 + day * TestDb.DAY));
	}

	private static String time(int hour, int minute) {
		// Builds the clock time as milliseconds into the epoch day, so only the time part matters
		// once it is formatted in UTC. For example, 8:00 is (8 * 60 + 0) * 60000 = 28,800,000 ms.
		return DateFormat.getTimeInstance().format(new Date((hour * 60 + minute) * 60000L));
	}

	private static String md5(File file) throws Exception {
		// Digests the whole file. BigInteger(1, digest) reads the digest as a positive number, and
		// %032x pads it back to 32 hex digits, so leading zero bytes still show.
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private File dbFile() {
		// The file the app's DBAdapter opens, found through its database name, so the test can
		// compare its bytes with a backup copy.
		return mApp.getDatabasePath(mDb.getDatabaseName());
	}

	/** The backup list as "time stamp|file|md5" rows. */
	private List<String> backups() {
		// Opens the backup table's own adapter and closes both the cursor and the adapter before
		// returning. Only the first three columns are read, joined with '|' so tests can split a
		// row with split("\\|").
		DBAdapterBackup backups = new DBAdapterBackup(mApp).open();
		Cursor c = backups.fetchAllBackups();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		}
		c.close();
		backups.close();
		return rows;
	}

	@Test
	public void shareWritesTheCsvInTheChosenUnitsAndSendsItWithItsMd5() throws Exception {
		// Worked values for a height of 170 cm with lb chosen: 80 kg / 0.45359237 = 176.37, shown
		// as 176.4. BMI is 80 / 1.7^2 = 27.68. With 25 % fat, 44.1 lb is fat mass and 132.3 lb is
		// lean mass. The second day, 79.5 kg, gives 175.3 lb and a BMI of 27.51.
		mDb.insertUser(1, "Anna", "Muster", "F", 0L, new BigDecimal(170), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("preference_unit_weight", "lb").commit();
		TestDb.entry(mDb, 0, "weight", 80, "fat", 0.25, "waist", 90, "note", "first\nline");
		TestDb.entry(mDb, 1, "weight", 79.5);
		// Registers an activity that takes ACTION_SEND with text/csv. Without one, sharing ends in
		// the NoAppToShare alert, as the next test shows.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter csv = new IntentFilter(Intent.ACTION_SEND);
		csv.addCategory(Intent.CATEGORY_DEFAULT);
		csv.addDataType("text/csv");
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, csv);
		EntriesActivity tab = entriesTab(startFromLauncher());

		menu(tab, R.string.ShareData);

		File file = new File(I7WeightTrackerActivity.WORKING_DIRECTORY, "i7WeightTracker.csv");
		// The newline in the note comes out as a space. A day without fat or waist shows 0.0% and
		// 0.0 in its own columns, while the smoothed columns keep 25.0% and 90.0. With no fat
		// value, lean mass equals the whole 175.3.
		assertEquals("\"First name\"\t\"Anna\"\t\"Family name\"\t\"Muster\"" + "\t\" \"".repeat(7) + "\n"
				+ "\"Days\"\t\"Weight\"\t\" \"\t\"BMI\"\t\" \"\t\"Body fat\"\t\" \"\t\"Waist\"\t\" \"\t\"Energy balance\""
				+ "\t\"Fat mass\"\t\"Lean mass\"\t\"Note\"\n"
				+ "\"" + dateTime(0) + "\"\t\"176.4\"\t\"176.4\"\t\"27.68\"\t\"27.68\"\t\"25.0%\"\t\"25.0%\""
				+ "\t\"90.0\"\t\"90.0\"\t\"0\"\t\"44.1\"\t\"132.3\"\t\"first line\"\n"
				+ "\"" + dateTime(1) + "\"\t\"175.3\"\t\"176.3\"\t\"27.51\"\t\"27.67\"\t\"0.0%\"\t\"25.0%\""
				+ "\t\"0.0\"\t\"90.0\"\t\"0\"\t\"0.0\"\t\"175.3\"\t\" \"\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		// The subject must carry the MD5 of the file as it is on disk, so the share intent's
		// checksum is checked against the written bytes.
		Intent share = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/csv", share.getType());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("i7 Weight Tracker (MD5:" + md5(file) + ")", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mApp.getString(R.string.ShareOK), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStorageOrAnAppToShareWithTheAlertsTellWhy() throws Exception {
		// No share target is registered in this test, so the first share attempt stops at the
		// NoAppToShare alert even though storage is mounted.
		EntriesActivity tab = entriesTab(startFromLauncher());

		menu(tab, R.string.ShareData);
		assertEquals(mApp.getString(R.string.NoAppToShare),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(tab, R.string.ShareData);
		assertEquals(mApp.getString(R.string.NoExternalStorageForSharingCSV),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		menu(tab, R.string.BackupData);
		assertEquals(mApp.getString(R.string.NoExternalStorageForBackup),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Neither refused job may leave a backup row behind.
		assertEquals(0, backups().size());
	}

	@Test
	public void backupCopiesTheDatabaseToTheWorkingDirectoryAndListsItWithItsMd5() throws Exception {
		TestDb.entry(mDb, 0, "weight", 80);
		EntriesActivity tab = entriesTab(startFromLauncher());

		menu(tab, R.string.BackupData);

		assertEquals(mApp.getString(R.string.BackupOK), ShadowToast.getTextOfLatestToast());
		List<String> rows = backups();
		assertEquals(1, rows.size());
		String[] row = rows.get(0).split("\\|");
		// The backup name is the database name followed by six groups of digits separated by
		// hyphens: year, month, day, hour, minute and second.
		assertTrue(row[1], row[1].matches("i7WeightTracker\\.db\\.\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
		File backup = new File(I7WeightTrackerActivity.WORKING_DIRECTORY, row[1]);
		// The backup must be a byte-for-byte copy of the live database file, and its listed MD5
		// must match the copy.
		assertArrayEquals(Files.readAllBytes(dbFile().toPath()), Files.readAllBytes(backup.toPath()));
		assertEquals(md5(backup), row[2]);
	}

	@Test
	public void restoreFromTheListReplacesTheDatabaseUnlessTheBackupChanged() throws Exception {
		TestDb.entry(mDb, 0, "weight", 80);
		Activity tabScreen = startFromLauncher();
		EntriesActivity tab = entriesTab(tabScreen);
		menu(tab, R.string.BackupData);
		// row[0] is the time stamp the restore dialog offers, and row[1] is the backup's file
		// name.
		String[] row = backups().get(0).split("\\|");
		// This entry is added after the backup, so a successful restore must drop it again.
		TestDb.entry(mDb, 1, "weight", 79);

		menu(tab, R.string.RestoreData);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.ChooseBackupFrom), shadowOf(choice).getTitle());
		// Exactly one backup is listed, labelled by its time stamp.
		assertArrayEquals(new CharSequence[] { row[0] }, shadowOf(choice).getItems());
		shadowOf(choice).clickOnItem(0);
		idle();

		assertEquals(mApp.getString(R.string.RestoreOK), ShadowToast.getTextOfLatestToast());
		assertEquals("80.0", shown(tabScreen));
		// Only the entry that existed when the backup was made remains.
		assertEquals(1, mDb.fetchAllWeightEntries(1).getCount());

		// A backup file changed since it was made is refused, and nothing changes.
		TestDb.entry(mDb, 2, "weight", 78);
		// Appending one byte changes the file's MD5, so it no longer matches the checksum stored
		// in the backup row.
		Files.write(new File(I7WeightTrackerActivity.WORKING_DIRECTORY, row[1]).toPath(), new byte[] { 1 },
				StandardOpenOption.APPEND);
		menu(tab, R.string.RestoreData);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("wrong Checksum", ShadowToast.getTextOfLatestToast());
		// The refused restore leaves both entries in place.
		assertEquals(2, mDb.fetchAllWeightEntries(1).getCount());
	}

	@Test
	public void backupOpenedFromOutsideIsRestoredThroughBothReceivers() throws Exception {
		TestDb.entry(mDb, 0, "weight", 80);
		// A backup where the app keeps them (the manifest's path pattern takes no dot before ".db.").
		File backup = new File(I7WeightTrackerActivity.WORKING_DIRECTORY, "i7WeightTracker.db.2011-03-02-12-00-00");
		backup.getParentFile().mkdirs();
		backup.delete();
		Files.copy(dbFile().toPath(), backup.toPath());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup));
		List<String> receivers = new ArrayList<String>();
		for (ResolveInfo info : mApp.getPackageManager().queryIntentActivities(view, 0)) {
			receivers.add(info.activityInfo.name);
		}
		// Both activities answer ACTION_VIEW on this file URI, in this order.
		assertEquals(List.of(I7WeightTrackerActivity.class.getName(), RestoreExternalDataBaseActivity.class.getName()),
				receivers);

		TestDb.entry(mDb, 1, "weight", 79);
		// The same file outside the app's working folder replaces nothing.
		File elsewhere = new File(mApp.getCacheDir(), backup.getName());
		Files.write(elsewhere.toPath(), Files.readAllBytes(backup.toPath()));
		for (Class<? extends Activity> receiver : List.of(I7WeightTrackerActivity.class,
				RestoreExternalDataBaseActivity.class)) {
			// Each receiver is built directly with an explicit class, so the check does not depend
			// on intent resolution. Both must report RestoreFailed and keep the two entries.
			Robolectric.buildActivity(receiver, new Intent(Intent.ACTION_VIEW, Uri.fromFile(elsewhere))
					.setClass(mApp, receiver)).setup();
			idle();
			assertEquals(mApp.getString(R.string.RestoreFailed), ShadowToast.getTextOfLatestToast());
			assertEquals(2, mDb.fetchAllWeightEntries(1).getCount());
		}
		// The main activity restores the backup itself, and the list then holds only the 80 kg
		// entry.
		Activity tabScreen = Robolectric.buildActivity(I7WeightTrackerActivity.class,
				new Intent(view).setClass(mApp, I7WeightTrackerActivity.class)).setup().get();
		idle();
		assertEquals(mApp.getString(R.string.RestoreOK), ShadowToast.getTextOfLatestToast());
		assertEquals("80.0", shown(tabScreen));

		TestDb.entry(mDb, 1, "weight", 79);
		// This receiver finishes and starts another activity. Building that one from its intent is
		// what shows the restored list.
		Activity restore = Robolectric.buildActivity(RestoreExternalDataBaseActivity.class,
				new Intent(view).setClass(mApp, RestoreExternalDataBaseActivity.class)).setup().get();
		idle();
		assertTrue(restore.isFinishing());
		Intent next = shadowOf(restore).getNextStartedActivity();
		tabScreen = Robolectric.buildActivity(I7WeightTrackerActivity.class, next).setup().get();
		idle();
		assertEquals("80.0", shown(tabScreen));
	}

	/** Shares a Libra export to the app; returns the tab screen activity, which starts the import. */
	private Activity shareLibraFile(String text) throws Exception {
		// The file is named like a Libra export and kept in the cache dir, away from the app's
		// working folder.
		File file = new File(mApp.getCacheDir(), "Libra/Libra_database_20110308.csv");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		// The explicit class skips resolution; the file reaches the app only through EXTRA_STREAM.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
				.setClass(mApp, I7WeightTrackerActivity.class);
		return Robolectric.buildActivity(I7WeightTrackerActivity.class, send).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the import's button, idles, and hands its result to the activity that started it. */
	private static void finishImport(Activity main, Intent started, Activity libra, int button) {
		// The button must finish the import screen. Its result is then delivered to the activity
		// that started the import, through the same request intent, and posted work runs.
		libra.findViewById(button).performClick();
		idle();
		assertTrue(libra.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(libra).getResultCode(), shadowOf(libra).getResultIntent());
		idle();
	}

	/** The weight table as "date time weight" lines. */
	private String entries() {
		StringBuilder sb = new StringBuilder();
		// %tF %<tR formats the same datetime twice, as date and as hour:minute in UTC. The weight
		// is read as stored text, so a whole-number entry shows "80" without a decimal part.
		Cursor c = mDb.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		while (c.moveToNext()) {
			sb.append(String.format("%tF %<tR %s%n", c.getLong(c.getColumnIndex("datetime")),
					c.getString(c.getColumnIndex("weight"))));
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void libraExportIsImportedInTheChosenRangeAtTheChosenTimeInKilograms() throws Exception {
		TestDb.entry(mDb, 0, "weight", 80);
		Activity main = shareLibraFile(
				"#Version:3\n#Units:lb\n2011-03-03;176.4;;\n2011-03-04;;\n2011-03-05;175.0;x\n2011-03-08;174.0\n");
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity libra = Robolectric.buildActivity(ImportLibraActivity.class, started).setup().get();

		// The row without a weight is left out.
		assertEquals("3", text(libra, R.id.EdTLibraImportNofEntries));
		assertEquals(date(1), text(libra, R.id.BtnLibraImportDateRangeFrom));
		assertEquals(date(6), text(libra, R.id.BtnLibraImportDateRangeTo));
		assertEquals(time(8, 0), text(libra, R.id.BtnLibraImportDefaultTime));
		libra.findViewById(R.id.BtnLibraImportDateRangeTo).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker month is zero-based. This date is date(3), three days after DAY0, so the
		// range now covers days 1 to 3 and leaves out the row on day 6.
		date.updateDate(2011, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		libra.findViewById(R.id.BtnLibraImportDefaultTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(date(3), text(libra, R.id.BtnLibraImportDateRangeTo));
		assertEquals(time(7, 30), text(libra, R.id.BtnLibraImportDefaultTime));
		// The database as it is before the import, to compare with the backup the import makes.
		byte[] before = Files.readAllBytes(dbFile().toPath());

		finishImport(main, started, libra, R.id.BtnLibraImportStart);

		assertEquals(Activity.RESULT_OK, shadowOf(libra).getResultCode());
		assertEquals("2011-03-02 12:00 80\n2011-03-03 07:30 80.0137\n2011-03-05 07:30 79.3787\n", entries());
		// The list shows the newest entry first.
		assertEquals("79.3787 80.0137 80.0", shown(main));
		Cursor c = mDb.fetchAllWeightEntries(DBAdapter.SORT_ORDER_DESCENDING);
		c.moveToFirst();
		// Smoothed again from the first entry: 80, 80.0137, 79.3787 at alpha 1 - exp(-1/10).
		assertEquals(79.94, c.getDouble(c.getColumnIndex("weightexs")), 0.01);
		c.close();
		// The backup holds the database as it was before the import.
		String[] row = backups().get(0).split("\\|");
		assertArrayEquals(before, Files.readAllBytes(new File(I7WeightTrackerActivity.WORKING_DIRECTORY, row[1]).toPath()));
	}

	@Test
	public void libraImportCancelledUnreadableOrWithoutDataRowsImportsNothing() throws Exception {
		// The reference lines every failed import below is compared with.
		TestDb.entry(mDb, 0, "weight", 80);
		String before = entries();

		Activity main = shareLibraFile("#Units:kg\n2011-03-03;80.5\n");
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity libra = Robolectric.buildActivity(ImportLibraActivity.class, started).setup().get();
		finishImport(main, started, libra, R.id.BtnLibraImportCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(libra).getResultCode());
		assertEquals("80.0", shown(main));
		// Cancelling leaves no backup behind.
		assertEquals(0, backups().size());

		// A file without data rows: the screen shows no count or range, and Start adds nothing.
		main = shareLibraFile("#Version:3\n#Units:kg\n");
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		libra = Robolectric.buildActivity(ImportLibraActivity.class, started).setup().get();
		assertEquals("", text(libra, R.id.EdTLibraImportNofEntries) + text(libra, R.id.BtnLibraImportDateRangeFrom));
		finishImport(main, started, libra, R.id.BtnLibraImportStart);
		assertEquals(before, entries());

		// A file gone before it is read: the screen shows no count or range, and Start adds nothing.
		main = shareLibraFile("");
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		// The path the import screen reads comes from the start intent's extra. Deleting that file
		// before the screen is built shows the case of a file that can no longer be read.
		new File(started.getStringExtra(ImportLibraActivity.BUNDLE_KEY_FILE_TO_IMPORT)).delete();
		libra = Robolectric.buildActivity(ImportLibraActivity.class, started).setup().get();
		assertEquals("", text(libra, R.id.EdTLibraImportNofEntries) + text(libra, R.id.BtnLibraImportDateRangeFrom));
		finishImport(main, started, libra, R.id.BtnLibraImportStart);
		assertEquals(before, entries());
		assertEquals("80.0", shown(main));
	}
}
