/*
 * Shows one chart at a time for weight, body fat, waist or energy balance, each as a line chart
 * over a chosen number of days or, for all but energy, a periodical bar chart per week, month or
 * year. The chosen chart, the per-measure chart type, the per-chart period and the trend and
 * target toggles live in int fields; getActivityState reads them from the activity's private
 * preferences as digit strings and updateActivityState writes them back. Each click in onClick
 * first changes that state, then setLayout redraws the button icons and enabled flags from it, and
 * initGraphsTab builds the matching chart view. onResume looks up the buttons and themed drawables
 * before the first setLayout, so it must run before any click handling.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.priravia.base.Ads;
import com.priravia.base.BaseTabActivity;
import com.priravia.base.Preference;
import com.priravia.base.Theme;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.chart.ChartLineChartCaloriesBalances;
import com.priravia.weighttrackerfree.chart.ChartLineChartDetailsWithExS;
import com.priravia.weighttrackerfree.chart.ChartPeriodicalRanges;
import com.priravia.weighttrackerfree.data.DBAdapter;

import org.achartengine.GraphicalView;

/**
 * Serves as its own click listener for every button and for the chart container, so onClick tells
 * the source apart by comparing the view with the stored button fields.
 */
public class GraphsActivity extends BaseTabActivity implements View.OnClickListener {

	
	/**
	 * Prefixes every preference key, every tracked page name and the share call, so renaming it
	 * drops all stored chart choices.
	 */
	private static final String TAG = "GraphsActivity";
	
	@Override
	protected String getTag() {
		return TAG;
	}

	// ===========================================================================
	// Instance variables
	// ===========================================================================

	private static final String 
	PREFS_STATE_KEY = "Status",
	PREFS_STATE_CHOSEN_CHARTTYPES_KEY = "StatusChosenChartTypes",
	PREFS_STATE_CHOSEN_PERIODS_KEY = "StatusChosenPeriods",
	PREFS_STATE_CHOSEN_TREND_STATES_KEY = "StatusChosenTrendStates",
	PREFS_STATE_CHOSEN_TARGET_STATES_KEY = "StatusChosenTargetStates";
	
	/**
	 * Starting chart state when nothing is stored: 1, the weight line chart.
	 */
	private static final int 
	PREFS_STATE_DEFAULT = 1;

	/**
	 * Each default string has one digit per array slot: four for the chart types, eight for
	 * periods and for the trend and target flags. getActivityState compares stored strings against
	 * these lengths.
	 */
	private static final String 
	PREFS_STATE_CHOSEN_CHARTTYPES_DEFAULT = "1357",
	PREFS_STATE_CHOSEN_PERIODS_DEFAULT = "11111111",
	PREFS_STATE_CHOSEN_TREND_STATES_DEFAULT = "11111111",
	PREFS_STATE_CHOSEN_TARGET_STATES_DEFAULT = "00000000";

	/**
	 * State codes pair up per measure. Odd values are line charts (weight 1, fat 3, waist 5,
	 * energy 7), and the next even value is that measure's periodical (bar) chart (2, 4, 6, 8).
	 * The LINE_CHART day constants 1..7 are the line-chart periods stored in mStateChosenPeriods,
	 * and WEEKLY..YEARLY (1..3) the periodical periods.
	 */
	static final int 
	GRAPH_STATE_PERIODICAL_WEEKLY = 1, 
	GRAPH_STATE_PERIODICAL_MONTHLY = 2, 
	GRAPH_STATE_PERIODICAL_YEARLY = 3, 
	GRAPH_STATE_PERIODICAL_FAT = 4, 
	GRAPH_STATE_PERIODICAL_WAIST = 6, 
	GRAPH_STATE_PERIODICAL_ENERGY = 8, 
	GRAPH_STATE_PERIODICAL_WEIGHT = 2, 
	GRAPH_STATE_LINE_CHART_007DAYS = 1,
	GRAPH_STATE_LINE_CHART_014DAYS = 2,
	GRAPH_STATE_LINE_CHART_030DAYS = 3,
	GRAPH_STATE_LINE_CHART_060DAYS = 4,
	GRAPH_STATE_LINE_CHART_090DAYS = 5,
	GRAPH_STATE_LINE_CHART_180DAYS = 6,
	GRAPH_STATE_LINE_CHART_365DAYS = 7,
	GRAPH_STATE_LINE_CHART_WEIGHT = 1, 
	GRAPH_STATE_LINE_CHART_FAT = 3, 
	GRAPH_STATE_LINE_CHART_WAIST = 5, 
	GRAPH_STATE_LINE_CHART_ENERGY = 7; 

	/**
	 * Item id of the share entry added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_SHARE_JPG = 1001;

	/**
	 * Code of the chart now shown, 1 to 8 as in the constant block; every per-chart array is
	 * indexed by mState-1, so a value outside 1..8 would index past the eight slots.
	 */
	int mState;
	/**
	 * Last chart type picked per measure (weight, fat, waist, energy in slots 0..3), holding the
	 * line code or the periodical code of that measure; clicking a measure that is not shown
	 * restores its slot.
	 */
	int[] mStateChosenChartTypes = {1, 1, 1, 1};
	/**
	 * Period per chart state, slot mState-1: 1..7 for line charts and 1..3 for periodical charts,
	 * so a line chart and the bar chart of the same measure keep separate periods.
	 */
	int[] mStateChosenPeriods = {1, 1, 1, 1, 1, 1, 1, 1};
	/**
	 * Trend flag per chart state, 0 for off and 1 for on, toggled by the trend button and passed
	 * to the line chart and the tracker.
	 */
	int[] mStateChosenTrendStates = new int[8];
	/**
	 * Target flag per chart state in the same 0/1 form; all zero by default, matching the
	 * "00000000" default string.
	 */
	int[] mStateChosenTargetStates = new int[8];

	/**
	 * Last chart view built; the share menu item exports this view, so it stays null until a chart
	 * has been drawn.
	 */
	private GraphicalView mGraphsView;
	/**
	 * The activity-private preferences that hold the chart state between sessions.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Buttons looked up in onResume; setLayout and unbindDrawablesOfButtons use them, so neither
	 * may run before that lookup.
	 */
	private ImageButton 
	btnWeight,
	btnFat,
	btnWaist,
	btnEnergy,	
	btnPrevGraphWithin,
	btnNextGraphWithin,
	btnTrend,
	btnTarget,
	btnInfo;

	/**
	 * Themed icons loaded in onResume; setLayout puts them on the buttons, with the period buttons
	 * showing the period they would switch to and the measure buttons the chart type.
	 */
	private Drawable 
	draw_ic_btn_quadrat_d365,
	draw_ic_btn_quadrat_d180,
	draw_ic_btn_quadrat_d090,
	draw_ic_btn_quadrat_d060,
	draw_ic_btn_quadrat_d030,
	draw_ic_btn_quadrat_d014,
	draw_ic_btn_quadrat_d007,
	draw_ic_btn_quadrat_year,
	draw_ic_btn_quadrat_month,
	draw_ic_btn_quadrat_week,
	draw_ic_btn_quadrat_weight_bar,
	draw_ic_btn_quadrat_weight_line,
	draw_ic_btn_quadrat_fat_bar,
	draw_ic_btn_quadrat_fat_line,
	draw_ic_btn_quadrat_waist_bar,
	draw_ic_btn_quadrat_waist_line,
	draw_ic_btn_quadrat_energy_bar,
	draw_ic_btn_quadrat_energy_line,
	draw_ic_btn_quadrat_trend_off,
	draw_ic_btn_quadrat_trend_on,
	draw_ic_btn_quadrat_target_off,
	draw_ic_btn_quadrat_target_on;	

	/**
	 * Title and period labels above the chart, looked up again by every chart builder.
	 */
	private TextView 
	twGraphsTitle,
	twGraphsPeriod;

	/**
	 * layGraphs hosts the chart view and is cleared before each redraw; lilAdBannerContainer
	 * receives the ad banner once.
	 */
	private LinearLayout 
	layGraphs,
	lilAdBannerContainer;

	/**
	 * Created only on the first setLayout call that finds it null, so repeated layouts add no
	 * extra banners.
	 */
	private AdView adView;

	/**
	 * Entry counts, minimums and maximums used to enable buttons and to scale the charts;
	 * refreshed in onResume and by the line-chart builders.
	 */
	private Statistics mStatistics;

	// ===========================================================================
	// Methods
	// ===========================================================================

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Leaves view setup to onResume, which finds the buttons each time the activity comes back
		// to the front.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lay_tab_body_graphs);
	}
	

	// ------------------------------------
	// Android lifecycle interface
	// ------------------------------------

	/**
	 * Initializes the activity state.
	 */
	@Override
	protected void getActivityState() {
		// getPreferences with MODE_PRIVATE gives a preferences file private to this activity, so
		// these keys cannot collide with other activities.
		mPrefs = getPreferences(MODE_PRIVATE);
		// Retrieve the activity state from preferences.
		mState = mPrefs.getInt(TAG + PREFS_STATE_KEY, PREFS_STATE_DEFAULT);
		// Each array is stored as a string of single digits, one per slot; the same read steps
		// repeat below for periods, trend flags and target flags.
		String strStateChosenChartTypes = mPrefs.getString(
				TAG + PREFS_STATE_CHOSEN_CHARTTYPES_KEY, 
				PREFS_STATE_CHOSEN_CHARTTYPES_DEFAULT);
		// A stored string of the wrong length, for example from a different slot count, is
		// replaced by the default, so the digit loop never indexes past its end. A string of the
		// right length with a non-digit character would still make the Integer constructor throw
		// NumberFormatException.
		if (strStateChosenChartTypes.length()
				!= PREFS_STATE_CHOSEN_CHARTTYPES_DEFAULT.length()) {
			strStateChosenChartTypes = 
				PREFS_STATE_CHOSEN_CHARTTYPES_DEFAULT;
		}
		// Each character becomes one slot: "1357" gives {1, 3, 5, 7}, that is the weight, fat,
		// waist and energy line charts.
		for (int i = 0; i < mStateChosenChartTypes.length; i++) {
			// The last slot takes substring(i) to the end; after the length check this is exactly
			// one character, the same as the other slots.
			if (i < mStateChosenChartTypes.length - 1){
				mStateChosenChartTypes[i] = 
					new Integer(strStateChosenChartTypes.substring(i, i + 1));
			} else {
				mStateChosenChartTypes[i] =
					new Integer(strStateChosenChartTypes.substring(i));
			}
		}
		// Period digits, eight slots matching the eight chart states; "11111111" gives 7 days for
		// line charts and weekly for periodical charts.
		String strStateChosenPeriods = mPrefs.getString(
				TAG + PREFS_STATE_CHOSEN_PERIODS_KEY, 
				PREFS_STATE_CHOSEN_PERIODS_DEFAULT);
		if (strStateChosenPeriods.length()
				!= PREFS_STATE_CHOSEN_PERIODS_DEFAULT.length()) {
			strStateChosenPeriods = 
				PREFS_STATE_CHOSEN_PERIODS_DEFAULT;
		}
		for (int i = 0; i < mStateChosenPeriods.length; i++) {
			if (i < mStateChosenPeriods.length - 1){
				mStateChosenPeriods[i] = 
					new Integer(strStateChosenPeriods.substring(i, i + 1));
			} else {
				mStateChosenPeriods[i] =
					new Integer(strStateChosenPeriods.substring(i));
			}
		}
		// Trend flags: the default of all ones turns trend lines on for every chart state.
		String strStateChosenTrendStates = mPrefs.getString(
				TAG + PREFS_STATE_CHOSEN_TREND_STATES_KEY, 
				PREFS_STATE_CHOSEN_TREND_STATES_DEFAULT);
		if (strStateChosenTrendStates.length()
				!= PREFS_STATE_CHOSEN_TREND_STATES_DEFAULT.length()) {
			strStateChosenTrendStates = 
				PREFS_STATE_CHOSEN_TREND_STATES_DEFAULT;
		}
		for (int i = 0; i < mStateChosenTrendStates.length; i++) {
			if (i < mStateChosenTrendStates.length - 1){
				mStateChosenTrendStates[i] = 
					new Integer(strStateChosenTrendStates.substring(i, i + 1));
			} else {
				mStateChosenTrendStates[i] =
					new Integer(strStateChosenTrendStates.substring(i));
			}
		}
		// Target flags: the default of all zeros leaves the target line off everywhere.
		String strStateChosenTargetStates = mPrefs.getString(
				TAG + PREFS_STATE_CHOSEN_TARGET_STATES_KEY, 
				PREFS_STATE_CHOSEN_TARGET_STATES_DEFAULT);
		if (strStateChosenTargetStates.length()
				!= PREFS_STATE_CHOSEN_TARGET_STATES_DEFAULT.length()) {
			strStateChosenTargetStates = 
				PREFS_STATE_CHOSEN_TARGET_STATES_DEFAULT;
		}
		for (int i = 0; i < mStateChosenTargetStates.length; i++) {
			if (i < mStateChosenTargetStates.length - 1){
				mStateChosenTargetStates[i] = 
					new Integer(strStateChosenTargetStates.substring(i, i + 1));
			} else {
				mStateChosenTargetStates[i] =
					new Integer(strStateChosenTargetStates.substring(i));
			}
		}
	}

	/** Update Activity State. */
	@Override
	protected void updateActivityState() {
		// Save the activity state to preferences.
		mPrefs = getPreferences(MODE_PRIVATE);
		// Writes the same keys getActivityState reads, in the same digit-string form.
		SharedPreferences.Editor ed = mPrefs.edit();

		// mState is stored as an int, unlike the arrays, which are stored as strings.
		ed.putInt(TAG + PREFS_STATE_KEY, mState);
		// Joins the slots as decimal digits, {1, 3, 5, 7} to "1357". A slot of 10 or more would
		// lengthen the string, and the next read would fail the length check and fall back to the
		// default.
		String strStateChosenChartTypes = "";
		for (int i = 0; i < mStateChosenChartTypes.length; i++) {
			strStateChosenChartTypes 
			= strStateChosenChartTypes.concat(Integer.toString(mStateChosenChartTypes[i]));
		}
		ed.putString(TAG + PREFS_STATE_CHOSEN_CHARTTYPES_KEY, strStateChosenChartTypes);
		String strStateChosenPeriods = "";
		for (int i = 0; i < mStateChosenPeriods.length; i++) {
			strStateChosenPeriods 
			= strStateChosenPeriods.concat(Integer.toString(mStateChosenPeriods[i]));
		}
		ed.putString(TAG + PREFS_STATE_CHOSEN_PERIODS_KEY, strStateChosenPeriods);
		String strStateChosenTrendStates = "";
		for (int i = 0; i < mStateChosenTrendStates.length; i++) {
			strStateChosenTrendStates 
			= strStateChosenTrendStates.concat(Integer.toString(mStateChosenTrendStates[i]));
		}
		ed.putString(TAG + PREFS_STATE_CHOSEN_TREND_STATES_KEY, strStateChosenTrendStates);
		String strStateChosenTargetStates = "";
		for (int i = 0; i < mStateChosenTargetStates.length; i++) {
			strStateChosenTargetStates 
			= strStateChosenTargetStates.concat(Integer.toString(mStateChosenTargetStates[i]));
		}
		ed.putString(TAG + PREFS_STATE_CHOSEN_TARGET_STATES_KEY, strStateChosenTargetStates);
		// commit writes the preferences synchronously before returning.
		ed.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Clears drawable callbacks before the activity stops; setLayout repeats this step before
		// it sets new images.
		unbindDrawablesOfButtons();
		super.onStop();
	}

	/** Called when the activity is resumed or started. */
	@Override
	public void onResume() {
		super.onResume();
		
		// Statistics must be refreshed before setLayout, which reads the weight entry count to
		// decide which buttons to enable.
		mStatistics = Statistics.getInstance(this, mDbHelper);
		mStatistics.refreshStatistics();

		// Views are looked up on every resume, because setLayout, the chart builders and the click
		// comparisons all depend on these fields.
		btnWeight = (ImageButton) findViewById(R.id.BtnWeight);
		btnFat = (ImageButton) findViewById(R.id.BtnFat);
		btnWaist = (ImageButton) findViewById(R.id.BtnWaist);
		btnEnergy = (ImageButton) findViewById(R.id.BtnEnergy);
		btnPrevGraphWithin = (ImageButton) findViewById(R.id.BtnPrevGraphWithin);
		btnNextGraphWithin = (ImageButton) findViewById(R.id.BtnNextGraphWithin);
		btnTrend = (ImageButton) findViewById(R.id.BtnTrend);
		btnTarget = (ImageButton) findViewById(R.id.BtnTarget);
		btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		lilAdBannerContainer = (LinearLayout) findViewById(
				R.id.AdBannerContainer);

		
		// Each icon id comes from Theme for the current theme, so a theme change shows up at the
		// next resume.
		draw_ic_btn_quadrat_d365 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D365_GRAPHS));
		draw_ic_btn_quadrat_d180 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D180_GRAPHS));
		draw_ic_btn_quadrat_d090 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D090_GRAPHS));
		draw_ic_btn_quadrat_d060 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D060_GRAPHS));
		draw_ic_btn_quadrat_d030 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D030_GRAPHS));
		draw_ic_btn_quadrat_d014 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D014_GRAPHS));
		draw_ic_btn_quadrat_d007 
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_D007_GRAPHS));
		draw_ic_btn_quadrat_year
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_YEAR_GRAPHS));
		draw_ic_btn_quadrat_month
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_MONTH_GRAPHS));
		draw_ic_btn_quadrat_week
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_WEEK_GRAPHS));
		draw_ic_btn_quadrat_weight_bar
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_WEIGHT_GRAPHS_BAR));
		draw_ic_btn_quadrat_weight_line
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_WEIGHT_GRAPHS_LINE));
		draw_ic_btn_quadrat_fat_bar
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_FAT_GRAPHS_BAR));
		draw_ic_btn_quadrat_fat_line
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_FAT_GRAPHS_LINE));
		draw_ic_btn_quadrat_waist_bar
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_WAIST_GRAPHS_BAR));
		draw_ic_btn_quadrat_waist_line
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_WAIST_GRAPHS_LINE));
		draw_ic_btn_quadrat_energy_bar
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_ENERGY_GRAPHS_BAR));
		draw_ic_btn_quadrat_energy_line
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_ENERGY_GRAPHS_LINE));
		draw_ic_btn_quadrat_trend_off
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_TREND_GRAPHS_OFF));
		draw_ic_btn_quadrat_trend_on
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_TREND_GRAPHS_ON));
		draw_ic_btn_quadrat_target_off
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_TARGET_GRAPHS_OFF));
		draw_ic_btn_quadrat_target_on
			= this.getResources().getDrawable(Theme.getThemeDrawableId(this, Theme.DRAWABLE_BTN_TARGET_GRAPHS_ON));

		// Lays out the buttons even with too few entries; in that case setLayout disables them all
		// and shows neutral icons.
		setLayout();

		// With zero or one weight entry no chart is drawn and an instruction dialog is shown
		// instead; the test matches the one in setLayout.
		if(mStatistics.getNofEntries("weight")<=1){
			Tools.showAlertDialog(this, R.string.NoEntriesInstruction);
		} else {
			initGraphsTab();
		}

	}

	// ------------------------------------
	// Options menu interface
	// ------------------------------------

	/**
	 * Initializes the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The share item uses the platform share icon and MENU_SHARE_JPG as its id.
		menu.add(Menu.NONE, MENU_SHARE_JPG, Menu.NONE, R.string.ShareData)
		.setIcon(R.drawable.ic_menu_share);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts false and is set by the branch that handles the item; the default branch passes
		// the result of the superclass through.
		boolean success = false;
		switch (item.getItemId()) {
		case MENU_SHARE_JPG:
			// Sharing exports mGraphsView as an image, which needs external storage; a failed
			// export or missing storage only shows a dialog.
			if(Tools.isExternalStorageAvailable()){
				success = Tools.shareChartAsJPG(this,TAG,mGraphsView);
				if(!success){
					Tools.showAlertDialog(this, R.string.ShareFailed); 
				}
			}else{
				Tools.showAlertDialog(this, R.string.NoExternalStorageForSharingJPG); 
			}
			// The share item counts as handled whether or not the export worked, so the menu event
			// is not passed on.
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;		
	}	

	/**
	 * Called when a button is clicked.
	 * 
	 * @param view
	 *            The button that was clicked.
	 */
	@Override
	public void onClick(View view) {
		
		// Every click is tracked under the resource entry name of the view, such as "BtnWeight",
		// before it is handled.
		GATracker.trackClick(this, mGATracker, TAG, "Button", 
				getResources().getResourceEntryName(view.getId()));
		
		// The info button only opens the info screen and skips the state change and redraw below.
		if (view == btnInfo) {	
			startActivity(
					Tools.startInfoActivity(R.string.InfoGraphsActivity));
		} else {
			// A measure button toggles between line and periodical when its measure is already
			// shown, and stores the choice. Otherwise it brings back the chart type last chosen
			// for that measure: with fat shown and slot 0 at 2, weight returns as the periodical
			// chart.
			if (view == btnWeight) {				
				if (mState == GRAPH_STATE_LINE_CHART_WEIGHT
						|| mState == GRAPH_STATE_PERIODICAL_WEIGHT) {
					if (mState == GRAPH_STATE_LINE_CHART_WEIGHT) {
						mState = GRAPH_STATE_PERIODICAL_WEIGHT;
					} else {
						mState = GRAPH_STATE_LINE_CHART_WEIGHT;
					}
					mStateChosenChartTypes[0] = mState;
				} else {
					// Switching measures leaves the stored type unchanged; only a second click on
					// the same measure flips it.
					mState = mStateChosenChartTypes[0];
				}
			} else if (view == btnFat) {
				if (mState == GRAPH_STATE_LINE_CHART_FAT
						|| mState == GRAPH_STATE_PERIODICAL_FAT) {
					if (mState == GRAPH_STATE_LINE_CHART_FAT) {
						mState = GRAPH_STATE_PERIODICAL_FAT;
					} else {
						mState = GRAPH_STATE_LINE_CHART_FAT;
					}
					mStateChosenChartTypes[1] = mState;
				} else {
					mState = mStateChosenChartTypes[1];
				}
			} else if (view == btnWaist) {
				if (mState == GRAPH_STATE_LINE_CHART_WAIST
						|| mState == GRAPH_STATE_PERIODICAL_WAIST) {
					if (mState == GRAPH_STATE_LINE_CHART_WAIST) {
						mState = GRAPH_STATE_PERIODICAL_WAIST;
					} else {
						mState = GRAPH_STATE_LINE_CHART_WAIST;
					}
					mStateChosenChartTypes[2] = mState;
				} else {
					mState = mStateChosenChartTypes[2];
				}
			} else if (view == btnEnergy) {
				if (mState == GRAPH_STATE_LINE_CHART_ENERGY
						|| mState == GRAPH_STATE_PERIODICAL_ENERGY) {
					// Both branches leave energy on its line chart, so slot 3 keeps
					// GRAPH_STATE_LINE_CHART_ENERGY.
					if (mState == GRAPH_STATE_LINE_CHART_ENERGY) {
						// Energy has no periodical chart (initGraphsTab draws none): it stays a line.
						mState = GRAPH_STATE_LINE_CHART_ENERGY;
					} else {
						mState = GRAPH_STATE_LINE_CHART_ENERGY;
					}
					mStateChosenChartTypes[3] = mState;
				} else {
					mState = mStateChosenChartTypes[3];
				}
			} else if (view == btnPrevGraphWithin) {
				// The previous and next buttons step the period of the chart now shown, using the
				// seven-step line cycle or the three-step periodical cycle depending on mState.
				switch (mState) {
				case GRAPH_STATE_LINE_CHART_WEIGHT:
				case GRAPH_STATE_LINE_CHART_FAT:
				case GRAPH_STATE_LINE_CHART_WAIST:
				case GRAPH_STATE_LINE_CHART_ENERGY:
					prevLineChartGraphStateWithin();
					break;
				case GRAPH_STATE_PERIODICAL_WEIGHT:
				case GRAPH_STATE_PERIODICAL_FAT:
				case GRAPH_STATE_PERIODICAL_WAIST:
				case GRAPH_STATE_PERIODICAL_ENERGY:
					prevPeriodicalChartGraphStateWithin();
					break;
				}	
			} else if (view == btnNextGraphWithin) {
				switch (mState) {
				case GRAPH_STATE_LINE_CHART_WEIGHT:
				case GRAPH_STATE_LINE_CHART_FAT:
				case GRAPH_STATE_LINE_CHART_WAIST:
				case GRAPH_STATE_LINE_CHART_ENERGY:
					nextLineChartGraphStateWithin();
					break;
				case GRAPH_STATE_PERIODICAL_WEIGHT:
				case GRAPH_STATE_PERIODICAL_FAT:
				case GRAPH_STATE_PERIODICAL_WAIST:
				case GRAPH_STATE_PERIODICAL_ENERGY:
					nextPeriodicalChartGraphStateWithin();
					break;
				}
			} else if (view == btnTrend) {
				// Flips the trend flag of the current chart between 0 and 1. setLayout disables
				// this button on periodical and energy charts, so only the weight, fat and waist
				// line slots (0, 2, 4) change here.
				if (mStateChosenTrendStates[mState-1] == 0){
					mStateChosenTrendStates[mState-1] = 1;
				} else {
					mStateChosenTrendStates[mState-1] = 0;
				}
			} else if (view == btnTarget) {
				if (mStateChosenTargetStates[mState-1] == 0){
					mStateChosenTargetStates[mState-1] = 1;
				} else {
					mStateChosenTargetStates[mState-1] = 0;
				}
			} 
			// Every handled click, including a click on the chart area itself, ends in a full
			// relayout and a new chart built from the updated state.
			setLayout();
			initGraphsTab();
		}
	}

	/**
	 * Builds the chart for mState; state 8, the energy periodical code, has no case, so nothing is
	 * drawn for it.
	 */
	private void initGraphsTab() {
		switch (mState) {
		case GRAPH_STATE_PERIODICAL_WEIGHT:
			createPeriodicalRangesChartWeight();
			break;
		case GRAPH_STATE_LINE_CHART_WEIGHT:
			createLineChartWeight();
			break;
		case GRAPH_STATE_PERIODICAL_FAT:
			createPeriodicalRangesChartFat();
			break;
		case GRAPH_STATE_LINE_CHART_FAT:
			createLineChartFat();
			break;
		case GRAPH_STATE_PERIODICAL_WAIST:

			createPeriodicalRangesChartWaist();

			break;
		case GRAPH_STATE_LINE_CHART_WAIST:

			createLineChartWaist();

			break;
		case GRAPH_STATE_LINE_CHART_ENERGY:

			createLineChartCaloriesBalance();

			break;
		}

	}

	private void setLayout() {
		// Drops drawable callbacks on all buttons before their images are replaced below.
		unbindDrawablesOfButtons();
		
		// register listeners
		btnInfo.setOnClickListener(this);

		// AdMob
		if (lilAdBannerContainer != null && adView == null) {
			// The banner comes from Ads and is added only when the container exists in the layout.
			adView = Ads.getAdView(this);
			lilAdBannerContainer.addView(adView);
			adView.loadAd(Ads.getAdRequest());
		}

		// With zero or one weight entry every button is disabled and shows a fixed icon, so no
		// click can reach a chart builder without data.
		if(mStatistics.getNofEntries("weight")<=1){
			btnWeight.setEnabled(false);
			btnWeight.setImageDrawable(draw_ic_btn_quadrat_weight_line);
			btnFat.setEnabled(false);
			btnFat.setImageDrawable(draw_ic_btn_quadrat_fat_line);
			btnWaist.setEnabled(false);
			btnWaist.setImageDrawable(draw_ic_btn_quadrat_waist_line);
			btnEnergy.setEnabled(false);
			btnEnergy.setImageDrawable(draw_ic_btn_quadrat_energy_line);
			btnPrevGraphWithin.setEnabled(false);
			btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d007);
			btnNextGraphWithin.setEnabled(false);
			btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d060);
			btnTrend.setEnabled(false);
			btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
			btnTarget.setEnabled(false);
			btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
		}else{	
			// Fat and waist buttons are enabled only when those measures are switched on in the
			// preferences; weight and energy are always enabled here.
			btnWeight.setEnabled(true);
			btnWeight.setOnClickListener(this);
			if(Preference.isFatDataActive()){
				btnFat.setEnabled(true);
				btnFat.setOnClickListener(this);
			}else{
				btnFat.setEnabled(false);
			}
			if(Preference.isWaistDataActive()){
				btnWaist.setEnabled(true);
				btnWaist.setOnClickListener(this);
			}else{
				btnWaist.setEnabled(false);
			}
			btnEnergy.setEnabled(true);
			btnEnergy.setOnClickListener(this);
			btnPrevGraphWithin.setEnabled(true);
			btnPrevGraphWithin.setOnClickListener(this);
			btnNextGraphWithin.setEnabled(true);
			btnNextGraphWithin.setOnClickListener(this);
			btnTrend.setEnabled(true);
			btnTrend.setOnClickListener(this);
			btnTarget.setEnabled(true);
			btnTarget.setOnClickListener(this);

			// Sets the period buttons to show the period each would move to, which mirrors the
			// wraparound in the prev and next methods.
			switch (mState) {
			case GRAPH_STATE_LINE_CHART_WEIGHT:
			case GRAPH_STATE_LINE_CHART_FAT:
			case GRAPH_STATE_LINE_CHART_WAIST:
			case GRAPH_STATE_LINE_CHART_ENERGY:
				btnPrevGraphWithin.setEnabled(true);
				btnNextGraphWithin.setEnabled(true);
				// Line-chart periods: at 7 days the previous button shows 365 and the next shows
				// 14, because both ends of the seven-step cycle wrap.
				switch (mStateChosenPeriods[mState-1]) {
				case GRAPH_STATE_LINE_CHART_007DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d365);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d014);
					break;
				case GRAPH_STATE_LINE_CHART_014DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d007);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d030);
					break;
				case GRAPH_STATE_LINE_CHART_030DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d014);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d060);
					break;
				case GRAPH_STATE_LINE_CHART_060DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d030);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d090);
					break;
				case GRAPH_STATE_LINE_CHART_090DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d060);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d180);
					break;
				case GRAPH_STATE_LINE_CHART_180DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d090);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d365);
					break;
				case GRAPH_STATE_LINE_CHART_365DAYS:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d180);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_d007);
					break;
				}
				break;
			case GRAPH_STATE_PERIODICAL_WEIGHT:
			case GRAPH_STATE_PERIODICAL_FAT:
			case GRAPH_STATE_PERIODICAL_WAIST:
			case GRAPH_STATE_PERIODICAL_ENERGY:
				btnPrevGraphWithin.setEnabled(true);
				btnNextGraphWithin.setEnabled(true);	
				// Periodical periods cycle weekly, monthly, yearly: at monthly the previous button
				// shows week and the next shows year.
				switch (mStateChosenPeriods[mState-1]) {
				case GRAPH_STATE_PERIODICAL_WEEKLY:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_year);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_month);
					break;
				case GRAPH_STATE_PERIODICAL_MONTHLY:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_week);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_year);
					break;
				case GRAPH_STATE_PERIODICAL_YEARLY:
					btnPrevGraphWithin.setImageDrawable(draw_ic_btn_quadrat_month);
					btnNextGraphWithin.setImageDrawable(draw_ic_btn_quadrat_week);
					break;
				}
				break;
			}

			// Each measure button first shows the chart type stored for its measure; the switch
			// below then changes the button of the measure now shown.
			if(mStateChosenChartTypes[0]==GRAPH_STATE_LINE_CHART_WEIGHT){
				btnWeight.setImageDrawable(draw_ic_btn_quadrat_weight_line);
			}else{
				btnWeight.setImageDrawable(draw_ic_btn_quadrat_weight_bar);
			}
			if(mStateChosenChartTypes[1]==GRAPH_STATE_LINE_CHART_FAT){
				btnFat.setImageDrawable(draw_ic_btn_quadrat_fat_line);
			}else{
				btnFat.setImageDrawable(draw_ic_btn_quadrat_fat_bar);
			}
			if(mStateChosenChartTypes[2]==GRAPH_STATE_LINE_CHART_WAIST){
				btnWaist.setImageDrawable(draw_ic_btn_quadrat_waist_line);
			}else{
				btnWaist.setImageDrawable(draw_ic_btn_quadrat_waist_bar);
			}
			if(mStateChosenChartTypes[3]==GRAPH_STATE_LINE_CHART_ENERGY){
				btnEnergy.setImageDrawable(draw_ic_btn_quadrat_energy_line);
			}else{
				btnEnergy.setImageDrawable(draw_ic_btn_quadrat_energy_bar);
			}

			// For the measure on screen the icon is swapped to the other chart type, the one a
			// second click would switch to: with the weight line chart shown, the weight button
			// shows the bar icon.
			switch (mState) {
			case GRAPH_STATE_PERIODICAL_WEIGHT:
			case GRAPH_STATE_LINE_CHART_WEIGHT:
				if(mStateChosenChartTypes[0]==GRAPH_STATE_LINE_CHART_WEIGHT){
					btnWeight.setImageDrawable(draw_ic_btn_quadrat_weight_bar);
				}else{
					btnWeight.setImageDrawable(draw_ic_btn_quadrat_weight_line);
				}
				break;
			case GRAPH_STATE_PERIODICAL_FAT:
			case GRAPH_STATE_LINE_CHART_FAT:
				if(mStateChosenChartTypes[1]==GRAPH_STATE_LINE_CHART_FAT){
					btnFat.setImageDrawable(draw_ic_btn_quadrat_fat_bar);
				}else{
					btnFat.setImageDrawable(draw_ic_btn_quadrat_fat_line);
				}
				break;
			case GRAPH_STATE_PERIODICAL_WAIST:
			case GRAPH_STATE_LINE_CHART_WAIST:
				if(mStateChosenChartTypes[2]==GRAPH_STATE_LINE_CHART_WAIST){
					btnWaist.setImageDrawable(draw_ic_btn_quadrat_waist_bar);
				}else{
					btnWaist.setImageDrawable(draw_ic_btn_quadrat_waist_line);
				}
				break;
			case GRAPH_STATE_PERIODICAL_ENERGY:
			case GRAPH_STATE_LINE_CHART_ENERGY:
				if(mStateChosenChartTypes[3]==GRAPH_STATE_LINE_CHART_ENERGY){
					btnEnergy.setImageDrawable(draw_ic_btn_quadrat_energy_bar);
				}else{
					btnEnergy.setImageDrawable(draw_ic_btn_quadrat_energy_line);
				}
				break;
			}

			// Trend and target buttons work only on the weight, fat and waist line charts, reading
			// flag slots 0, 2 and 4 (mState-1). A flag of 0 shows the "on" icon and 1 the "off"
			// icon, so the icon shows what a click would switch to.
			switch (mState) {
			case GRAPH_STATE_LINE_CHART_WEIGHT:
				btnTrend.setEnabled(true);
				if(mStateChosenTrendStates[0]==0){
					btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_on);
				}else{
					btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				}
				btnTarget.setEnabled(true);
				if(mStateChosenTargetStates[0]==0){
					btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_on);
				}else{
					btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				}
				break;
			case GRAPH_STATE_PERIODICAL_WEIGHT:
				btnTrend.setEnabled(false);
				btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				btnTarget.setEnabled(false);
				btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				break;
			case GRAPH_STATE_LINE_CHART_FAT:
				btnTrend.setEnabled(true);
				if(mStateChosenTrendStates[2]==0){
					btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_on);
				}else{
					btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				}
				btnTarget.setEnabled(true);
				if(mStateChosenTargetStates[2]==0){
					btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_on);
				}else{
					btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				}
				break;
			case GRAPH_STATE_PERIODICAL_FAT:
				btnTrend.setEnabled(false);
				btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				btnTarget.setEnabled(false);
				btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				break;
			case GRAPH_STATE_LINE_CHART_WAIST:
				btnTrend.setEnabled(true);
				if(mStateChosenTrendStates[4]==0){
					btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_on);
				}else{
					btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				}
				btnTarget.setEnabled(true);
				if(mStateChosenTargetStates[4]==0){
					btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_on);
				}else{
					btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				}
				break;
			case GRAPH_STATE_PERIODICAL_WAIST:
				btnTrend.setEnabled(false);
				btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				btnTarget.setEnabled(false);
				btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				break;
			case GRAPH_STATE_PERIODICAL_ENERGY:
			case GRAPH_STATE_LINE_CHART_ENERGY:
				btnTrend.setEnabled(false);
				btnTrend.setImageDrawable(draw_ic_btn_quadrat_trend_off);
				btnTarget.setEnabled(false);
				btnTarget.setImageDrawable(draw_ic_btn_quadrat_target_off);
				break;
			}
			// Asks every button to redraw with its new image and enabled state.
			invalidateDrawables();
			
		}
	}

	/**
	 * Calculates and switches to the next graph state, skipping charts
	 * that are inactive or have too few entries.
	 */
	void nextGraphState() {
		// Calc next state.
		mState++;
		if (mState == GRAPH_STATE_LINE_CHART_FAT) {
			if(!Preference.isFatDataActive()){
				mState = GRAPH_STATE_LINE_CHART_WAIST;
			}
			if(mStatistics.getNofEntries("fat")<=1){
				mState = GRAPH_STATE_LINE_CHART_WAIST;
			}
		}
		if (mState == GRAPH_STATE_LINE_CHART_WAIST) {
			if(!Preference.isWaistDataActive()){
				mState = GRAPH_STATE_LINE_CHART_ENERGY;
			}
			if(mStatistics.getNofEntries("waist")<=1){
				mState = GRAPH_STATE_LINE_CHART_ENERGY;
			}
		}
		if (mState == GRAPH_STATE_LINE_CHART_ENERGY) {
			if(mStatistics.getNofEntries("weight")<=7){
				mState = GRAPH_STATE_LINE_CHART_WEIGHT;
			}
		}
		// There are eight possibilities.
		if (mState > GRAPH_STATE_PERIODICAL_ENERGY) {
			mState = GRAPH_STATE_LINE_CHART_WEIGHT;
		}
		
	}

	void prevPeriodicalChartGraphStateWithin() {

		// Reads the period of the current chart from its own slot, so each periodical chart keeps
		// its own period.
		int mStatePeriodicalChart = mStateChosenPeriods[mState-1];

		// Calc previous state.
		mStatePeriodicalChart--;

		// There are three possibilities.
		if (mStatePeriodicalChart < GRAPH_STATE_PERIODICAL_WEEKLY) {
			// Stepping back from weekly (1) wraps to yearly (3).
			mStatePeriodicalChart = GRAPH_STATE_PERIODICAL_YEARLY;
		}	
		mStateChosenPeriods[mState-1] = mStatePeriodicalChart;

	}

	void prevLineChartGraphStateWithin() {

		// Line-chart periods run from 1 (7 days) to 7 (365 days) in the current chart's slot.
		int mStateLineChart = mStateChosenPeriods[mState-1];

		// Calc previous state.
		mStateLineChart--;

		// There are seven possibilities.
		if (mStateLineChart < GRAPH_STATE_LINE_CHART_007DAYS) {
			// Stepping back from 7 days wraps to 365 days.
			mStateLineChart = GRAPH_STATE_LINE_CHART_365DAYS;
		}
		mStateChosenPeriods[mState-1] = mStateLineChart;
		
	}

	void nextPeriodicalChartGraphStateWithin() {

		// Moves the period forward one step, wrapping from yearly (3) back to weekly (1).
		int mStatePeriodicalChart = mStateChosenPeriods[mState-1];

		// Calc next state.
		mStatePeriodicalChart++;

		// There are three possibilities.
		if (mStatePeriodicalChart > GRAPH_STATE_PERIODICAL_YEARLY) {
			mStatePeriodicalChart = GRAPH_STATE_PERIODICAL_WEEKLY;
		}	
		mStateChosenPeriods[mState-1] = mStatePeriodicalChart;

	}

	void nextLineChartGraphStateWithin() {

		// Moves the line period forward one step, wrapping from 365 days (7) back to 7 days (1).
		int mStateLineChart = mStateChosenPeriods[mState-1];

		// Calc next state.
		mStateLineChart++;

		// There are seven possibilities.
		if (mStateLineChart > GRAPH_STATE_LINE_CHART_365DAYS) {
			mStateLineChart = GRAPH_STATE_LINE_CHART_007DAYS;
		}
		mStateChosenPeriods[mState-1] = mStateLineChart;

		
	}


	/**
	 * The line-chart builders share one sequence: set the title with its unit, clear the chart
	 * container, fetch all entries in ascending order, refresh statistics, build the chart for the
	 * chosen days with the current trend and target flags, show the days actually displayed and
	 * then shorten a 365-day choice that has no data to fill it.
	 */
	private void createLineChartWeight() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleLineBarWeight) 
				+ " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		// Ascending sort order gives the rows to the chart in increasing order.
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		mStatistics.refreshStatistics();
		// Target, maximum and minimum are wrapped as BigNumber values for the chart.
		BigNumber bnTargetWeight = new BigNumber(mUser.getTargetWeight());
		BigNumber bnMaxWeight = new BigNumber(mStatistics.getMaxValue("weight"));
		BigNumber bnMinWeight = new BigNumber(mStatistics.getMinValue("weight"));

		ChartLineChartDetailsWithExS chart = 
			new ChartLineChartDetailsWithExS();
		// The page is tracked before the chart is built, using the requested day range rather than
		// the days the chart finally shows.
		trackSubPageLineChart(
				getString(R.string.Weight), 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1]);
		// establishDateRange turns the chosen period slot into a day count; the chart reports the
		// days it actually shows in intNoFDaysDisplayed.
		mGraphsView = chart.execute(
				this, 
				mDbHelper, 
				entriesCursor, 
				"weight", 
				bnTargetWeight, 
				1, 
				BigNumber.TYPE_WEIGHT,
				Theme.getThemeColor(this, Theme.COLOR_WEIGHT), 
				getString(R.string.Weight), 
				bnMaxWeight, 
				bnMinWeight, 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1],
				mStateChosenTargetStates[mState-1]);

		// The cursor is closed as soon as execute returns; anything that read it later would find
		// it closed.
		entriesCursor.close();

		// Shows the number of days the chart reported, which can be fewer than requested.
		twGraphsPeriod.setText(
				chart.intNoFDaysDisplayed + " "
				+ getString(R.string.Days));
		
		// Runs after drawing, so a shortened period applies to the next draw and to the saved
		// state, not to the chart just built.
		skipToNextAppropriateDateRange(
				chart.intNoFDaysDisplayed);

		// Listening on the chart container makes a tap on the chart go through onClick, which
		// redraws the layout and the chart.
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}

	private void createLineChartFat() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleLineBarFat) + " (%)"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		// The fat chart reads the same entry table as weight and picks the "fat" column by name.
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		mStatistics.refreshStatistics();
		// Its title carries a fixed "%" unit instead of a unit from mBNA.
		BigNumber bnTargetFat = new BigNumber(mUser.getTargetFat());
		BigNumber bnMaxFat = new BigNumber(mStatistics.getMaxValue("fat"));
		BigNumber bnMinFat = new BigNumber(mStatistics.getMinValue("fat"));

		ChartLineChartDetailsWithExS chart = 
			new ChartLineChartDetailsWithExS();
		trackSubPageLineChart(
				getString(R.string.Fat), 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1]);
		// Same call as the weight chart apart from the column, target, scale argument, BigNumber
		// type and color.
		mGraphsView 
		= chart.execute(
				this, 
				mDbHelper, 
				entriesCursor, 
				"fat", 
				bnTargetFat, 
				100, 
				BigNumber.TYPE_FAT,
				Theme.getThemeColor(this, Theme.COLOR_FAT), 
				getString(R.string.Fat), 
				bnMaxFat, 
				bnMinFat, 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1],
				mStateChosenTargetStates[mState-1]);

		entriesCursor.close();

		twGraphsPeriod.setText(
				chart.intNoFDaysDisplayed + " "
				+ getString(R.string.Days));

		skipToNextAppropriateDateRange(
				chart.intNoFDaysDisplayed);
		
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}

	private void createLineChartWaist() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleLineBarWaist) 
				+ " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		// The waist chart uses the "waist" column and the body measure unit type.
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		mStatistics.refreshStatistics();
		BigNumber bnTargetWaist = new BigNumber(mUser.getTargetWaist());
		BigNumber bnMaxWaist = new BigNumber(mStatistics.getMaxValue("waist"));
		BigNumber bnMinWaist = new BigNumber(mStatistics.getMinValue("waist"));

		ChartLineChartDetailsWithExS chart = 
			new ChartLineChartDetailsWithExS();
		trackSubPageLineChart(
				getString(R.string.Waist), 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1]);
		mGraphsView 
		= chart.execute(
				this, 
				mDbHelper, 
				entriesCursor, 
				"waist", 
				bnTargetWaist, 
				1, 
				BigNumber.TYPE_BODYMEASURE,
				Theme.getThemeColor(this, Theme.COLOR_WAIST), 
				getString(R.string.Waist), 
				bnMaxWaist, 
				bnMinWaist, 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1],
				mStateChosenTargetStates[mState-1]);

		entriesCursor.close();

		twGraphsPeriod.setText(
				chart.intNoFDaysDisplayed + " "
				+ getString(R.string.Days));

		skipToNextAppropriateDateRange(
				chart.intNoFDaysDisplayed);
		
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}

	/**
	 * Energy balance has no target, minimum or maximum; its chart takes only the cursor, the
	 * "energybalance" key, a color, a title and the day range.
	 */
	private void createLineChartCaloriesBalance() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleCaloriesBalance) 
				+ " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_ENERGY) + ")"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		Cursor entriesCursor = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		// The cursor is managed by the activity only while the chart is built.
		startManagingCursor(entriesCursor);

		mStatistics.refreshStatistics();

		ChartLineChartCaloriesBalances chart = 
			new ChartLineChartCaloriesBalances();
		trackSubPageLineChart(
				getString(R.string.GraphsTitleCaloriesBalance), 
				establishDateRange(), 
				mStateChosenTrendStates[mState-1]);
		mGraphsView = chart.execute(
				this, 
				entriesCursor,
				"energybalance",
				Theme.getThemeColor(this, Theme.COLOR_ENERGY),
				getString(R.string.GraphsTitleCaloriesBalance), 
				establishDateRange());

		// Managing stops before the manual close, so the activity no longer holds a cursor that is
		// already closed.
		stopManagingCursor(entriesCursor);
		entriesCursor.close();

		twGraphsPeriod.setText(
				chart.intNoFDaysDisplayed + " "
				+ getString(R.string.Days));

		skipToNextAppropriateDateRange(
				chart.intNoFDaysDisplayed);
		
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}

	/**
	 * The periodical builders pick the period key from the current slot, fetch the ranges for that
	 * key and measure, build a ChartPeriodicalRanges view and close the cursor; the period label
	 * shows the localized period name.
	 */
	private void createPeriodicalRangesChartWeight() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleLineBarWeight) 
				+ " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		// Stays null when the period slot holds a value outside 1..3, since no case below assigns
		// it.
		Cursor periodicalsCursor = null;
		String strPeriod = "";
		// The English key such as "Weekly" goes to the database query, to the chart and to the
		// tracker, while the label gets the localized string.
		switch (mStateChosenPeriods[mState-1]){
		case GRAPH_STATE_PERIODICAL_WEEKLY:
			strPeriod = "Weekly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "weight");
			twGraphsPeriod.setText(getString(R.string.Weekly));
			break;
		case GRAPH_STATE_PERIODICAL_MONTHLY:
			strPeriod = "Monthly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "weight");
			twGraphsPeriod.setText(getString(R.string.Monthly));
			break;
		case GRAPH_STATE_PERIODICAL_YEARLY:
			strPeriod = "Yearly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "weight");
			twGraphsPeriod.setText(getString(R.string.Yearly));
			break;
		}
		// As with the energy chart, the cursor is managed only for the length of the build and is
		// closed by hand afterwards.
		startManagingCursor(periodicalsCursor);
		BigNumber bnTargetWeight = new BigNumber(mUser.getTargetWeight());
		BigNumber bnMaxWeight = new BigNumber(mStatistics.getMaxValue("weight"));
		BigNumber bnMinWeight = new BigNumber(mStatistics.getMinValue("weight"));
		
		// Tracked as a bar page named by measure and period key, for example
		// "/Weight_Periodical_Weekly".
		trackSubPageBarChart(
				getString(R.string.Weight), 
				strPeriod);
		ChartPeriodicalRanges chart = new ChartPeriodicalRanges();
		// Unlike the line charts, this builder does not refresh statistics first and uses the
		// values from the last refresh.
		mGraphsView = chart.execute(
				this,
				periodicalsCursor,
				strPeriod,
				bnTargetWeight, 
				1, 
				BigNumber.TYPE_WEIGHT,
				Theme.getThemeColor(this, Theme.COLOR_WEIGHT), 
				getString(R.string.Weight), 
				bnMaxWeight, 
				bnMinWeight);
		// Management stops before close, as in the energy chart.
		stopManagingCursor(periodicalsCursor);
		periodicalsCursor.close();
		
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}

	/**
	 * The fat version differs only in the "fat" key, target, scale argument, fixed "%" unit and
	 * color.
	 */
	private void createPeriodicalRangesChartFat() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleLineBarFat) + " (%)"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		Cursor periodicalsCursor = null;
		String strPeriod = "";
		switch (mStateChosenPeriods[mState-1]){
		case GRAPH_STATE_PERIODICAL_WEEKLY:
			strPeriod = "Weekly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "fat");
			twGraphsPeriod.setText(getString(R.string.Weekly));
			break;
		case GRAPH_STATE_PERIODICAL_MONTHLY:
			strPeriod = "Monthly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "fat");
			twGraphsPeriod.setText(getString(R.string.Monthly));
			break;
		case GRAPH_STATE_PERIODICAL_YEARLY:
			strPeriod = "Yearly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "fat");
			twGraphsPeriod.setText(getString(R.string.Yearly));
			break;
		}
		startManagingCursor(periodicalsCursor);
		BigNumber bnTargetFat = new BigNumber(mUser.getTargetFat());
		BigNumber bnMaxFat = new BigNumber(mStatistics.getMaxValue("fat"));
		BigNumber bnMinFat = new BigNumber(mStatistics.getMinValue("fat"));
		
		trackSubPageBarChart(
				getString(R.string.Fat), 
				strPeriod);
		ChartPeriodicalRanges chart = new ChartPeriodicalRanges();
		mGraphsView = chart.execute(
				this, 
				periodicalsCursor, 
				strPeriod,
				bnTargetFat, 
				100, 
				BigNumber.TYPE_FAT, 
				Theme.getThemeColor(this, Theme.COLOR_FAT), 
				getString(R.string.Fat), 
				bnMaxFat, 
				bnMinFat);
		stopManagingCursor(periodicalsCursor);
		periodicalsCursor.close();		
		
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}

	/**
	 * The waist version differs only in the "waist" key, target, body measure unit and color.
	 */
	private void createPeriodicalRangesChartWaist() {

		twGraphsTitle = (TextView) findViewById(R.id.GraphsTitle);
		twGraphsTitle.setText(
				getString(R.string.GraphsTitleLineBarWaist) 
				+ " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")"
		);
		twGraphsPeriod = (TextView) findViewById(R.id.GraphsPeriod);

		layGraphs = (LinearLayout) findViewById(R.id.GraphsView);
		layGraphs.removeAllViews();

		Cursor periodicalsCursor = null;
		String strPeriod = "";
		switch (mStateChosenPeriods[mState-1]){
		case GRAPH_STATE_PERIODICAL_WEEKLY:
			strPeriod = "Weekly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "waist");
			twGraphsPeriod.setText(getString(R.string.Weekly));
			break;
		case GRAPH_STATE_PERIODICAL_MONTHLY:
			strPeriod = "Monthly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "waist");
			twGraphsPeriod.setText(getString(R.string.Monthly));
			break;
		case GRAPH_STATE_PERIODICAL_YEARLY:
			strPeriod = "Yearly";
			periodicalsCursor = mDbHelper.fetchPeriodicalRanges(strPeriod, "waist");
			twGraphsPeriod.setText(getString(R.string.Yearly));
			break;
		}
		startManagingCursor(periodicalsCursor);
		BigNumber bnTargetWaist = new BigNumber(mUser.getTargetWaist());
		BigNumber bnMaxWaist = new BigNumber(mStatistics.getMaxValue("waist"));
		BigNumber bnMinWaist = new BigNumber(mStatistics.getMinValue("waist"));
		
		trackSubPageBarChart(
				getString(R.string.Waist), 
				strPeriod);
		ChartPeriodicalRanges chart = new ChartPeriodicalRanges();
		mGraphsView = chart.execute(
				this,
				periodicalsCursor, 
				strPeriod, 
				bnTargetWaist, 
				1, 
				BigNumber.TYPE_BODYMEASURE, 
				Theme.getThemeColor(this, Theme.COLOR_WAIST), 
				getString(R.string.Waist), 
				bnMaxWaist, 
				bnMinWaist);
		stopManagingCursor(periodicalsCursor);
		periodicalsCursor.close();
		
		layGraphs.setOnClickListener(this);
		layGraphs.addView(mGraphsView);
	}
	
	/**
	 * Maps the current period slot to days: 1 to 7, 2 to 14, 3 to 30, 4 to 60, 5 to 90, 6 to 180,
	 * 7 to 365.
	 */
	private int establishDateRange(){
		// Any other slot value falls back to 90 days.
		int intNoFDaysToDisplay = 90;
		if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_007DAYS){
			intNoFDaysToDisplay = 7;
		}else if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_014DAYS){
			intNoFDaysToDisplay = 14;
		}else if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_030DAYS){
			intNoFDaysToDisplay = 30;
		}else if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_060DAYS){
			intNoFDaysToDisplay = 60;
		}else if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_090DAYS){
			intNoFDaysToDisplay = 90;
		}else if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_180DAYS){
			intNoFDaysToDisplay = 180;
		}else if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_365DAYS){
			intNoFDaysToDisplay = 365;
		}
		return intNoFDaysToDisplay;
	}

	/**
	 * Applies only when 365 days is chosen: the period drops to the smallest range that still
	 * covers the days the chart had. With 45 days available, the tests for 180, 90 and 60 pass and
	 * the one for 30 fails, so the slot becomes 60 days.
	 */
	private void skipToNextAppropriateDateRange(
			int intMaxOfAvailableDays){
		
		if(mStateChosenPeriods[mState-1]==GRAPH_STATE_LINE_CHART_365DAYS){
			// The checks run from largest to smallest without else, so each passing test
			// overwrites the one before and the last passing one wins.
			if(intMaxOfAvailableDays<=180){
				mStateChosenPeriods[mState-1] = GRAPH_STATE_LINE_CHART_180DAYS;
			}
			if(intMaxOfAvailableDays<=90){
				mStateChosenPeriods[mState-1] = GRAPH_STATE_LINE_CHART_090DAYS;
			}
			if(intMaxOfAvailableDays<=60){
				mStateChosenPeriods[mState-1] = GRAPH_STATE_LINE_CHART_060DAYS;
			}
			if(intMaxOfAvailableDays<=30){
				mStateChosenPeriods[mState-1] = GRAPH_STATE_LINE_CHART_030DAYS;
			}
			if(intMaxOfAvailableDays<=14){
				mStateChosenPeriods[mState-1] = GRAPH_STATE_LINE_CHART_014DAYS;
			}
			if(intMaxOfAvailableDays<=7){
				mStateChosenPeriods[mState-1] = GRAPH_STATE_LINE_CHART_007DAYS;
			}
		}

	}

	/**
	 * Only requests redraws; it changes no images or states.
	 */
	private void invalidateDrawables() {
		btnWeight.invalidate();
		btnFat.invalidate();
		btnWaist.invalidate();
		btnEnergy.invalidate();
		btnPrevGraphWithin.invalidate();
		btnNextGraphWithin.invalidate();
		btnTrend.invalidate();
		btnTarget.invalidate();
		btnInfo.invalidate();
	}

	/**
	 * Covers every button field; each is checked for null inside unbindDrawables, so this can run
	 * before onResume has looked them up.
	 */
	private void unbindDrawablesOfButtons() {
		unbindDrawables(btnWeight);
		unbindDrawables(btnFat);
		unbindDrawables(btnWaist);
		unbindDrawables(btnEnergy);
		unbindDrawables(btnPrevGraphWithin);
		unbindDrawables(btnNextGraphWithin);
		unbindDrawables(btnTrend);
		unbindDrawables(btnTarget);
		unbindDrawables(btnInfo);
	}

	/**
	 * Detaches the background drawable callback of a view and, for view groups, recurses into the
	 * children and then removes them. Plain buttons only lose their background callback.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			// setCallback(null) stops the background drawable from calling back into the view that
			// holds it.
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			// Children are unbound before removeAllViews detaches them, so each child is still
			// reachable while it is cleared.
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
 
	/**
	 * Builds a tracker page name for a line chart by matching the section against the localized
	 * measure names. Weight at 30 days with the trend on gives
	 * "GraphsActivity/Weight_Line_30_Trend_yes".
	 */
	private void trackSubPageLineChart(
			String strSection, 
			int intDateRange, 
			int intTrendState){
		String strSubPage = "";
		// The ifs are not chained; a section that matches none of them leaves the prefix empty and
		// the page name starts with "Line_".
		if(strSection.equals(getString(R.string.Weight))){
			strSubPage = "/Weight_";
		}
		if(strSection.equals(getString(R.string.Fat))){
			strSubPage = "/Fat_";
		}
		if(strSection.equals(getString(R.string.Waist))){
			strSubPage = "/Waist_";
		}
		if(strSection.equals(getString(R.string.GraphsTitleCaloriesBalance))){
			strSubPage = "/Energy_";
		}
		// intDateRange is the requested day count from establishDateRange, not the count the chart
		// displayed.
		strSubPage += "Line_" + Integer.toString(intDateRange) + "_";
		if(intTrendState==0){
			strSubPage += "Trend_no";
		}else{
			strSubPage += "Trend_yes";
		}
		// The page name is always prefixed with TAG.
		GATracker.trackPage(this, mGATracker, TAG + strSubPage);
	}

	/**
	 * Builds a page name for a periodical chart from the same localized section matching plus the
	 * English period key; energy has no case here.
	 */
	private void trackSubPageBarChart(
			String strSection, 
			String strPeriod){
		String strSubPage = "";
		if(strSection.equals(getString(R.string.Weight))){
			strSubPage = "/Weight_";
		}
		if(strSection.equals(getString(R.string.Fat))){
			strSubPage = "/Fat_";
		}
		if(strSection.equals(getString(R.string.Waist))){
			strSubPage = "/Waist_";
		}
		// Fat by month gives "GraphsActivity/Fat_Periodical_Monthly" once TAG is prepended below.
		strSubPage += "Periodical_" + strPeriod;
		GATracker.trackPage(this, mGATracker, TAG + strSubPage);
	}
}
