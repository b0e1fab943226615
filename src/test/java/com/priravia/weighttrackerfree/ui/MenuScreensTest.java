/*
 * Drives the app's screens under Robolectric to check the tabs' options menu entries, the help
 * pages and the age rule. Each test starts from a fresh database seeded through TestDb and
 * launches the tab screen, either with startFromLauncher or with launch(), which also keeps the
 * pre-start controller. It then moves between screens with helpers: pick and menu choose an
 * options item, next builds the activity just started, tap and pad work preference lists and
 * number pads, and background pauses or resumes the tab screen. Most helpers that act on a screen
 * call idle() before returning, so asserts run after the posted work.
 */
package com.priravia.weighttrackerfree.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priravia.access.withings.SetupActivity;
import com.priravia.base.Build;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J19-J22 and J24: Personal data, Settings, About and Exit from the tabs' options menu, and the help
 * pages. Settings' Withings entry: WithingsJobsTest.
 */
public class MenuScreensTest extends AppHost {

	/**
	 * Application of the Robolectric environment, used here for default preferences, strings,
	 * assets and the package manager.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private DBAdapter mDb;

	@Before
	public void newProcess() throws Exception {
		// Fixes the default locale so that texts compared below, such as "-11.4 lb", are formatted
		// under one known locale.
		Locale.setDefault(Locale.US);
		// Each test gets a newly prepared database, then adds entries or changes rows in it.
		mDb = TestDb.fresh();
	}

	/** Builds the activity the given one started last, as the phone would. */
	private static Activity next(Activity from) throws Exception {
		// Takes the intent the screen started; if it started none, this yields null and the next
		// line fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Loads the class the intent names and builds it with that same intent, so the new screen
		// sees its extras; setup() takes it through create, start and resume.
		Activity started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		idle();
		return started;
	}

	private static void pick(Activity tab, int item) {
		// A PopupMenu with no anchor is used only to obtain an empty Menu object.
		Menu menu = new PopupMenu(tab, null).getMenu();
		// The tab must fill the menu first, or findItem below finds nothing to select.
		tab.onCreateOptionsMenu(menu);
		tab.onOptionsItemSelected(menu.findItem(item));
	}

	/** Picks the item of the tab's options menu and returns the screen it opens. */
	private static Activity menu(Activity tab, int item) throws Exception {
		// The item is selected without idle(), and next() then picks up the screen it started.
		pick(tab, item);
		return next(tab);
	}

	/**
	 * Set by launch(); the theme and exit tests resume it after the tab screen is destroyed to see
	 * what it does next.
	 */
	private ActivityController<I7PreStartActivity> mPreStart;

	/** Starts the app as the launcher does, keeping hold of the pre-start below the tab screen. */
	private ActivityController<I7WeightTrackerActivity> launch() {
		// Async tasks run inline on the calling thread, so their work finishes inside setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mPreStart = Robolectric.buildActivity(I7PreStartActivity.class).setup();
		// The tab screen is built from the intent the pre-start started, so it receives whatever
		// the pre-start put into it.
		ActivityController<I7WeightTrackerActivity> tabScreen = Robolectric.buildActivity(
				I7WeightTrackerActivity.class, shadowOf(mPreStart.get()).getNextStartedActivity()).setup();
		// The pre-start is paused and stopped but not destroyed, as for an activity lying below
		// another in the back stack.
		mPreStart.pause().stop();
		idle();
		return tabScreen;
	}

	/** The tab screen goes to the background (leave) or comes back; its current tab follows. */
	private static void background(Activity tabScreen, boolean leave) {
		// Uses the Instrumentation the activity was attached with, so tests that hold only the
		// Activity from startFromLauncher, with no controller, can still pause and resume it.
		Instrumentation phone = ReflectionHelpers.getField(tabScreen, "mInstrumentation");
		if (leave) {
			phone.callActivityOnPause(tabScreen);
		} else {
			phone.callActivityOnResume(tabScreen);
		}
		idle();
	}

	/** Taps the preference with that key (or title) and, for a list, the choice in its dialog. */
	private static void tap(PreferenceActivity screen, String keyOrTitle, int choice) {
		// The root adapter lists the screen's preferences in order; the found index is passed to
		// onItemClick as both position and id.
		ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Preference p = (Preference) items.getItem(i);
			// A match on the key comes first; the About screen's entries are found by their shown
			// title instead.
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				screen.getPreferenceScreen().onItemClick(screen.getListView(), null, i, i);
				idle();
				// A negative choice means no dialog is expected: the click alone toggles a
				// switch-like preference or starts a screen.
				if (choice >= 0) {
					((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
					idle();
				}
				return;
			}
		}
		// No preference matched; the error message is the key or title that was searched for.
		throw new AssertionError(keyOrTitle);
	}

	/** Types the keys on the number pad the button opens and presses OK. */
	private static void pad(Activity screen, int button, int... keys) {
		// The button opens the pad as the latest dialog; the keys are pad button ids clicked in
		// order, so 5, decimal point, 9 types 5.9.
		screen.findViewById(button).performClick();
		AlertDialog pad = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int key : keys) {
			pad.findViewById(key).performClick();
		}
		pad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** True when a text view of the screen shows exactly that text. */
	private static boolean shows(View view, String text) {
		// A text view is a leaf of the search: its text must equal the sought text exactly.
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		// The instanceof test in the loop condition ends the search at once for views that are
		// neither text nor group; groups are searched depth first and stop at the first match.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static WebView web(Activity screen) {
		// Expects the WebView to be the first child of the content frame, that is, the help
		// screen's whole content view.
		return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void back(Activity screen) {
		// Both down and up are sent so the activity sees a complete key press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void personalDataIsTakenInTheChosenUnitsAndSavedAndTheTabShowsTheNewTargets() throws Exception {
		// Pounds and feet/inches are stored before launch, so the personal screen opens in those
		// units.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("preference_unit_weight", "lb")
				.putString("preference_unit_length", "ftin").commit();
		// An entry of 80 kg and 90 cm waist, which the tab later compares with the new targets.
		TestDb.entry(mDb, 0, "weight", 80, "waist", 90);
		TabActivity tabScreen = (TabActivity) startFromLauncher();
		// The tab screen is paused, as it would be under the personal screen, and is resumed after
		// the save so it reloads.
		background(tabScreen, true);

		Activity personal = menu(tabScreen.getCurrentActivity(), R.id.Personal);
		assertEquals("lb", text(personal, R.id.TeVTargetWeightUnit));
		((EditText) personal.findViewById(R.id.EdTFirstName)).setText("Ann");
		((EditText) personal.findViewById(R.id.EdTName)).setText("Lee");
		personal.findViewById(R.id.RaDMale).performClick();
		personal.findViewById(R.id.BtnBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the date in the picker, then confirms it with the positive button.
		picker.updateDate(1980, Calendar.MAY, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pad(personal, R.id.BtnHeight, R.id.NumPickDialogBtnDigit5, R.id.NumPickDialogBtnDigitDecimalPoint,
				R.id.NumPickDialogBtnDigit9);
		pad(personal, R.id.BtnTargetWeight, R.id.NumPickDialogBtnDigit1, R.id.NumPickDialogBtnDigit6,
				R.id.NumPickDialogBtnDigit5);
		pad(personal, R.id.BtnTargetFat, R.id.NumPickDialogBtnDigit2, R.id.NumPickDialogBtnDigit0);
		pad(personal, R.id.BtnTargetWaist, R.id.NumPickDialogBtnDigit3, R.id.NumPickDialogBtnDigit4);
		personal.findViewById(R.id.BtnSavePersonal).performClick();

		assertEquals(mApp.getString(R.string.UserSaved), ShadowToast.getTextOfLatestToast());
		assertTrue(personal.isFinishing());
		Cursor user = mDb.fetchUserEntry(1L);
		user.moveToFirst();
		String[] columns = { "firstname", "familyname", "sex", "birthday" };
		// The birthday is expected as the millisecond value of local midnight on that date,
		// written as a string.
		Object[] values = { "Ann", "Lee", "M", "" + new GregorianCalendar(1980, Calendar.MAY, 17).getTimeInMillis() };
		for (int i = 0; i < columns.length; i++) {
			assertEquals(values[i], user.getString(user.getColumnIndex(columns[i])));
		}
		// Stored in cm, kg, percent and cm: 5.9 ft, 165 lb, 20 %, 34 in.
		columns = new String[] { "height", "targetweight", "targetfat", "targetwaist" };
		// 5.9 ft × 30.48 = 179.832 cm; 165 lb × 0.45359 ≈ 74.8427 kg; 34 in × 2.54 = 86.36 cm; 20
		// stays 20; each is checked to within 0.001.
		double[] stored = { 179.832, 74.8427, 20, 86.36 };
		for (int i = 0; i < stored.length; i++) {
			assertEquals(stored[i], user.getDouble(user.getColumnIndex(columns[i])), 0.001);
		}
		user.close();

		background(tabScreen, false);
		// 80 kg = 176.4 lb and 90 cm = 35.4 in against the targets 165 lb and 34 in.
		assertEquals("-11.4 lb", text(tabScreen.getCurrentActivity(), R.id.TeVWeightToTarget));
		assertEquals("-1.4 in", text(tabScreen.getCurrentActivity(), R.id.TeVWaistToTarget));
	}

	@Test
	public void aSaveThatStoresNothingSaysSoAndKeepsTheScreen() throws Exception {
		Activity personal = menu(((TabActivity) startFromLauncher()).getCurrentActivity(), R.id.Personal);
		// Removing all user rows after the screen opens leaves the save with no row to store into.
		mDb.getDB().delete("user", null, null);

		personal.findViewById(R.id.BtnSavePersonal).performClick();

		// The failure toast shows and the screen stays open instead of finishing.
		assertEquals(mApp.getString(R.string.UserNotSaved), ShadowToast.getTextOfLatestToast());
		assertFalse(personal.isFinishing());
	}

	@Test
	public void settingsChangeTheUnitsAndShowFatAndWaistOnEveryScreen() throws Exception {
		TestDb.entry(mDb, 0, "weight", 80, "fat", 0.25, "waist", 90);
		TestDb.entry(mDb, 7, "weight", 79, "fat", 0.24, "waist", 89);
		TabActivity tabScreen = (TabActivity) startFromLauncher();
		// Visits tabs 3 down to 0 so that every tab's activity is created, ending on the entries
		// tab.
		for (int tab = 3; tab >= 0; tab--) {
			tabScreen.getTabHost().setCurrentTab(tab);
			idle();
		}
		Activity entries = tabScreen.getCurrentActivity();
		// Before any setting changes, the fat column is hidden.
		assertEquals(View.GONE, entries.findViewById(R.id.TeVEntriesColFat).getVisibility());
		background(tabScreen, true);

		PreferenceActivity settings = (PreferenceActivity) menu(entries, R.id.Settings);
		// Choice 1 of each unit list; the asserts below expect lb, in and kJ to follow.
		tap(settings, "preference_unit_weight", 1);
		tap(settings, "preference_unit_length", 1);
		tap(settings, "preference_unit_energy", 1);
		// -1: fat and waist are turned on by the click alone, with no list dialog.
		tap(settings, "preference_data_fat", -1);
		tap(settings, "preference_data_waist", -1);
		background(tabScreen, false);

		assertTrue(text(entries, R.id.TeVWeightToTarget).endsWith(" lb"));
		assertTrue(text(entries, R.id.TeVWaistToTarget).endsWith(" in"));
		assertEquals(View.VISIBLE, entries.findViewById(R.id.TeVEntriesColFat).getVisibility());
		assertEquals(View.VISIBLE, entries.findViewById(R.id.TeVEntriesColWaist).getVisibility());
		entries.findViewById(R.id.BtnNewEntry).performClick();
		Activity entry = next(entries);
		assertEquals("lb", text(entry, R.id.TeVWeightEntryUnit));
		assertEquals(View.VISIBLE, entry.findViewById(R.id.ReLFatEntry).getVisibility());
		assertEquals(View.VISIBLE, entry.findViewById(R.id.ReLWaistEntry).getVisibility());

		tabScreen.getTabHost().setCurrentTab(1);
		Activity stats = tabScreen.getCurrentActivity();
		assertTrue(shows(stats.getWindow().getDecorView(), "Weight (lb)"));
		assertTrue(stats.findViewById(R.id.BtnStatsFat).isEnabled());
		assertTrue(stats.findViewById(R.id.BtnStatsWaist).isEnabled());
		tabScreen.getTabHost().setCurrentTab(2);
		Activity graphs = tabScreen.getCurrentActivity();
		assertTrue(graphs.findViewById(R.id.BtnFat).isEnabled());
		graphs.findViewById(R.id.BtnEnergy).performClick();
		assertTrue(text(graphs, R.id.GraphsTitle).endsWith("(kJ)"));
		tabScreen.getTabHost().setCurrentTab(3);
		SummaryActivity summary = (SummaryActivity) tabScreen.getCurrentActivity();
		assertTrue(shows(summary.getWindow().getDecorView(), "Weight (lb)"));
		assertEquals(12, summary.mViewPager.getAdapter().getCount());
	}

	@Test
	public void aNewThemeRestartsTheTabScreenThroughThePreStartInThatTheme() throws Exception {
		ActivityController<I7WeightTrackerActivity> tabScreen = launch();
		// Paused as it would be under the settings screen; resuming it afterwards lets it react to
		// the new theme.
		tabScreen.pause();

		// Choice 2 of the theme list; the asserts below expect the light theme.
		tap((PreferenceActivity) menu(tabScreen.get().getCurrentActivity(), R.id.Settings), "preference_theme", 2);
		tabScreen.resume();
		// On resume, after the theme change, the tab screen starts the pre-start again with
		// CLEAR_TOP set.
		Intent back = shadowOf((Activity) tabScreen.get()).getNextStartedActivity();
		assertEquals(I7PreStartActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// CLEAR_TOP closes the tab screen; the pre-start comes back with the intent.
		tabScreen.pause().stop().destroy();
		// newIntent hands the intent to the existing pre-start, which then starts a new tab
		// screen.
		mPreStart.newIntent(back).restart().resume();

		TabActivity restarted = (TabActivity) next(mPreStart.get());
		int light = R.style.i7Theme_Light;
		// getThemeResId is called by reflection; both the restarted tab screen and its current tab
		// must carry the light theme.
		assertEquals(light, (int) ReflectionHelpers.callInstanceMethod(restarted, "getThemeResId"));
		assertEquals(light, (int) ReflectionHelpers.callInstanceMethod(restarted.getCurrentActivity(), "getThemeResId"));
	}

	@Test
	public void exitClosesTheTabScreenAndThePreStartBelowIt() {
		ActivityController<I7WeightTrackerActivity> tabScreen = launch();

		// pick rather than menu, since Exit is expected to start no screen.
		pick(tabScreen.get().getCurrentActivity(), R.id.ExitApp);
		assertTrue(tabScreen.get().isFinishing());
		tabScreen.pause().stop().destroy();
		// Once the tab screen is gone, the pre-start comes back to the front; it must finish and
		// start nothing.
		mPreStart.restart().resume();

		assertTrue(mPreStart.get().isFinishing());
		assertNull(shadowOf(mPreStart.get()).getNextStartedActivity());
	}

	@Test
	public void theInfoButtonOfEachScreenOpensItsHelpPageAndBackStepsBackThroughThePages() throws Exception {
		TestDb.entry(mDb, 0, "weight", 80);
		TestDb.entry(mDb, 7, "weight", 79);
		TabActivity tabScreen = (TabActivity) startFromLauncher();
		// The Summary's pages: StatsGraphsSummaryTest.
		String[] pages = { "entries", "stats", "graphs" };
		// Tab index and page name line up: tab 0 opens entries, 1 stats, 2 graphs.
		for (int tab = 0; tab < pages.length; tab++) {
			tabScreen.getTabHost().setCurrentTab(tab);
			idle();
			Activity screen = tabScreen.getCurrentActivity();
			screen.findViewById(R.id.BtnInfo).performClick();
			assertHelp(next(screen), pages[tab]);
		}
		Activity personal = menu(tabScreen.getCurrentActivity(), R.id.Personal);
		personal.findViewById(R.id.BtnInfo).performClick();
		assertHelp(next(personal), "personal");
		// The setup screen is built on its own, outside the tab screen, and must open its own help
		// page.
		Activity withings = Robolectric.buildActivity(SetupActivity.class).setup().get();
		withings.findViewById(R.id.BtnInfo).performClick();
		assertHelp(next(withings), "withings");

		tabScreen.getTabHost().setCurrentTab(0);
		tabScreen.getCurrentActivity().findViewById(R.id.BtnInfo).performClick();
		Activity help = next(tabScreen.getCurrentActivity());
		WebView page = web(help);
		// The WebView keeps the pages it loads in its history; a link of the entries page stays
		// in the help (its client does not hand it on) and loads there.
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		String link = "file:///android_asset/Info/personal.html";
		assertTrue(asset("entries").contains("href=\"personal.html\""));
		// False means the help's own WebView loads the link, leaving it in the history.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		shadowOf(page).pushEntryToHistory(link);

		// The first back steps back in the page history to entries and keeps the screen; the
		// second, with no earlier page, finishes it.
		back(help);
		assertEquals("file:///android_asset/Info/entries.html", page.getUrl());
		assertFalse(help.isFinishing());
		back(help);
		assertTrue(help.isFinishing());
	}

	private String asset(String page) throws Exception {
		// The stream is closed by try-with-resources, and the page is decoded as UTF-8.
		try (InputStream in = mApp.getAssets().open("Info/" + page + ".html")) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private void assertHelp(Activity help, String page) throws Exception {
		assertTrue(help instanceof InfoActivity);
		assertEquals("file:///android_asset/Info/" + page + ".html", shadowOf(web(help)).getLastLoadedUrl());
		// The page must exist among the assets and contain a heading.
		assertTrue(asset(page).contains("<h1>"));
	}

	@Test
	public void aboutShowsTheVersionMailsSupportAndOpensTheLinks() throws Exception {
		PreferenceActivity about = (PreferenceActivity) menu(((TabActivity) startFromLauncher())
				.getCurrentActivity(), R.id.InfoAbout);

		// About's entries are matched by their shown titles; -1 since each starts a screen and
		// opens no dialog.
		tap(about, mApp.getString(R.string.infoabout_versioninfo_title), -1);
		Activity version = next(about);
		assertEquals(Build.getVersionName(), text(version, R.id.EdTVersion));
		assertEquals(Build.getBuildTime(), text(version, R.id.EdTBuilt));
		// The build time is shown in a disabled field, so it cannot be edited.
		assertFalse(version.findViewById(R.id.EdTBuilt).isEnabled());
		assertEquals("file:///android_asset/Info/updatelog.html",
				shadowOf((WebView) version.findViewById(R.id.WeVUpdateLog)).getLastLoadedUrl());

		// No mail app: the mail screen closes and nothing else shows.
		String mailTitle = mApp.getString(R.string.infoabout_sendmail_title);
		// With no app that handles the mail intent, the mail screen finishes without starting
		// anything.
		tap(about, mailTitle, -1);
		Activity mail = next(about);
		assertTrue(mail.isFinishing());
		assertNull(shadowOf(mail).getNextStartedActivity());
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail";
		mailApp.activityInfo.name = "mail.Compose";
		// Registers an app for ACTION_SEND with type message/rfc822, so the mail screen now finds
		// one and hands the mail on.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
		tap(about, mailTitle, -1);
		mail = next(about);
		Intent send = shadowOf(mail).getNextStartedActivity();
		// The first recipient must be the support address.
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// The body must hold the build time, a line break, then "Version: " and the version name;
		// on failure the whole body is the message.
		assertTrue(body, body.contains(Build.getBuildTime() + "\nVersion: " + Build.getVersionName()));
		assertTrue(mail.isFinishing());

		int[][] links = { { R.string.infoabout_rateapp_title, R.string.I7OnAndroidMarket },
				{ R.string.infoabout_homepage_title, R.string.I7Homepage },
				{ R.string.infoabout_facebook_title, R.string.I7Facebook },
				{ R.string.infoabout_googleplus_title, R.string.I7GooglePlus } };
		// Each pair is an About entry title and the address it must open with ACTION_VIEW.
		for (int[] link : links) {
			tap(about, mApp.getString(link[0]), -1);
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(mApp.getString(link[1]), view.getDataString());
		}
	}

	/** S11: the age rises on the birthday itself, not a day later. */
	@Test
	public void theAgeRisesOnTheBirthday() {
		// A User is built once before any birthday is written; after each UPDATE a new User is
		// built to read the age.
		new User(mApp, mDb);
		Calendar birthday = Calendar.getInstance();
		// Today 40 years ago at local midnight: the birthday falls today, so the age must already
		// be 40.
		birthday.add(Calendar.YEAR, -40);
		birthday.set(Calendar.HOUR_OF_DAY, 0);
		birthday.set(Calendar.MINUTE, 0);
		birthday.set(Calendar.SECOND, 0);
		birthday.set(Calendar.MILLISECOND, 0);
		// The UPDATE has no WHERE clause, so every row of the user table gets this birthday.
		mDb.getDB().execSQL("UPDATE user SET birthday = ?", new Object[] { birthday.getTimeInMillis() });
		assertEquals(40, new User(mApp, mDb).getAge());

		// One day later, the 40th birthday is tomorrow, so the age is still 39.
		birthday.add(Calendar.DAY_OF_MONTH, 1);
		mDb.getDB().execSQL("UPDATE user SET birthday = ?", new Object[] { birthday.getTimeInMillis() });
		assertEquals(39, new User(mApp, mDb).getAge());
	}
}
