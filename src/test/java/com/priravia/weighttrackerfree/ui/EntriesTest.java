/*
 * Covers the Entries tab's jobs as a user performs them on Robolectric. The setup gives a user
 * with targets and three entries, on day 0, day 5 and day 35 after DAY0. Each test launches the
 * app, reads and taps rows of the expandable list laid out on an extra-tall screen, opens the
 * entry screen from the intent the tab started, and hands its result back with returnResult before
 * resuming the tab screen. Checks read stored columns through value() and compare them with the
 * smoothing weight A, the unit factors and the texts the screens show. Settings are written
 * straight into the default shared preferences before the tab is started or resumed.
 */
package com.priravia.weighttrackerfree.ui;

import static com.priravia.weighttrackerfree.TestDb.DAY;
import static com.priravia.weighttrackerfree.TestDb.DAY0;
import static com.priravia.weighttrackerfree.TestDb.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The Entries tab's jobs (J2-J8, J23) done as a user does them, from the tab screen. */
public class EntriesTest extends AppHost {

	/** Smoothing weight of the newest value: 1 - e^(-1/10). */
	private static final double A = 1 - Math.exp(-0.1);
	/**
	 * Five and thirty-five days after DAY0, both at noon: the datetimes of the second and third
	 * setup entries.
	 */
	private static final long MAR07 = DAY0 + 5 * DAY;
	private static final long APR06 = DAY0 + 35 * DAY;

	/**
	 * Recreated in setUp, so each test starts with exactly the three setup entries.
	 */
	private DBAdapter mDb;
	private TabActivity mTabScreen;
	private EntriesActivity mTab;
	/**
	 * The intent of the last entry screen. back() needs it to route that screen's result to the
	 * Entries tab, and the voice test reuses it to rebuild the screen.
	 */
	private Intent mRequest;

	/** A user 180 cm tall aiming at 75 kg, 20 % fat and 85 cm; 81 and 80 kg in March 2011, 79 in April. */
	@Before
	public void setUp() throws Exception {
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		mDb = TestDb.fresh();
		// Body fat is stored as a fraction in entry(), so 0.25 appears as "25.0%" in the list.
		mDb.insertUser(1, "", "", "M", 0L, new BigDecimal(180), new BigDecimal(75), new BigDecimal(20),
				new BigDecimal(85));
		entry(mDb, 0, "weight", 81, "fat", 0.25, "waist", 90, "note", "After the holidays");
		entry(mDb, 5, "weight", 80, "fat", 0.24, "waist", 89);
		entry(mDb, 35, "weight", 79, "fat", 0.23, "waist", 88);
	}

	private void start() throws Exception {
		mTabScreen = (TabActivity) startFromLauncher();
		mTab = (EntriesActivity) mTabScreen.getCurrentActivity();
		// Clears what startFromLauncher left queued, so entryScreen reads the activity that the
		// test's own click started.
		shadowOf(mTab).clearNextStartedActivities();
	}

	/** What Settings stores. */
	private static void settings(Object... keyValues) {
		// The arguments alternate key and value. Booleans are stored with putBoolean and every
		// other value is cast to String, so an odd count or a value of another type fails. commit
		// writes the values before the next step reads them.
		SharedPreferences.Editor ed = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Boolean) ed.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			else ed.putString((String) keyValues[i], (String) keyValues[i + 1]);
		}
		ed.commit();
	}

	/** The tab screen goes to the background (for Settings or the entry screen, say). */
	private void leave() {
		// The tab screen is paused here and resumed in comeBack, so its resume path reloads the
		// list with the current settings and database.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(mTabScreen);
	}

	private void comeBack() {
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(mTabScreen);
		// Runs what the resume posted, so the reloaded list is in place before it is read.
		idle();
	}

	/** The list laid out on the phone's screen, or on a screen tall enough for all its rows. */
	private ExpandableListView list(boolean tall) {
		DisplayMetrics dm = mTabScreen.getResources().getDisplayMetrics();
		View screen = mTabScreen.getWindow().getDecorView();
		// An ExpandableListView only makes child views for rows that fit on screen. Four screen
		// heights let every row in these tests get a view, so rows() can read them all through
		// getChildCount.
		int height = tall ? 4 * dm.heightPixels : dm.heightPixels;
		screen.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, dm.widthPixels, height);
		return mTab.findViewById(R.id.ExLTabBodyEntriesList);
	}

	private ExpandableListView list() {
		return list(true);
	}

	/** The rows as the user reads them: a month, or an entry's "day time weight". */
	private List<String> rows() {
		ExpandableListView list = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Month headers are plain TextViews. Entry rows are read from their day, time and
			// weight fields, for example "06 12:00 79.0".
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: text(row, R.id.TabBodyEntriesDay) + " " + text(row, R.id.TabBodyEntriesTime) + " "
							+ text(row, R.id.TabBodyEntriesWeight));
		}
		return rows;
	}

	private View row(String label) {
		int i = rows().indexOf(label);
		// rows() lays the list out again, and the returned view is the child at the same index
		// after a further layout.
		assertTrue(label + " not in " + rows(), i >= 0);
		return list().getChildAt(i);
	}

	private void tap(String label) {
		View row = row(label);
		ExpandableListView list = list();
		int i = list.indexOfChild(row);
		// Passes the child index as the flat list position. This holds while the tall layout shows
		// the list from its first row. The following idle lets a month open or a note dialog
		// appear.
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
		idle();
	}

	/** Long press on the row, then the item of its context menu. */
	private void longPress(String label, int item) {
		// The long click must be handled, and it is expected to show the context menu as the
		// latest AlertDialog. Each item whose text matches the wanted title is clicked.
		assertTrue(row(label).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (mTab.getString(item).equals(menu.getListView().getAdapter().getItem(i).toString())) {
				menu.getListView().performItemClick(null, i, i);
			}
		}
		idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Reads through the decor view so that fields of the activity's window and of a dialog window
	 * can share one helper.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The texts of the value button after each click of the given buttons. */
	private static List<String> clicks(Activity activity, int value, int... buttons) {
		List<String> texts = new ArrayList<>();
		for (int button : buttons) {
			click(activity, button);
			texts.add(text(activity, value));
		}
		return texts;
	}

	/** The entry screen the tab started (New or Edit), in front of the tab screen. */
	private Activity entryScreen() {
		mRequest = shadowOf(mTab).getNextStartedActivity();
		// The started activity must be EntryActivity. The tab screen is then paused, as it is on a
		// phone when another screen covers it, and the entry screen is built from the same intent.
		assertEquals(EntryActivity.class.getName(), mRequest.getComponent().getClassName());
		leave();
		return Robolectric.buildActivity(EntryActivity.class, mRequest).setup().get();
	}

	/** The finished entry screen's result to the tab, and the tab screen in front again. */
	private void back(Activity entryScreen) {
		// Save or Cancel must already have finished the entry screen. Its result goes to the tab
		// through the tab screen, as on a phone, and the tab screen then resumes.
		assertTrue(entryScreen.isFinishing());
		returnResult(mTab, mRequest, entryScreen);
		comeBack();
	}

	/** Sets date and time with the entry screen's pickers. */
	private static void pickDateTime(Activity entryScreen, int year, int month, int day, int hour, int minute) {
		click(entryScreen, R.id.BtnDateEntry);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, as in Calendar: 2 is the third month, 3 the fourth. The date and
		// the time are each confirmed with the positive button.
		date.updateDate(year, month, day);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(entryScreen, R.id.BtnTimeEntry);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private double value(long datetime, String column) {
		Cursor c = mDb.fetchWeightEntry(1, datetime);
		// Fails with the wanted datetime when no entry exists there, instead of reading an empty
		// cursor.
		assertTrue("no entry at " + datetime, c.moveToFirst());
		double d = c.getDouble(c.getColumnIndex(column));
		c.close();
		return d;
	}

	/** A time as the entry screen shows it: date, then time, in the default formats. */
	private static String shown(long datetime) {
		// Matches the entry screen's date and time buttons read together, with a space between
		// them.
		return DateFormat.getDateInstance().format(datetime) + " " + DateFormat.getTimeInstance().format(datetime);
	}

	private int count() {
		Cursor c = mDb.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void browseShowsMonthsNewestFirstTargetsAndChosenColumnsAndKeepsMonthsOpen() throws Exception {
		start();

		// Months are collapsed at first and listed newest first.
		assertEquals(Arrays.asList("2011 April", "2011 March"), rows());
		tap("2011 April");
		tap("2011 March");
		assertEquals(Arrays.asList("2011 April", "06 12:00 79.0", "2011 March", "07 12:00 80.0", "02 12:00 81.0"),
				rows());
		View april = row("06 12:00 79.0");
		// Smoothed weight, BMI, its smoothed value, energy balance and the trend arrow.
		assertEquals(String.format(Locale.US, "%.1f", value(APR06, "weightexs")),
				text(april, R.id.TabBodyEntriesWeightExS));
		// BMI from the setup: 79 / 1.8^2 = 24.38.
		assertEquals("24.38", text(april, R.id.TabBodyEntriesBMI));
		assertEquals(String.format(Locale.US, "%.2f", value(APR06, "bmiexs")), text(april, R.id.TabBodyEntriesBMIExS));
		assertEquals(String.format(Locale.US, "%.0f", value(APR06, "energybalance")),
				text(april, R.id.TabBodyEntriesEnergyBalance));
		ImageView arrow = april.findViewById(R.id.TabBodyEntriesWeightTrend);
		assertTrue(arrow.getDrawable() != null && arrow.getVisibility() == View.VISIBLE);
		// The distance to the target is target minus current: 75 − 79 = −4.0 kg. Fat, 20 − 23 =
		// −3.0%, and waist, 85 − 88 = −3.0 cm, show up further down once their columns are
		// switched on.
		assertEquals("-4.0 kg", text(mTab, R.id.TeVWeightToTarget));
		// The fat and waist columns stay hidden until the settings switch them on.
		assertEquals(View.GONE, mTab.findViewById(R.id.TeVEntriesColFat).getVisibility());
		assertEquals(View.GONE, april.findViewById(R.id.TabBodyEntriesWaist).getVisibility());

		// The changed settings only show up once the tab screen passes through pause and resume.
		settings("preference_data_fat", true, "preference_data_waist", true);
		leave();
		comeBack();

		// The months opened before are open again.
		assertEquals(Arrays.asList("2011 April", "06 12:00 79.0", "2011 March", "07 12:00 80.0", "02 12:00 81.0"),
				rows());
		april = row("06 12:00 79.0");
		assertEquals("23.0%", text(april, R.id.TabBodyEntriesFat));
		assertEquals("88.0", text(april, R.id.TabBodyEntriesWaist));
		assertEquals("-3.0%", text(mTab, R.id.TeVFatToTarget));
		assertEquals("-3.0 cm", text(mTab, R.id.TeVWaistToTarget));
		assertEquals(View.VISIBLE, mTab.findViewById(R.id.TeVEntriesColWaist).getVisibility());
		assertEquals(View.GONE, mTab.findViewById(R.id.TeVEntriesColEnergyBalance).getVisibility());

		// GraphicsMode NATIVE makes Robolectric draw real pixels, so the saved picture shows the
		// tab as laid out.
		System.out.println("Entries tab: " + savePicture(mTabScreen, "entries"));
	}

	@Test
	public void tappingAnEntryShowsItsNoteAndNothingWithoutOne() throws Exception {
		start();
		tap("2011 March");

		// The entry on day 0 holds the only note in the setup, so only that row opens a dialog.
		tap("02 12:00 81.0");
		AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(note.isShowing());
		assertEquals("After the holidays", shadowOf(note).getMessage().toString());
		note.getButton(Dialog.BUTTON_POSITIVE).performClick();

		tap("07 12:00 80.0");
		// The entry without a note shows no new dialog; the dismissed note dialog stays the latest
		// one.
		assertSame(note, ShadowDialog.getLatestDialog());
		assertFalse(note.isShowing());
	}

	@Test
	public void newEntryStartsFromNowAndTheLastValuesAndIsSavedAsShown() throws Exception {
		settings("preference_data_fat", true, "preference_data_waist", true);
		start();
		click(mTab, R.id.BtnNewEntry);
		Activity entry = entryScreen();

		assertEquals(entry.getString(R.string.NewEntry), text(entry, R.id.TeVDialogTitle));
		long shown = Tools.createUNIXTime(text(entry, R.id.BtnDateEntry) + " " + text(entry, R.id.BtnTimeEntry));
		// The new entry starts at the current time, checked to within one minute.
		assertTrue(Math.abs(System.currentTimeMillis() - shown) < 60000);
		// The weight, fat and waist values start from the newest entry, the day-35 one, in the
		// default units.
		assertEquals(Arrays.asList("79.0", "kg", "23.0", "88.0", "cm"),
				Arrays.asList(text(entry, R.id.BtnWeightEntry), text(entry, R.id.TeVWeightEntryUnit),
						text(entry, R.id.BtnFatEntry), text(entry, R.id.BtnWaistEntry), text(entry, R.id.TeVWaistEntryUnit)));
		// No speech recognizer on this phone.
		assertFalse(entry.findViewById(R.id.BtnWeightEntryVoice).isEnabled());
		assertFalse(entry.findViewById(R.id.BtnFatEntryVoice).isEnabled());

		// Steps of ±1 and ±0.1: 79.0 → 80.0 → 80.1 → 80.0 → 79.0 → 79.1.
		assertEquals(Arrays.asList("80.0", "80.1", "80.0", "79.0", "79.1"),
				clicks(entry, R.id.BtnWeightEntry, R.id.BtnWeightEntryUpUnit, R.id.BtnWeightEntryUpFraction,
						R.id.BtnWeightEntryDownFraction, R.id.BtnWeightEntryDownUnit, R.id.BtnWeightEntryUpFraction));
		assertEquals(Arrays.asList("24.0", "23.9"),
				clicks(entry, R.id.BtnFatEntry, R.id.BtnFatEntryUpUnit, R.id.BtnFatEntryDownFraction));
		// Delete gives 0 (not measured); a step down stops above 0.
		assertEquals(Arrays.asList("0.0", "0.0", "0.0"), clicks(entry, R.id.BtnWaistEntry, R.id.BtnWaistEntryDelete,
				R.id.BtnWaistEntryDownFraction, R.id.BtnWaistEntryDownUnit));
		pickDateTime(entry, 2011, 2, 20, 8, 30);
		// 18 days after DAY0's noon, less 210 minutes, is 08:30 on the day picked above.
		long mar20 = DAY0 + 18 * DAY - 210 * 60000L;
		assertEquals(shown(mar20),
				text(entry, R.id.BtnDateEntry) + " " + text(entry, R.id.BtnTimeEntry));
		((EditText) entry.findViewById(R.id.EdTNoteEntry)).setText("Evening");
		click(entry, R.id.BtnSaveEntry);

		assertEquals(entry.getString(R.string.NewEntrySaved), ShadowToast.getTextOfLatestToast());
		back(entry);
		assertEquals(79.1, value(mar20, "weight"), 1e-9);
		// The 23.9 shown on screen is stored as the fraction 0.239.
		assertEquals(0.239, value(mar20, "fat"), 1e-9);
		assertEquals(0, value(mar20, "waist"), 0);
		// Smoothed from the entry before it, and the entry after it from the new one.
		assertEquals(value(MAR07, "weightexs") * (1 - A) + 79.1 * A, value(mar20, "weightexs"), 2e-4);
		assertEquals(value(mar20, "weightexs") * (1 - A) + 79 * A, value(APR06, "weightexs"), 2e-4);
		tap("2011 March");
		// Inside a month the entries are listed newest first, so the new 08:30 entry lies between
		// day 5 and day 35 by date.
		assertEquals(Arrays.asList("2011 April", "2011 March", "20 08:30 79.1", "07 12:00 80.0", "02 12:00 81.0"),
				rows());
	}

	@Test
	public void entryAtATakenDateAndTimeIsRefusedAndCancelWritesNothing() throws Exception {
		start();
		click(mTab, R.id.BtnNewEntry);
		Activity entry = entryScreen();
		// Zero-based month 2 at day 2, 12:00 is DAY0 itself, which the day-0 entry already
		// occupies.
		pickDateTime(entry, 2011, 2, 2, 12, 0);
		click(entry, R.id.BtnWeightEntryUpUnit);
		click(entry, R.id.BtnSaveEntry);

		assertEquals(entry.getString(R.string.NewEntryNotSaved), ShadowToast.getTextOfLatestToast());
		// A refused save keeps the entry screen open, and the existing weight of 81 stays as it
		// was.
		assertFalse(entry.isFinishing());
		assertEquals(81, value(DAY0, "weight"), 0);

		click(entry, R.id.BtnCancelSaveEntry);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		back(entry);
		assertEquals(3, count());
		// Cancel adds nothing, and the months stay collapsed as they were.
		assertEquals(Arrays.asList("2011 April", "2011 March"), rows());
	}

	@Test
	public void editChangesTheValuesOrMovesTheEntryAndRecalculates() throws Exception {
		settings("preference_data_fat", true);
		start();
		tap("2011 April");
		longPress("06 12:00 79.0", R.string.EditEntry);
		Activity entry = entryScreen();

		assertEquals(Arrays.asList(shown(APR06), "79.0", "23.0"),
				Arrays.asList(text(entry, R.id.BtnDateEntry) + " " + text(entry, R.id.BtnTimeEntry),
						text(entry, R.id.BtnWeightEntry), text(entry, R.id.BtnFatEntry)));
		// One step down from 79.0 is 78.0; the fat of 0.23 is left as it is.
		click(entry, R.id.BtnWeightEntryDownUnit);
		click(entry, R.id.BtnSaveEntry);
		assertEquals(entry.getString(R.string.ExistingEntryUpdated), ShadowToast.getTextOfLatestToast());
		back(entry);
		assertEquals(78, value(APR06, "weight"), 0);
		assertEquals(0.23, value(APR06, "fat"), 1e-9);
		assertEquals(value(MAR07, "weightexs") * (1 - A) + 78 * A, value(APR06, "weightexs"), 2e-4);
		assertEquals(Arrays.asList("2011 April", "06 12:00 78.0", "2011 March"), rows());

		longPress("06 12:00 78.0", R.string.EditEntry);
		entry = entryScreen();
		// Zero-based month 3 at day 10 is four days after APR06. The entry moves there and leaves
		// nothing at its old time.
		pickDateTime(entry, 2011, 3, 10, 12, 0);
		click(entry, R.id.BtnSaveEntry);
		back(entry);
		assertEquals(0, mDb.fetchWeightEntry(1, APR06).getCount());
		assertEquals(78, value(APR06 + 4 * DAY, "weight"), 0);
		// The moved entry still comes after the day-5 entry, so its smoothed value is recalculated
		// from the same neighbour.
		assertEquals(value(MAR07, "weightexs") * (1 - A) + 78 * A, value(APR06 + 4 * DAY, "weightexs"), 2e-4);
		assertEquals(Arrays.asList("2011 April", "10 12:00 78.0", "2011 March"), rows());
	}

	@Test
	public void editOntoATakenDateAndTimeIsRefusedAndKeepsTheEntry() throws Exception {
		start();
		tap("2011 April");
		longPress("06 12:00 79.0", R.string.EditEntry);
		Activity entry = entryScreen();
		// Zero-based month 2 at day 7, 12:00 is MAR07, where an entry already exists.
		pickDateTime(entry, 2011, 2, 7, 12, 0);
		click(entry, R.id.BtnSaveEntry);

		assertEquals(entry.getString(R.string.ExistingEntryNotUpdated), ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
		assertEquals(79, value(APR06, "weight"), 0);
		assertEquals(80, value(MAR07, "weight"), 0);
	}

	@Test
	public void deleteRemovesTheEntryAndRecalculatesTheFollowingOnes() throws Exception {
		start();
		tap("2011 March");
		longPress("07 12:00 80.0", R.string.DeleteEntry);

		assertEquals(Arrays.asList("2011 April", "2011 March", "02 12:00 81.0"), rows());
		assertEquals(0, mDb.fetchWeightEntry(1, MAR07).getCount());
		// With day 5 gone, the day-35 entry is smoothed from day 0: 81 × (1 − A) + 79 × A ≈ 81 − 2
		// × 0.0952 ≈ 80.810. The energy balance that follows is then (80.810 − 81) × 7709 / 10 ≈
		// −147 kcal.
		double exs = 81 * (1 - A) + 79 * A;
		assertEquals(exs, value(APR06, "weightexs"), 2e-4);
		// Against the smoothed weight of the nearest entry at least 10 days before, kcal a day.
		assertEquals((exs - 81) * 7709 / 10, value(APR06, "energybalance"), 0.1);
	}

	@Test
	public void sortOrderReversesMonthsAndEntriesAndSurvivesLeavingTheTab() throws Exception {
		// A fourth entry, on day 20, shows the order of entries within one month.
		entry(mDb, 20, "weight", 80.5);
		start();
		// The sort-order item is picked from the tab's own options menu, and selecting it must
		// report the item as handled.
		Menu menu = new PopupMenu(mTab, null).getMenu();
		mTab.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (mTab.getString(R.string.ChangeSortOrder).equals(menu.getItem(i).getTitle())) {
				assertTrue(mTab.onOptionsItemSelected(menu.getItem(i)));
			}
		}
		tap("2011 March");
		// With oldest first, months and entries inside them are both reversed. April stays
		// collapsed.
		List<String> oldestFirst = Arrays.asList("2011 March", "02 12:00 81.0", "07 12:00 80.0", "22 12:00 80.5",
				"2011 April");
		assertEquals(oldestFirst, rows());

		// Switching to another tab and back, and then launching again, must keep the reversed
		// order.
		mTabScreen.getTabHost().setCurrentTab(1);
		mTabScreen.getTabHost().setCurrentTab(0);
		idle();
		assertEquals(oldestFirst, rows());
		start();
		assertEquals(oldestFirst, rows());
	}

	/** Says the answers for the recognizer the voice button asks. */
	private static void hear(Activity entry, int voiceButton, String... answers) {
		// The voice button must start ACTION_RECOGNIZE_SPEECH for a result. The answers come back
		// as EXTRA_RESULTS in the given order.
		click(entry, voiceButton);
		ShadowActivity.IntentForResult asked = shadowOf(entry).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		shadowOf(entry).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(answers))));
	}

	@Test
	public void voiceAnswerBecomesTheValueInTheLocalesFormatOrIsRefused() throws Exception {
		// The German locale makes the entry screen show and take a comma as the decimal sign.
		Locale.setDefault(Locale.GERMANY);
		settings("preference_data_fat", true);
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "com.example.speech.Recognizer";
		// Registers a recognizer for ACTION_RECOGNIZE_SPEECH so the voice buttons work; without
		// one they are disabled, as the new-entry test shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		start();
		click(mTab, R.id.BtnNewEntry);
		Activity entry = entryScreen();

		// Of the answers, the word is not taken and 72.5 is, shown in the locale's form as 72,5.
		hear(entry, R.id.BtnWeightEntryVoice, "zweiundsiebzig", "72.5");
		assertEquals(entry.getString(R.string.PerceivedValue) + " 72,5", ShadowToast.getTextOfLatestToast());
		assertEquals("72,5", text(entry, R.id.BtnWeightEntry));
		hear(entry, R.id.BtnWeightEntryVoice, "hallo");
		assertEquals(entry.getString(R.string.NoPerceivedValue), ShadowToast.getTextOfLatestToast());
		// A fat answer of 100 is refused, and the fat keeps its previous 23,0.
		hear(entry, R.id.BtnFatEntryVoice, "100");
		assertEquals(entry.getString(R.string.InvalidFatValue), ShadowToast.getTextOfLatestToast());
		assertEquals("23,0", text(entry, R.id.BtnFatEntry));
		// An answer that comes once the screen was made anew (turned, or its process ended) still
		// goes to the field it was asked for.
		click(entry, R.id.BtnWeightEntryVoice);
		Intent asked = shadowOf(entry).getNextStartedActivityForResult().intent;
		Bundle saved = new Bundle();
		// Saves the screen's state while the recognizer request is still open, then builds a new
		// entry screen from the same request and that state, as happens when the screen is
		// recreated.
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(entry, saved);
		entry = Robolectric.buildActivity(EntryActivity.class, mRequest).setup(saved).get();
		shadowOf(entry).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("73.5"))));
		assertEquals("73,5", text(entry, R.id.BtnWeightEntry));

		click(entry, R.id.BtnSaveEntry);
		back(entry);
		// The result intent names the datetime from which the tab recalculates; the saved entry is
		// found there with 73.5 kg.
		assertEquals(73.5, value(shadowOf(entry).getResultIntent().getLongExtra(EntryActivity.DATE_TO_START_RECALC, 0), "weight"), 0);
	}

	private static String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	/**
	 * Presses each key in turn. The pad's title shows the value typed so far, with its unit.
	 */
	private static String keys(Dialog pad, int... keys) {
		for (int key : keys) {
			pad.findViewById(key).performClick();
		}
		return title(pad);
	}

	@Test
	public void numberPadTakesKeysWithinRangeAndFractionDigitsAndOkSetsTheValue() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		start();
		click(mTab, R.id.BtnNewEntry);
		Activity entry = entryScreen();
		click(entry, R.id.BtnWeightEntry);
		AlertDialog pad = (AlertDialog) ShadowDialog.getLatestDialog();

		assertEquals("79,0 kg", title(pad));
		assertEquals(",", text(pad.getWindow().getDecorView(), R.id.NumPickDialogBtnDigitDecimalPoint));
		// Typing replaces the starting 79,0: 7, 2, comma and 5 give 72,5.
		assertEquals("72,5 kg", keys(pad, R.id.NumPickDialogBtnDigit7, R.id.NumPickDialogBtnDigit2,
				R.id.NumPickDialogBtnDigitDecimalPoint, R.id.NumPickDialogBtnDigit5));
		// A second fraction digit is refused; C takes the last key back.
		assertEquals("72,5 kg", keys(pad, R.id.NumPickDialogBtnDigit3));
		assertEquals("7 kg", keys(pad, R.id.NumPickDialogBtnDigitBack, R.id.NumPickDialogBtnDigitBack,
				R.id.NumPickDialogBtnDigitBack));
		// 600 kg is out of range.
		assertEquals("70 kg", keys(pad, R.id.NumPickDialogBtnDigit0, R.id.NumPickDialogBtnDigit0));
		// OK takes the typed 70 and the entry screen shows it with one fraction digit, as 70,0.
		pad.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("70,0", text(entry, R.id.BtnWeightEntry));

		click(entry, R.id.BtnWeightEntry);
		pad = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("70,0 kg", title(pad));
		assertEquals("8 kg", keys(pad, R.id.NumPickDialogBtnDigit8));
		// Cancel drops the typed 8, and the field keeps 70,0.
		pad.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("70,0", text(entry, R.id.BtnWeightEntry));
	}

	@Test
	@Config(qualifiers = "land")
	public void unitsChosenInSettingsAreShownAndTakenWhileTheDatabaseKeepsMetricOnes() throws Exception {
		settings("preference_unit_weight", "lb", "preference_unit_length", "ftin", "preference_unit_energy", "kj",
				"preference_data_waist", true);
		start();
		tap("2011 April");
		// 79 kg is 174.2 lb. The target 75 kg is 165.3 lb, a difference of −8.8 lb. The waist 88
		// cm is 34.6 in, and 85 − 88 = −3 cm is −1.2 in.
		View april = row("06 12:00 174.2");
		assertEquals("-8.8 lb", text(mTab, R.id.TeVWeightToTarget));
		assertEquals("-1.2 in", text(mTab, R.id.TeVWaistToTarget));
		assertEquals("34.6", text(april, R.id.TabBodyEntriesWaist));
		// The stored energy balance is in kcal, and kJ is shown as kcal × 4.1868, rounded.
		assertEquals(String.format(Locale.US, "%.0f", value(APR06, "energybalance") * 4.1868),
				text(april, R.id.TabBodyEntriesEnergyBalance));

		click(mTab, R.id.BtnNewEntry);
		Activity entry = entryScreen();
		assertEquals(Arrays.asList("174.2", "lb", "34.6", "in"),
				Arrays.asList(text(entry, R.id.BtnWeightEntry), text(entry, R.id.TeVWeightEntryUnit),
						text(entry, R.id.BtnWaistEntry), text(entry, R.id.TeVWaistEntryUnit)));
		click(entry, R.id.BtnWeightEntry);
		assertEquals("174.2 lb", title(ShadowDialog.getLatestDialog()));
		// Closes the number pad the click opened, so the step buttons are pressed on the entry
		// screen itself.
		ShadowDialog.getLatestDialog().dismiss();
		// Two unit steps and one fraction step move 174.2 lb to 176.3 lb; the fraction step down
		// moves the waist from 34.6 to 34.5 in.
		clicks(entry, R.id.BtnWeightEntry, R.id.BtnWeightEntryUpUnit, R.id.BtnWeightEntryUpUnit,
				R.id.BtnWeightEntryUpFraction);
		click(entry, R.id.BtnWaistEntryDownFraction);
		pickDateTime(entry, 2011, 3, 20, 12, 0);
		click(entry, R.id.BtnSaveEntry);
		back(entry);

		long apr20 = APR06 + 14 * DAY;
		// The database keeps kg and cm: 176.3 × 0.45359237 kg and 34.5 × 2.54 cm. The list
		// converts them back to lb for display.
		assertEquals(176.3 * 0.45359237, value(apr20, "weight"), 1e-4);
		assertEquals(34.5 * 2.54, value(apr20, "waist"), 1e-4);
		assertEquals(Arrays.asList("2011 April", "20 12:00 176.3", "06 12:00 174.2", "2011 March"), rows());
	}
}
