/*
 * Drives the Stats, Graphs and Summary tabs through their buttons, menus and pagers, over a user
 * and a series of entries written into a fresh database before the launcher start. open seeds the
 * user, the entries and the preferences, then starts the app; show, click and idle let each step's
 * posted work run before the test reads any views. The tests read back text views, ViewPager
 * pages, chart datasets reached by reflection, and counts of theme-coloured pixels in drawn
 * charts. Sharing and alerts are checked through the intents the activity starts and the latest
 * AlertDialog.
 */
package com.priravia.weighttrackerfree.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priravia.base.Theme;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * J16-J18: the Stats, Graphs and Summary tabs over a few weeks of entries, driven through their
 * buttons and menus from the tab screen. Pictures of the screens go to target/tab-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class StatsGraphsSummaryTest extends AppHost {

	/**
	 * This is the item id that share looks up in the menu each tab's onCreateOptionsMenu fills.
	 */
	private static final int MENU_SHARE_JPG = 1001;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * open sets this, and the graphs test replaces it when it starts the app again, so show always
	 * switches tabs on the newest tab screen.
	 */
	private TabActivity mTabs;

	@Before
	public void newInstall() throws Exception {
		TestDb.fresh();
	}

	/**
	 * A man of 180 cm with targets 76 kg, 20 % and 85 cm, fat and waist on, and the given number of
	 * entries every other day up to two days ago: weight falls from 84.2 to 78.6 kg (last 78.8),
	 * fat from 25 % and waist from 95 cm. The app starts on them and shows the given tab.
	 */
	private Activity open(int tab, int entries, String... unitPrefs) throws Exception {
		// User id 1 is 180 cm tall and male, with targets of 76 kg, 20 and 85; the BMI and
		// benchmark values below are worked out from these.
		DBAdapter db = DBAdapter.getInstance(mApp);
		db.insertUser(1, "", "", "M", 0L, new BigDecimal(180), new BigDecimal(76), new BigDecimal(20),
				new BigDecimal(85));
		// Rounds the current time down to the start of its day in UTC, then goes back a day and a
		// half. The result is noon two days before today, which is the date of the last entry.
		long lastNoon = System.currentTimeMillis() / TestDb.DAY * TestDb.DAY - 3 * TestDb.DAY / 2;
		for (int i = 0; i < entries; i++) {
			// Entry i lies 2*(entries-1-i) days before lastNoon. For 30 entries: i=0 gives 84.0
			// kg, i=2 gives 84.2 (the highest), i=27 gives 78.6 (the lowest), and i=29 gives
			// 84-5.8+0.6 = 78.8, the current weight. Waist falls to 90.65 cm and fat to 0.221.
			TestDb.entry(db, lastNoon - 2 * (entries - 1 - i) * TestDb.DAY, "weight", 84 - 0.2 * i + i % 3 * 0.3,
					"fat", 0.25 - 0.001 * i, "waist", 95 - 0.15 * i);
		}
		// With no entries, fat and waist stay switched off, so the empty-data test sees only the
		// weight path.
		boolean blOn = entries > 0;
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean("preference_data_fat", blOn).putBoolean("preference_data_waist", blOn);
		// unitPrefs comes in key/value pairs; an odd count would read past the end of the array.
		for (int i = 0; i < unitPrefs.length; i += 2) ed.putString(unitPrefs[i], unitPrefs[i + 1]);
		ed.commit();
		// The start comes after the database rows and preferences are committed, so the tabs read
		// them as they build.
		mTabs = (TabActivity) startFromLauncher();
		return show(tab);
	}

	private Activity show(int tab) {
		mTabs.getTabHost().setCurrentTab(tab);
		// Switching tabs starts the tab's activity; idling runs its queued work before the caller
		// reads its views.
		idle();
		return mTabs.getCurrentActivity();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Pixels of the theme colour in the chart, and the most of them in one row. */
	private int[] pixels(View chart, int intColorType) {
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		int color = Theme.getThemeColor(mApp, intColorType);
		int w = bitmap.getWidth();
		int[] argb = new int[w * bitmap.getHeight()];
		bitmap.getPixels(argb, 0, w, 0, 0, w, bitmap.getHeight());
		int[] allAndRow = new int[2];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			int row = 0;
			for (int x = 0; x < w; x++) if (argb[y * w + x] == color) row++;
			allAndRow[0] += row;
			allAndRow[1] = Math.max(allAndRow[1], row);
		}
		return allAndRow;
	}

	/** Shares the tab's chart through its menu: the JPEG file sent, or null when an alert shows. */
	private File share(Activity tab) throws Exception {
		// The PopupMenu is used only to get a Menu to pass to the tab's own onCreateOptionsMenu.
		Menu menu = new PopupMenu(tab, null).getMenu();
		tab.onCreateOptionsMenu(menu);
		assertTrue(tab.onOptionsItemSelected(menu.findItem(MENU_SHARE_JPG)));
		idle();
		Intent send = shadowOf(tab).getNextStartedActivity();
		// No started intent means the tab did not send anything; the caller then checks the alert
		// with alert().
		if (send == null) return null;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File jpg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		try (InputStream in = new FileInputStream(jpg)) {
			// A JPEG file starts with the bytes FF D8, so these two reads show the shared file
			// really was written as a JPEG.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		return jpg;
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog is dismissed so that later alert() calls see the next alert and not this one.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/** The texts of all text views under the view, in layout order. */
	private static List<String> texts(View view) {
		// Walks the tree depth-first, parent before children, so a page's section heading comes
		// before its title.
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** The pager's page whose texts start with the section and the title. */
	private static View page(ViewPager pager, String section, String title) {
		// Only pages the pager has already added as children are searched, which is why the tests
		// move the pager before looking up a page that is further away.
		for (int i = 0; i < pager.getChildCount(); i++) {
			List<String> texts = texts(pager.getChildAt(i));
			// A null title matches on the section alone. With a title, the page must have at least
			// two texts.
			if (texts.get(0).equals(section) && (title == null || texts.get(1).equals(title))) return pager.getChildAt(i);
		}
		throw new AssertionError("no page " + section + " " + title);
	}

	@Test
	public void statsTabShowsTheDialsInTheChosenUnitsAndSharesTheCurrentOne() throws Exception {
		// The stats tab with 30 entries and weight shown in pounds.
		Activity stats = open(1, 30, "preference_unit_weight", "lb");
		ViewPager pager = (ViewPager) stats.findViewById(R.id.TabBodyStatsPager);
		// Three dial pages: weight, fat and waist.
		assertEquals(3, pager.getAdapter().getCount());
		// The dial's legend: min, current, max and target in pounds.
		ViewGroup dial = (ViewGroup) page(pager, "Weight (lb)", null).findViewById(R.id.TabBodyStatsContent);
		CategorySeries legend = ReflectionHelpers.getField(ReflectionHelpers.getField(dial.getChildAt(0), "mChart"), "mDataset");
		// kg times 2.20462: 78.6 gives 173.3, 78.8 gives 173.7, 84.2 gives 185.6 and 76 gives
		// 167.6.
		String[] expected = { "Min: 173.3  ", "Current: 173.7  ", "Max: 185.6  ", "Target: 167.6" };
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], legend.getCategory(i));
		assertEquals(167.55, legend.getValue(3), 0.01);
		// The Info button keeps the look of its neighbours.
		assertNotNull(stats.findViewById(R.id.BtnInfo).getBackground());
		savePicture(mTabs, "tab-stats");

		// Waist is page 2 and fat is page 1, and the right page has to be attached once each
		// button has been tapped.
		click(stats, R.id.BtnStatsWaist);
		assertEquals(2, pager.getCurrentItem());
		page(pager, "Waist (cm)", null);
		click(stats, R.id.BtnStatsFat);
		assertEquals(1, pager.getCurrentItem());
		page(pager, "Body fat (%)", null);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File jpg = share(stats);
		// With storage mounted, the JPEG is written to the app's working directory under the
		// activity's class name.
		assertEquals(new File(I7WeightTrackerActivity.WORKING_DIRECTORY, "StatsActivity.jpg"), jpg);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, nothing is sent and an alert explains why.
		assertEquals(null, share(stats));
		assertEquals(mApp.getString(R.string.NoExternalStorageForSharingJPG), alert());
	}

	@Test
	public void graphsTabDrawsLinesRangeBarsAndEnergyAndKeepsTheChoices() throws Exception {
		Activity graphs = open(2, 30);
		LinearLayout view = (LinearLayout) graphs.findViewById(R.id.GraphsView);
		assertEquals("Weight (kg)", text(graphs, R.id.GraphsTitle));
		// The period starts at 7 days, and two taps of next step it through 14 to 30 days.
		assertEquals("7 Days", text(graphs, R.id.GraphsPeriod));
		click(graphs, R.id.BtnNextGraphWithin);
		click(graphs, R.id.BtnNextGraphWithin);
		click(graphs, R.id.BtnTarget);
		assertEquals("30 Days", text(graphs, R.id.GraphsPeriod));
		savePicture(mTabs, "tab-graphs-line");
		// Values, smoothed values, the prognosis and the target line across the plot.
		View chart = view.getChildAt(0);
		assertTrue(pixels(chart, Theme.COLOR_WEIGHT)[0] > 0);
		assertTrue(pixels(chart, Theme.COLOR_EXS)[0] > 0);
		assertTrue(pixels(chart, Theme.COLOR_TREND)[0] > 0);
		// The target is a horizontal line, so one row holds more target-coloured pixels than half
		// the chart width.
		assertTrue(pixels(chart, Theme.COLOR_TARGET)[1] > chart.getWidth() / 2);
		click(graphs, R.id.BtnTrend);
		click(graphs, R.id.BtnPrevGraphWithin);
		assertEquals("14 Days", text(graphs, R.id.GraphsPeriod));
		// Turning the trend button off must remove every prognosis pixel from the redrawn chart.
		assertEquals(0, pixels(view.getChildAt(0), Theme.COLOR_TREND)[0]);

		// Weight again: range bars per week, then per year (labelled) and per month.
		click(graphs, R.id.BtnWeight);
		// Tapping Weight a second time switches to range bars. In this mode the trend button is
		// disabled.
		assertEquals("Weekly", text(graphs, R.id.GraphsPeriod));
		assertFalse(graphs.findViewById(R.id.BtnTrend).isEnabled());
		savePicture(mTabs, "tab-graphs-bars");
		// Going back from Weekly gives Yearly and then Monthly.
		click(graphs, R.id.BtnPrevGraphWithin);
		assertEquals("Yearly", text(graphs, R.id.GraphsPeriod));
		XYMultipleSeriesRenderer bars = ReflectionHelpers.getField(
				ReflectionHelpers.getField(view.getChildAt(0), "mChart"), "mRenderer");
		Calendar month = Calendar.getInstance();
		month.add(Calendar.DAY_OF_YEAR, -30);
		// The entries run over the last two months, so the year of the date 30 days ago has to
		// appear among the x labels.
		assertTrue(bars.getXTextLabels().containsValue(String.valueOf(month.get(Calendar.YEAR))));
		click(graphs, R.id.BtnPrevGraphWithin);
		assertEquals("Monthly", text(graphs, R.id.GraphsPeriod));

		// Energy: its balance line, which a second tap draws again.
		click(graphs, R.id.BtnEnergy);
		assertEquals("Energy balance (kcal)", text(graphs, R.id.GraphsTitle));
		View energy = view.getChildAt(0);
		click(graphs, R.id.BtnEnergy);
		assertEquals("Energy balance (kcal)", text(graphs, R.id.GraphsTitle));
		assertEquals("7 Days", text(graphs, R.id.GraphsPeriod));
		// The second Energy tap builds a new chart view and resets the period to 7 days.
		assertNotSame(energy, view.getChildAt(0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("GraphsActivity.jpg", share(graphs).getName());

		// The next start opens on the energy line and keeps the weight bars per month.
		show(0);
		mTabs = (TabActivity) startFromLauncher();
		graphs = show(2);
		assertEquals("Energy balance (kcal)", text(graphs, R.id.GraphsTitle));
		click(graphs, R.id.BtnWeight);
		assertEquals("Monthly", text(graphs, R.id.GraphsPeriod));

		// However often a tab is tapped or shown again, it holds one banner.
		for (int pass = 0; pass < 2; pass++) {
			for (int tab = 0; tab < 4; tab++) {
				// However often a tab is shown, its banner container holds exactly one child.
				assertEquals(1, ((ViewGroup) show(tab).findViewById(R.id.AdBannerContainer)).getChildCount());
			}
		}
	}

	@Test
	public void summaryTabShowsStatisticsChangesPrognosisAndBenchmarksPerMeasure() throws Exception {
		// Energy in kJ, with weight left in kg.
		Activity summary = open(3, 30, "preference_unit_energy", "kj");
		ViewPager pager = (ViewPager) summary.findViewById(R.id.TabBodySummaryPager);
		// Twelve pages: four for each of weight, fat and waist. Weight starts at 0, fat at 4 and
		// waist at 8.
		assertEquals(12, pager.getAdapter().getCount());
		List<String> stats = texts(page(pager, "Weight (kg)", "Statistics"));
		// These are the first, highest, lowest and current weights, the target, and BMI 78.8 /
		// 1.8² = 24.32.
		for (String value : new String[] { "84.0 kg", "84.2 kg", "78.6 kg", "78.8 kg", "76.0 kg", "24.32" }) {
			assertTrue(value, stats.contains(value));
		}
		savePicture(mTabs, "tab-summary");

		// Changes over 90..7 days; the energy of the last 7 days' change in kJ (7709 kcal per kg).
		pager.setCurrentItem(1, false);
		idle();
		List<String> changes = texts(page(pager, "Weight (kg)", "Changes"));
		// The weight changes and the energy changes each list periods from 90 down to 7 days, so
		// "90 days" appears twice.
		assertEquals(2, changes.stream().filter("90 days"::equals).count());
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// The first "7 days" is followed by the weight change per day, and the last by the energy
		// per day.
		double kgPerDay = nf.parse(changes.get(changes.indexOf("7 days") + 1)).doubleValue();
		double kjPerDay = nf.parse(changes.get(changes.lastIndexOf("7 days") + 1)).doubleValue();
		// 7709 kcal per kg and 4.1868 kJ per kcal; the tolerance of 20 allows for the rounding of
		// the shown weight.
		assertEquals(kgPerDay * 7709 * 4.1868, kjPerDay, 20);

		// Benchmarks: the user's BMI bracket is marked.
		pager.setCurrentItem(3, false);
		idle();
		View benchs = page(pager, "Weight (kg)", "Benchmarks");
		ViewGroup table = (ViewGroup) benchs.findViewById(R.id.TabBodySummaryContent);
		int marked = Theme.getThemeColor(mApp, 12);
		List<List<String>> markedRows = new ArrayList<List<String>>();
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			// A marked row is one whose background is a ColorDrawable in theme colour 12.
			if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == marked) {
				markedRows.add(texts(row));
			}
		}
		// The Normal BMI band runs from 18.5 to 25 and holds 24.32. The weight row below it gives
		// the band in kg for 1.80 m: 18.5 × 3.24 = 59.9 and 25 × 3.24 = 81.0.
		assertEquals("[[Normal, 18.5, 24.32, 25.0], [, 59.9 kg, 78.8 kg, 81.0 kg]]", markedRows.toString());

		// The buttons jump to each measure's first page; Info opens that page's help.
		click(summary, R.id.BtnSummaryWaist);
		assertEquals(8, pager.getCurrentItem());
		click(summary, R.id.BtnSummaryFat);
		assertEquals(4, pager.getCurrentItem());
		page(pager, "Body fat (%)", "Statistics");
		// Info is tapped on the fat Statistics page, pager index 4, and its help page is numbered
		// 05.
		click(summary, R.id.BtnInfo);
		Intent help = shadowOf(summary).getNextStartedActivity();
		// The page's number takes Western digits in any locale.
		Locale.setDefault(new Locale("fa"));
		Activity info = Robolectric.buildActivity(InfoActivity.class, help).setup().get();
		WebView web = (WebView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/Info/summary-05.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset proves the help file exists, since open throws otherwise.
		mApp.getAssets().open("Info/summary-05.html").close();
		click(summary, R.id.BtnSummaryWeight);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void summaryPagesShownOnAResumeComeFromThatResumesUnits() throws Exception {
		Activity summary = open(3, 30);
		ViewPager pager = (ViewPager) summary.findViewById(R.id.TabBodySummaryPager);
		List<String> kg = texts(page(pager, "Weight (kg)", "Changes"));
		// The units are changed between pause and resume, so the pages built on resume must use
		// the new preferences.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(mTabs);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("preference_unit_weight", "lb")
				.putString("preference_unit_energy", "kj").commit();
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(mTabs);
		idle();
		click(summary, R.id.BtnSummaryWeight);
		List<String> lb = texts(page(pager, "Weight (lb)", "Changes"));
		String lbPerDay = lb.get(lb.indexOf("7 days") + 1);
		assertTrue(lbPerDay, lbPerDay.endsWith(" lb"));
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// kg to lb uses 2.20462; the 0.002 tolerance covers the rounding of both shown values.
		assertEquals(nf.parse(kg.get(kg.indexOf("7 days") + 1)).doubleValue() * 2.20462,
				nf.parse(lbPerDay).doubleValue(), 0.002);
		// The kg screen showed energy in kcal, so the kJ value must be 4.1868 times it, give or
		// take 3 for rounding.
		assertEquals(nf.parse(kg.get(kg.lastIndexOf("7 days") + 1)).doubleValue() * 4.1868,
				nf.parse(lb.get(lb.lastIndexOf("7 days") + 1)).doubleValue(), 3);

		// All entries deleted meanwhile: no pages are left on the next resume.
		click(summary, R.id.BtnSummaryFat);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(mTabs);
		// The rows are deleted while the tab is paused, so the resume finds no entries.
		DBAdapter.getInstance(mApp).getDB().delete("weightentries", null, null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(mTabs);
		idle();
		assertEquals(mApp.getString(R.string.NoEntriesInstruction), alert());
		assertEquals(0, pager.getAdapter().getCount());
	}

	@Test
	public void withoutEntriesEachTabShowsTheInstructionAndTurnsItsButtonsOff() throws Exception {
		// With 0 entries, fat and waist are also switched off in the preferences by open.
		Activity stats = open(1, 0);
		String instruction = mApp.getString(R.string.NoEntriesInstruction);
		assertEquals(instruction, alert());
		assertFalse(stats.findViewById(R.id.BtnStatsFat).isEnabled());
		assertFalse(stats.findViewById(R.id.BtnStatsWaist).isEnabled());

		Activity graphs = show(2);
		assertEquals(instruction, alert());
		for (int id : new int[] { R.id.BtnWeight, R.id.BtnFat, R.id.BtnWaist, R.id.BtnEnergy,
				R.id.BtnPrevGraphWithin, R.id.BtnNextGraphWithin, R.id.BtnTrend, R.id.BtnTarget }) {
			assertFalse(graphs.findViewById(id).isEnabled());
		}
		// With no entries, no chart view is added at all.
		assertEquals(0, ((ViewGroup) graphs.findViewById(R.id.GraphsView)).getChildCount());

		Activity summary = show(3);
		assertEquals(instruction, alert());
		assertFalse(summary.findViewById(R.id.BtnSummaryWeight).isEnabled());
	}
}
