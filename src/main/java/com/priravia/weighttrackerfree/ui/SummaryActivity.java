/*
 * Shows a paged summary of the user's body data: weight always, and body fat and waist when their
 * preferences are active, each as four pages of statistics, changes, prognoses and benchmarks. On
 * every resume it refreshes the statistics and builds Trend objects for 90, 60, 30, 14 and 7 days.
 * It also assigns each section its page positions and hands the PagerAdapter to the ViewPager. The
 * adapter inflates one shared layout per page and fills its table through the matching init
 * method, which builds rows with addRowWithLabelAndValue and then applies that row's column flags
 * through adjustColumnWidths. The chosen page lives in mState, which is saved to and read from the
 * activity preferences and also names the page for analytics. The section buttons jump to a
 * section's first page, and the info button opens help for the current page.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdView;
import com.priravia.base.Ads;
import com.priravia.base.BaseTabActivity;
import com.priravia.base.Preference;
import com.priravia.base.Theme;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.util.Formula;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.Trend;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own button and page-change listener, so onClick and onPageSelected receive all taps
 * and page switches. mUser, mDbHelper, mBNA, mAppContext and mGATracker come from BaseTabActivity.
 */
public class SummaryActivity extends BaseTabActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	private static final String TAG = "SummaryActivity";
	private static final String PREFS_STATE_KEY = "Status";
	private static final int PREFS_STATE_DEFAULT = 0;
	
	/**
	 * Indexes into mTrendNofDays and into each trend list, in reverse order of the day count. For
	 * example, NOF_DAYS_07 is 4, mTrendNofDays.get(4) is 7, and mTrendWeight.get(4) is the 7-day
	 * weight trend. NOF_DAYS_90 is 0 and selects the 90-day entries.
	 */
	static final int NOF_DAYS_07 = 4;
	static final int NOF_DAYS_14 = 3;
	static final int NOF_DAYS_30 = 2;
	static final int NOF_DAYS_60 = 1;
	static final int NOF_DAYS_90 = 0;

	/**
	 * Position of the selected page. It is read from preferences in getActivityState, set by the
	 * section buttons in onClick, saved from the pager in updateActivityState, and applied by
	 * initSummaryTab.
	 */
	int mState; 
	private SharedPreferences mPrefs;
	private Statistics mStatistics;
	
	ViewPager mViewPager;
	MyPagerAdapter mPagerAdapter;
	View mViewDetails;
	
	/**
	 * Number of pages the adapter reports: 0 with no weight entries, 4 for weight alone, and 4
	 * more for each active section, so 8 or 12.
	 */
	private int intNofPages;
	/**
	 * Page positions of each section's four pages, set in setLayout. Weight always uses 0 to 3,
	 * and an inactive section gets 99 for all four.
	 */
	private int intIdxStateWeightStats;
	private int intIdxStateWeightChanges;
	private int intIdxStateWeightProgs;
	private int intIdxStateWeightBenchs;
	private int intIdxStateFatStats; 
	private int intIdxStateFatChanges;
	private int intIdxStateFatProgs;
	private int intIdxStateFatBenchs;
	private int intIdxStateWaistStats;
	private int intIdxStateWaistChanges;
	private int intIdxStateWaistProgs;
	private int intIdxStateWaistBenchs;

	private int intColorValueLabel;
	private int intColorValueHighlight;
	private int intColorValueNormal;
	private int intColorValueTrend;
	private int intColorValueMax;
	private int intColorValueMin;
	private int intColorValueCurrent;
	private int intColorValueTarget;
	private int intColorValueStats;
	private int intColorValueChanges;
	private int intColorValueProgs;
	private int intColorValueBenchs;

	/**
	 * Targets read on each resume and passed into every Trend built in setLayout, so the prognoses
	 * follow the current target values.
	 */
	private BigNumber mBnTargetWeight;
	private BigNumber mBnTargetBodyFat;
	private BigNumber mBnTargetWaist;

	private boolean blRefreshViews;
	
	/**
	 * Five trends per section, filled in setLayout in the order 90, 60, 30, 14, 7 days, so an
	 * NOF_DAYS_ constant picks the same period in every list. An inactive section holds five
	 * default Trend objects, so the lists stay five long.
	 */
	private ArrayList<Trend> mTrendWeight = new ArrayList<Trend>();
	private ArrayList<Trend> mTrendBodyFat = new ArrayList<Trend>();
	private ArrayList<Trend> mTrendWaist = new ArrayList<Trend>();
	/**
	 * Day counts shown in the row labels of the change and prognosis tables, at the positions the
	 * NOF_DAYS_ constants name.
	 */
	private ArrayList<Integer> mTrendNofDays = new ArrayList<Integer>(
			Arrays.asList(90,60,30,14,7));
	
	private ImageButton btnSummaryWeight;
	private ImageButton btnSummaryFat;
	private ImageButton btnSummaryWaist;
	private ImageButton btnInfo;
	private LinearLayout lilAdBannerContainer;
	private AdView adView; 

	/**
	 * Sets only the content view, the adapter object and the colours. Views, trends and pages are
	 * built in onResume, so they are rebuilt each time the activity returns to the front.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_tab_body_summary);
		
        mPagerAdapter = new MyPagerAdapter();
        
		// Colours are read once per creation. Several share a theme slot: Stats with Max,
		// Changes with Min, Progs with Target.
		intColorValueLabel = Theme.getThemeColor(this, Theme.COLOR_LABEL); 
		intColorValueHighlight = Theme.getThemeColor(this, Theme.COLOR_WEIGHT);
		intColorValueNormal = Theme.getThemeColor(this, Theme.COLOR_NORMAL); 
		intColorValueTrend = Theme.getThemeColor(this, Theme.COLOR_TREND);
		intColorValueMax = Theme.getThemeColor(this, Theme.COLOR_MAX); 
		intColorValueMin = Theme.getThemeColor(this, Theme.COLOR_MIN);
		intColorValueCurrent = Theme.getThemeColor(this, Theme.COLOR_CURRENT);
		intColorValueTarget = Theme.getThemeColor(this, Theme.COLOR_TARGET);
		intColorValueStats = Theme.getThemeColor(this, Theme.COLOR_MAX);
		intColorValueChanges = Theme.getThemeColor(this, Theme.COLOR_MIN);
		intColorValueProgs = Theme.getThemeColor(this, Theme.COLOR_TARGET);
		intColorValueBenchs = Theme.getThemeColor(this, Theme.COLOR_FAT);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		blRefreshViews = true;
		
		// The targets must be read before prepareView, because setLayout passes them into the new
		// Trend objects.
		mBnTargetWeight = mUser.getTargetWeight();
		mBnTargetBodyFat = mUser.getTargetFat();
		mBnTargetWaist = mUser.getTargetWaist();
		
		// Statistics are refreshed before prepareView, since setLayout checks the weight entry
		// count and the stats pages read first, last, min and max values from this object.
		mStatistics = Statistics.getInstance(this, mDbHelper);
		mStatistics.refreshStatistics();

		// Logs the page that mState points to, in the form SummaryActivity plus the path from
		// getSelectedPageName, for example SummaryActivity/WeightStats for page 0.
		GATracker.trackPage(this,mGATracker,TAG+getSelectedPageName(mState));
		
		// prepareView assigns mViewPager and sets the adapter, so it has to run before
		// initSummaryTab moves the pager to mState.
		prepareView();
		
		initSummaryTab();
	}
	
	/**
	 * Looks up the pager, the four buttons and the ad container again on each resume, then lets
	 * setLayout build the trends and pages.
	 */
	private void prepareView() {
		mViewPager = (ViewPager)findViewById(R.id.TabBodySummaryPager);
		btnSummaryWeight = (ImageButton)findViewById(R.id.BtnSummaryWeight);
		btnSummaryFat = (ImageButton)findViewById(R.id.BtnSummaryFat);
		btnSummaryWaist = (ImageButton)findViewById(R.id.BtnSummaryWaist);
		btnInfo = (ImageButton)findViewById(R.id.BtnInfo);
		lilAdBannerContainer = (LinearLayout)findViewById(R.id.AdBannerContainer);
    	
    	setLayout();
	}
	
	/**
	 * Rebuilds everything that depends on the data: the button states, the ad banner once, the
	 * trend lists, the page positions and the pager adapter.
	 */
	private void setLayout() {
		// Clears the background drawable callbacks of the four buttons before they are set up
		// again on this resume.
		unbindDrawablesOfButtons();
    	
        btnSummaryWeight.setVisibility(ImageButton.VISIBLE);
        btnSummaryFat.setVisibility(ImageButton.VISIBLE);
        btnSummaryWaist.setVisibility(ImageButton.VISIBLE);
        btnInfo.setVisibility(ImageButton.VISIBLE);
        btnInfo.setOnClickListener(this);
        
		/* Ad Integration */
		if (lilAdBannerContainer != null && adView == null) {
			// Runs only while adView is still null, so the banner is created, added and loaded
			// once per activity instance and later resumes keep it.
			adView = Ads.getAdView(this);
			lilAdBannerContainer.addView(adView);
			adView.loadAd(Ads.getAdRequest());
		}
        
		// Weight trends are built even when there are no entries, so mTrendWeight always has five
		// items.
		mTrendWeight.clear();
		// Each Trend is given the app context, the database helper, the day count, the value type,
		// a factor of 1 (100 for fat below) and the weight target.
		mTrendWeight.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_90), BigNumber.TYPE_WEIGHT, 1, mBnTargetWeight));
		mTrendWeight.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_60), BigNumber.TYPE_WEIGHT, 1, mBnTargetWeight));
		mTrendWeight.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_30), BigNumber.TYPE_WEIGHT, 1, mBnTargetWeight));
		mTrendWeight.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_14), BigNumber.TYPE_WEIGHT, 1, mBnTargetWeight));
		mTrendWeight.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_07), BigNumber.TYPE_WEIGHT, 1, mBnTargetWeight));
		
        // With no weight entries all section buttons are disabled and there are no pages; the page
        // indices are not assigned here.
        if(mStatistics.getNofEntries("weight") == 0) {
        	// The alert asks the user to enter data first. With zero pages the adapter builds
        	// nothing and the pager stays empty.
        	intNofPages = 0;
        	btnSummaryWeight.setEnabled(false);
        	btnSummaryFat.setEnabled(false);
        	btnSummaryWaist.setEnabled(false);
        	Tools.showAlertDialog(this, R.string.NoEntriesInstruction);
        } else {
        	// Weight takes pages 0 to 3, and intNofPages then works as the next free position for
        	// fat and waist. For example, with fat off and waist on, waist gets pages 4 to 7 and
        	// the count ends at 8.
        	intNofPages = 4;
        	intIdxStateWeightStats = 0;
        	intIdxStateWeightChanges = 1;
        	intIdxStateWeightProgs = 2;
        	intIdxStateWeightBenchs = 3;
        	btnSummaryWeight.setEnabled(true);
        	btnSummaryWeight.setOnClickListener(this);
        	// The preference is read again in instantiateItem for pages 4 to 7, which decides
        	// whether those positions show fat or waist pages.
        	if(Preference.isFatDataActive()) {
        		// Fat is assigned right after weight, so an active fat section always gets pages
        		// 4-7.
        		intIdxStateFatStats = intNofPages++;
        		intIdxStateFatChanges = intNofPages++;
        		intIdxStateFatProgs = intNofPages++;
        		intIdxStateFatBenchs = intNofPages++;
        		btnSummaryFat.setEnabled(true);
        		btnSummaryFat.setOnClickListener(this);
        		mTrendBodyFat.clear();
        		mTrendBodyFat.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_90), BigNumber.TYPE_FAT, 100, mBnTargetBodyFat));
        		mTrendBodyFat.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_60), BigNumber.TYPE_FAT, 100, mBnTargetBodyFat));
        		mTrendBodyFat.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_30), BigNumber.TYPE_FAT, 100, mBnTargetBodyFat));
        		mTrendBodyFat.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_14), BigNumber.TYPE_FAT, 100, mBnTargetBodyFat));
        		mTrendBodyFat.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_07), BigNumber.TYPE_FAT, 100, mBnTargetBodyFat));
        	} else {
        		// Inactive sections get 99 for every page position, which is beyond any page index
        		// this adapter produces (at most 11). Their button is disabled, and default Trend
        		// objects keep the list at five entries for addChangesFor and addPrognosisFor.
        		intIdxStateFatStats = 99;
        		intIdxStateFatChanges = 99;
        		intIdxStateFatProgs = 99;
        		intIdxStateFatBenchs = 99;
        		btnSummaryFat.setEnabled(false);
        		mTrendBodyFat.clear();
        		mTrendBodyFat.add(new Trend());
        		mTrendBodyFat.add(new Trend());
        		mTrendBodyFat.add(new Trend());
        		mTrendBodyFat.add(new Trend());
        		mTrendBodyFat.add(new Trend());
        	}
        	// Waist takes the next four free positions: 8 to 11 when fat is active, otherwise 4 to
        	// 7.
        	if(Preference.isWaistDataActive()) {
        		intIdxStateWaistStats = intNofPages++;
        		intIdxStateWaistChanges = intNofPages++;
        		intIdxStateWaistProgs = intNofPages++;
        		intIdxStateWaistBenchs = intNofPages++;
        		btnSummaryWaist.setEnabled(true);
        		btnSummaryWaist.setOnClickListener(this);
        		mTrendWaist.clear();
        		mTrendWaist.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_90), BigNumber.TYPE_BODYMEASURE, 1, mBnTargetWaist));
        		mTrendWaist.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_60), BigNumber.TYPE_BODYMEASURE, 1, mBnTargetWaist));
        		mTrendWaist.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_30), BigNumber.TYPE_BODYMEASURE, 1, mBnTargetWaist));
        		mTrendWaist.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_14), BigNumber.TYPE_BODYMEASURE, 1, mBnTargetWaist));
        		mTrendWaist.add(new Trend(mAppContext, mDbHelper, mTrendNofDays.get(NOF_DAYS_07), BigNumber.TYPE_BODYMEASURE, 1, mBnTargetWaist));
        	} else {
        		intIdxStateWaistStats = 99;
        		intIdxStateWaistChanges = 99;
        		intIdxStateWaistProgs = 99;
        		intIdxStateWaistBenchs = 99;
        		btnSummaryWaist.setEnabled(false);
        		mTrendWaist.clear();
        		mTrendWaist.add(new Trend());
        		mTrendWaist.add(new Trend());
        		mTrendWaist.add(new Trend());
        		mTrendWaist.add(new Trend());
        		mTrendWaist.add(new Trend());
        	}
        }
        
		// The adapter is handed on once the trends and page indices above are set, so the pages
		// it builds at once come from this resume's data.
		mViewPager.setAdapter(mPagerAdapter);
		// The pager starts on page 0 here, and initSummaryTab moves it to the saved page
		// afterwards.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(0);
	}
	
	/**
	 * Moves the pager to mState. It is called after setLayout on resume and after a section button
	 * changes mState.
	 */
	private void initSummaryTab() {
		mViewPager.setCurrentItem(mState);
	}
	
	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Each page change is logged under the page's path name, so swiping and button jumps are both
	 * counted.
	 */
	public void onPageSelected(int position) {
			GATracker.trackPage(this,mGATracker,TAG+getSelectedPageName(position));
	}

	/**
	 * The click is logged with the resource entry name of the tapped view's id before any branch
	 * runs.
	 */
	public void onClick(View v) {
		GATracker.trackClick(this,mGATracker,TAG,"Button",getResources().getResourceEntryName(v.getId()));
		// Each section button sets mState to its section's stats page and moves the pager there.
		// Weight goes to 0, fat to 4, and waist to 4 or 8 depending on whether fat is active.
		if ( v == btnSummaryWeight ) {
			mState = intIdxStateWeightStats;
			initSummaryTab();
		} else if ( v == btnSummaryFat ) {
			mState = intIdxStateFatStats;
			initSummaryTab();
		} else if ( v == btnSummaryWaist ) {
			mState = intIdxStateWaistStats;
			initSummaryTab();
		} else if ( v == btnInfo ) {
			// The help topic is numbered from 1 while page positions start at 0. For example, page
			// 0 opens subtopic 1 and page 5 opens subtopic 6.
			int intPos = mViewPager.getCurrentItem();
			int intSubTopic = intPos + 1;
			startActivity(Tools.startInfoActivity(R.string.InfoSummaryActivity, intSubTopic)); 
		}
	}

	/**
	 * Appends one coloured row: a margin, the label, then for each cell a margin, a grid line, a
	 * margin and the value, and a final margin. The returned list has one flag per column, false
	 * only for grid lines. For n cells the row has 4n + 3 columns, so three cells give 15 and two
	 * give 11. Those numbers match the spans used for the titles and horizontal dividers.
	 */
	private ArrayList<Boolean> addRowWithLabelAndValue(TableLayout tbl, String strLabel, boolean blIsYourEntry, CellOfTable... cotCells) {

		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>();
		TableRow tr = new TableRow(this);
		// The row matching the user's own benchmark range gets the second chart background, and
		// every other row gets the normal one. The margins use the same colour, so the whole row
		// looks even.
		int intColor = 0;
		if(blIsYourEntry==true) {
			intColor = Theme.getThemeColor(this, Theme.COLOR_CHARTBACKGROUND2);
		} else {
			intColor = Theme.getThemeColor(this, Theme.COLOR_CHARTBACKGROUND);
		}
		tr.setBackgroundColor(intColor);
		tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		// Each add on this row is paired with one flag below. The flag list must follow the exact
		// order of the views, because adjustColumnWidths maps flag i onto column i.
		tr.addView(addDividerVerticalMargin(intColor));
		blShrinkStretch.add(true);
		tr.addView(addLabel(strLabel));
		blShrinkStretch.add(true);
		// An empty cell array gives only margin, label, margin, which is three columns.
		for(int i=0; i<cotCells.length; i++) {
			tr.addView(addDividerVerticalMargin(intColor));
			blShrinkStretch.add(true);
			tr.addView(addDividerVertical());
			blShrinkStretch.add(false);
			tr.addView(addDividerVerticalMargin(intColor));
			blShrinkStretch.add(true);
			tr.addView(addValue(cotCells[i].strValue, cotCells[i].intTextColor));
			blShrinkStretch.add(true);
		}
		tr.addView(addDividerVerticalMargin(intColor));
		blShrinkStretch.add(true);

		tbl.addView(tr);
		
		return blShrinkStretch;
	}
	
	/**
	 * Labels are 80 dp wide. Single-line labels are shrunk until they fit that width, while labels
	 * containing a line break keep their 15 sp size.
	 */
	private View addLabel(String strLabelText) {
		TextView labelTV = new TextView(this);
		labelTV.setText(strLabelText);
		labelTV.setTextColor(intColorValueLabel);
		labelTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		labelTV.setLayoutParams(new TableRow.LayoutParams (Formula.calcDPValue(80, getResources()), TableRow.LayoutParams.WRAP_CONTENT));
		if (strLabelText.contains("\n") == false) {
			labelTV = autoScaleTextViewTextToHeight(labelTV, 80);
		}
		return labelTV;
	}
		
	/**
	 * The vertical grid line is 2 dp wide and fills the row height. Its column gets false in the
	 * flag list, so it keeps that width.
	 */
	private View addDividerVertical() {
		View viewDivider = new View(this);
		TableRow.LayoutParams lyParams = new TableRow.LayoutParams
			(Formula.calcDPValue(2, getResources()), TableRow.LayoutParams.FILL_PARENT);
		viewDivider.setLayoutParams(lyParams);
		viewDivider.setBackgroundColor(Theme.getThemeColor(this, Theme.COLOR_CHARTGRID));
		return viewDivider;
	}
	
	/**
	 * The 5 dp spacer takes the row's colour, so it pads the cells without drawing a line.
	 */
	private View addDividerVerticalMargin(int color) {
		View viewDivider = new View(this);
		TableRow.LayoutParams lyParams = new TableRow.LayoutParams
			(Formula.calcDPValue(5, getResources()), TableRow.LayoutParams.FILL_PARENT);
		viewDivider.setLayoutParams(lyParams);
		viewDivider.setBackgroundColor(color);
		return viewDivider;
	}	
		
	/**
	 * The title spans intColSpan columns from intColNo, so it centres over the whole table, for
	 * example 15 columns for three-value rows.
	 */
	private TableRow addSummaryTitle(int intColNo, int intColSpan, String strTitle, int intColor) {
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT); 
		lp.column = intColNo;
		lp.span = intColSpan;
		TextView teVTitle = new TextView(this);
		teVTitle.setText(strTitle);
		teVTitle.setTextColor(intColor);
		teVTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		teVTitle.setGravity(Gravity.CENTER);
		teVTitle.setLayoutParams(lp);
		
		TableRow tr = new TableRow(this);
		tr.addView(teVTitle);
		
		return tr;
	}

	/**
	 * The horizontal line is 2 dp high and spans the given columns in its own row, in the grid
	 * colour.
	 */
	private TableRow addDividerHorizontal(int intColNo, int intColSpan) {
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 
	    		Formula.calcDPValue(2, getResources())); 
		lp.column = intColNo;
		lp.span = intColSpan;
		
		ImageView imVDividerHorizontal = new ImageView(this);
		imVDividerHorizontal.setScaleType(ImageView.ScaleType.FIT_XY);
		imVDividerHorizontal.setBackgroundColor(Theme.getThemeColor(this, Theme.COLOR_CHARTGRID));
		imVDividerHorizontal.setLayoutParams(lp);
		
		TableRow tr = new TableRow(this);
		tr.addView(imVDividerHorizontal);
		
		return tr;
	}
	
	/**
	 * Values are right-aligned in 65 dp cells. Multi-line headings, such as the benchmark column
	 * titles, are not shrunk.
	 */
	private View addValue(String strValueText, int intTextColor) {
		TextView valueTV = new TextView(this);
		valueTV.setText(strValueText);
		valueTV.setTextColor(intTextColor);
		valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		valueTV.setGravity(Gravity.RIGHT);
		valueTV.setLayoutParams(new TableRow.LayoutParams (Formula.calcDPValue(65, getResources()), TableRow.LayoutParams.WRAP_CONTENT));
		if (strValueText.contains("\n") == false) {
			valueTV = autoScaleTextViewTextToHeight(valueTV, 65);
		}
		return valueTV;
	}
	
	// Shrinks the text size step by step until the text fits into the required width (in dp)
	private TextView autoScaleTextViewTextToHeight(TextView tv, int requiredWidth) {
		// The width is measured in pixels with the view's own paint, and the target is
		// requiredWidth dp times the screen density. For example, 80 dp at density 2.0 allows 160
		// px, so text that measures 170 px drops 1 px in size per pass until it measures 160 px or
		// less.
		float currentWidth;
		String s = tv.getText().toString();
		currentWidth = tv.getPaint().measureText(s);
		float phoneDensity = getResources().getDisplayMetrics().density;

		while (currentWidth > requiredWidth*phoneDensity) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize()-1);
			currentWidth = tv.getPaint().measureText(s);
		}
		return tv;
	}
	
	/**
	 * Applies the flags from one row to the whole table. Spacers, labels and values may shrink and
	 * stretch, and grid lines stay fixed. Each page passes the flags of its header row, whose cell
	 * count matches the rest of its table.
	 */
	private void adjustColumnWidths(TableLayout taLContent, ArrayList<Boolean> blShrinkStretch) {
		for(int i=0; i<blShrinkStretch.size(); i++) {
			Boolean isShrinkableStretchable = blShrinkStretch.get(i);
			if(isShrinkableStretchable) {
				taLContent.setColumnShrinkable(i, true);
				taLContent.setColumnStretchable(i, true);
			} else {
				taLContent.setColumnShrinkable(i, false);
				taLContent.setColumnStretchable(i, false);				
			}
		}
	}
 
	/**
	 * Builds the weight statistics table with the start, maximum, minimum, current and target
	 * rows. Each row shows a date, a weight in the preferred unit and the BMI for that weight.
	 */
	private void initSummaryTabWeightStats(int intViewPos) {
		BigNumber bnFirstWeight = mStatistics.getFirstValue("weight");
		Long lngFirstWeightDate = mStatistics.getFirstDate("weight");
		BigNumber bnMaxWeight = mStatistics.getMaxValue("weight");
		Long lngMaxWeightDate = mStatistics.getMaxDate("weight");
		BigNumber bnMinWeight = mStatistics.getMinValue("weight");
		Long lngMinWeightDate = mStatistics.getMinDate("weight");
		BigNumber bnLastWeight = mStatistics.getLastValue("weight");
		Long lngLastWeightDate = mStatistics.getLastDate("weight");
		BigNumber bnTargetWeight = mUser.getTargetWeight();
		
		// The stored height is divided by 100 before it goes into the BMI formula, so 180 becomes
		// 1.8.
		BigNumber bnHeight = new BigNumber(mUser.getHeight().toDouble() / 100, BigNumber.TYPE_HEIGHT, mBNA); 
		BigNumber bnLastBMI = Formula.calcBMIasBN(bnLastWeight, bnHeight, mBNA);
		
		// instantiateItem adds the new page at child index 0 just before calling this method, so
		// getChildAt(0) is the page being filled.
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWeight) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		// The span of 15 matches the 15 columns of the three-value rows below.
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWeightStats), intColorValueStats));
		taLContent.addView(addDividerHorizontal(0, 15));

		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		// The header row has an empty label. Its returned flags are kept to set the column widths
		// at the end.
		blShrinkStretch = addRowWithLabelAndValue(taLContent, "", false, new CellOfTable(getString(R.string.SummaryWeightStatsOn), intColorValueLabel),
																		 new CellOfTable(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT), intColorValueLabel),
																		 new CellOfTable(getString(R.string.SummaryWeightStatsBMI), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addRowWithLabelAndValue(taLContent, getString(R.string.StartWeightLabel), false,     new CellOfTable(Tools.formatDateValueShort(lngFirstWeightDate), intColorValueNormal),
																					   		 new CellOfTable(bnFirstWeight.formatToMeasureOfPreference(), intColorValueNormal),
																					   		 new CellOfTable(Formula.calcBMIasBN(bnFirstWeight, bnHeight, mBNA).toString(), intColorValueNormal));
		addRowWithLabelAndValue(taLContent, getString(R.string.Maximum), false,         	 new CellOfTable(Tools.formatDateValueShort(lngMaxWeightDate)  , intColorValueMax), 
				  																		 new CellOfTable(bnMaxWeight.formatToMeasureOfPreference(), intColorValueMax),
				  																		 new CellOfTable(Formula.calcBMIasBN(mStatistics.getMaxValue("weight"), bnHeight, mBNA).toString(), intColorValueMax));
		addRowWithLabelAndValue(taLContent, getString(R.string.Minimum), false,         	 new CellOfTable(Tools.formatDateValueShort(lngMinWeightDate)  , intColorValueMin),
				 																			 new CellOfTable(bnMinWeight.formatToMeasureOfPreference(), intColorValueMin),
				 																			 new CellOfTable(Formula.calcBMIasBN(mStatistics.getMinValue("weight"), bnHeight, mBNA).toString(), intColorValueMin));
		addRowWithLabelAndValue(taLContent, getString(R.string.Actual), false,          	 new CellOfTable(Tools.formatDateValueShort(lngLastWeightDate) , intColorValueCurrent),
				 																			 new CellOfTable(bnLastWeight.formatToMeasureOfPreference(), intColorValueCurrent),
				 																			 new CellOfTable(bnLastBMI.toString(), intColorValueCurrent));
		// The target row has no date, so its first cell is empty.
		addRowWithLabelAndValue(taLContent, getString(R.string.TargetWeightLabel), false,  new CellOfTable("", intColorValueNormal),
																						 new CellOfTable(bnTargetWeight.formatToMeasureOfPreference(), intColorValueTarget),
																						 new CellOfTable(Formula.calcBMIasBN(mUser.getTargetWeight(), bnHeight, mBNA).toString(), intColorValueTarget));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Builds two tables on one page: weight change per day, week and month, and then energy per
	 * day, week and month. Each table has one row per period from 90 down to 7 days.
	 */
	private void initSummaryTabWeightChanges(int intViewPos) {
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWeight) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWeightChanges), intColorValueChanges));
		taLContent.addView(addDividerHorizontal(0, 15));

		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.SummaryWeightChangesOverLast), false, new CellOfTable(getString(R.string.SummaryWeightChangesPerDay), intColorValueLabel),
															        new CellOfTable(getString(R.string.SummaryWeightChangesPerWeek), intColorValueLabel),
															        new CellOfTable(getString(R.string.SummaryWeightChangesPerMonth), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		// A period whose trend did not calculate successfully adds no row, so the table can hold
		// fewer than five rows.
		addChangesFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_WEIGHT);
		addChangesFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_WEIGHT);
		addChangesFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_WEIGHT);
		addChangesFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_WEIGHT);
		addChangesFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_WEIGHT);
		taLContent.addView(addDividerHorizontal(0, 15));

		// The energy title uses the minimum colour straight from the theme. That is the same theme
		// slot that intColorValueChanges was read from.
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWeightEnergyConsumption), Theme.getThemeColor(this, Theme.COLOR_MIN)));
		taLContent.addView(addDividerHorizontal(0, 15));
		addRowWithLabelAndValue(taLContent, getString(R.string.SummaryWeightEnergyConsumptionOverLast), false, new CellOfTable(getString(R.string.SummaryWeightEnergyConsumptionPerDay), intColorValueLabel),
		        new CellOfTable(getString(R.string.SummaryWeightEnergyConsumptionPerWeek), intColorValueLabel),
		        new CellOfTable(getString(R.string.SummaryWeightEnergyConsumptionPerMonth), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addEnergyChangesFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_WEIGHT);
		addEnergyChangesFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_WEIGHT);
		addEnergyChangesFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_WEIGHT);
		addEnergyChangesFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_WEIGHT);
		addEnergyChangesFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_WEIGHT);
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Lists, for each period, the prognosis date and day count from that period's weight trend.
	 * Its rows have two values, so the title and dividers span 11 columns.
	 */
	private void initSummaryTabWeightProgs(int intViewPos) {
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWeight) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 11, getString(R.string.SummaryWeightProgs), intColorValueProgs));
		taLContent.addView(addDividerHorizontal(0, 11));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.SummaryWeightProgsOverLast), false, new CellOfTable(getString(R.string.SummaryWeightProgsOn), intColorValueLabel),
																		      new CellOfTable(getString(R.string.SummaryWeightProgsNofDays), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 11));
		addPrognosisFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_WEIGHT);
		addPrognosisFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_WEIGHT);
		addPrognosisFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_WEIGHT);
		addPrognosisFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_WEIGHT);
		addPrognosisFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_WEIGHT);
		taLContent.addView(addDividerHorizontal(0, 11));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Shows the BMI benchmark bands, each as two rows: the BMI bounds, then the weights those
	 * bounds give at the user's height. The user's current BMI and weight appear in the band that
	 * contains them.
	 */
	private void initSummaryTabWeightBenchs(int intViewPos) {
		
		// Weight pages exist only when setLayout found weight entries, so this cursor is read at
		// its last row, the newest weight in ascending order, without checking the count.
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntriesNonZero(DBAdapter.SORT_ORDER_ASCENDING, "weight");
		startManagingCursor(entriesCursor);
		int weightIdx = entriesCursor.getColumnIndex("weight");
		entriesCursor.moveToLast();

		BigNumber bnWeight = new BigNumber(entriesCursor.getDouble(weightIdx), BigNumber.TYPE_WEIGHT, mBNA);
		BigNumber bnHeight = new BigNumber(mUser.getHeight().toDouble() / 100, BigNumber.TYPE_HEIGHT, mBNA); 
		BigNumber bnCurrentBMI = Formula.calcBMIasBN(bnWeight, bnHeight, mBNA);

		// The cursor is released as soon as the current weight is read, before any views are
		// built.
		stopManagingCursor(entriesCursor);
		entriesCursor.close();
		
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWeight) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWeightBenchs), intColorValueBenchs));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		// Column headings contain a line break and the unit, so addValue leaves them at full text
		// size instead of shrinking them.
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.BMIRange), false, new CellOfTable(getString(R.string.BMIFrom)+"\n("+getString(R.string.BMI)+"/"+mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT)+")", intColorValueLabel),
																		  new CellOfTable(getString(R.string.BMIYours)+"\n("+getString(R.string.BMI)+"/"+mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT)+")", intColorValueLabel),
																		  new CellOfTable(getString(R.string.BMITo)+"\n("+getString(R.string.BMI)+"/"+mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT)+")", intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));

		Cursor bmiCursor = mDbHelper.fetchAllBMIBenchmarks();
		startManagingCursor(bmiCursor);
		bmiCursor.moveToFirst();
		int idxBMIFrom = bmiCursor.getColumnIndex("bmi_from");
		int idxBMITo = bmiCursor.getColumnIndex("bmi_to");
		int idxBMIStringId = bmiCursor.getColumnIndex("bmi_string_id");
		// Loops once per benchmark row in query order and moves the cursor forward at the end of
		// each pass.
		for(int i=0; i<bmiCursor.getCount(); i++) {
			boolean blIsYourEntry = false;
			int intBMIResId = bmiCursor.getInt(idxBMIStringId);
			BigNumber bnBMIFrom = new BigNumber(bmiCursor.getDouble(idxBMIFrom), BigNumber.TYPE_UNDEFINED, mBNA);
			BigNumber bnBMITo = new BigNumber(bmiCursor.getDouble(idxBMITo), BigNumber.TYPE_UNDEFINED, mBNA);
			
			CellOfTable cotBMIFrom;
			CellOfTable cotBMITo;
			// The first band shows only its upper bound, the last band only its lower bound, and
			// the bands between show both. With four bands, i = 0 leaves "from" blank, i = 1 and 2
			// fill both, and i = 3 leaves "to" blank. A single band takes the i = 0 branch.
			if(i == 0) {
				cotBMIFrom = new CellOfTable("", intColorValueNormal);
				cotBMITo = new CellOfTable(bnBMITo.toString(), intColorValueNormal);
			} else {
				if(i+1 == bmiCursor.getCount()) {
					cotBMIFrom = new CellOfTable(bnBMIFrom.toString(), intColorValueNormal);
					cotBMITo = new CellOfTable("", intColorValueNormal);
				} else {
					cotBMIFrom = new CellOfTable(bnBMIFrom.toString(), intColorValueNormal);
					cotBMITo = new CellOfTable(bnBMITo.toString(), intColorValueNormal);    					
				}
			}
			
			CellOfTable cotBMIYours;
			// The user's BMI is tested against both bounds with greatereq and smallereq. The band
			// that matches gets the value in the benchmark colour and is drawn with the
			// highlighted background.
			if( (bnCurrentBMI.greatereq(bnBMIFrom) && (bnCurrentBMI.smallereq(bnBMITo))) ) {
				cotBMIYours = new CellOfTable(bnCurrentBMI.toString(), intColorValueBenchs);
				blIsYourEntry = true;
			} else {
				cotBMIYours = new CellOfTable("", intColorValueNormal);
			}
			
			// BMI-Zeile einzeilig
			addRowWithLabelAndValue(taLContent, getString(intBMIResId), blIsYourEntry, cotBMIFrom, cotBMIYours, cotBMITo);
			
			// The second row of each band turns the BMI bounds into weights at the user's height,
			// keeping the same open first and last ends.
			if(i == 0) {
				cotBMIFrom = new CellOfTable("", intColorValueNormal);
        		cotBMITo = new CellOfTable(Formula.calcWeightFromBMI(bnBMITo, bnHeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
			} else {
				if(i+1 == bmiCursor.getCount()) {
					cotBMIFrom = new CellOfTable(Formula.calcWeightFromBMI(bnBMIFrom, bnHeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
					cotBMITo = new CellOfTable("", intColorValueNormal);
				} else {
					cotBMIFrom = new CellOfTable(Formula.calcWeightFromBMI(bnBMIFrom, bnHeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
					cotBMITo = new CellOfTable(Formula.calcWeightFromBMI(bnBMITo, bnHeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
				}
			}
			
			if( (bnCurrentBMI.greatereq(bnBMIFrom) && (bnCurrentBMI.smallereq(bnBMITo))) ) {
				cotBMIYours = new CellOfTable(bnWeight.formatToMeasureOfPreference(), intColorValueBenchs);
				blIsYourEntry = true;
			} else {
				cotBMIYours = new CellOfTable("", intColorValueNormal);
			}
			
			// Weight-Zeile einzeilig
			addRowWithLabelAndValue(taLContent, "", blIsYourEntry, cotBMIFrom, cotBMIYours, cotBMITo);
			// The move runs after both rows of the band are added, so the next pass reads the next
			// band.
			bmiCursor.moveToNext();
		}
		stopManagingCursor(bmiCursor);
		bmiCursor.close();
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Builds the body fat statistics with the start, maximum, minimum, current and target rows.
	 * Each row shows a date, the fat percentage, and the matching value from the weightfat
	 * statistics.
	 */
	private void initSummaryTabFatStats(int intViewPos) {
		BigNumber bnFirstFat = mStatistics.getFirstValue("fat");
		Long lngFirstFatDate = mStatistics.getFirstDate("fat");
		// The weightfat values are read as their own statistic, in the first, maximum, minimum and
		// last positions, not computed from the fat values.
		BigNumber bnFirstFatWeight = mStatistics.getFirstValue("weightfat");
		BigNumber bnMaxFat = mStatistics.getMaxValue("fat");
		Long lngMaxFatDate = mStatistics.getMaxDate("fat");
		BigNumber bnMaxFatWeight = mStatistics.getMaxValue("weightfat");
		BigNumber bnMinFat = mStatistics.getMinValue("fat");
		Long lngMinFatDate = mStatistics.getMinDate("fat");
		BigNumber bnMinFatWeight = mStatistics.getMinValue("weightfat");
		BigNumber bnLastFat = mStatistics.getLastValue("fat");
		Long lngLastFatDate = mStatistics.getLastDate("fat");
		BigNumber bnLastFatWeight = mStatistics.getLastValue("weightfat");
		BigNumber bnTargetFat = mUser.getTargetFat();
		BigNumber bnTargetWeight = mUser.getTargetWeight();
		// The target fat weight is derived from the target fat and the target weight, because no
		// stored entry holds it.
		BigNumber bnTargetFatWeight = Formula.calcWeightFromFat(bnTargetFat, bnTargetWeight, mBNA);
		
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionFat) + " (%)");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryFatStats), intColorValueStats));
		taLContent.addView(addDividerHorizontal(0, 15));

		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, "", false, new CellOfTable(getString(R.string.SummaryFatStatsOn), intColorValueLabel),
																	     new CellOfTable(getString(R.string.SummaryFatStatsFat), intColorValueLabel),
																	     new CellOfTable(getString(R.string.SummaryFatStatsFatWeight), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addRowWithLabelAndValue(taLContent, getString(R.string.StartFatLabel), false,     new CellOfTable(Tools.formatDateValueShort(lngFirstFatDate), intColorValueNormal),
																   						  new CellOfTable(bnFirstFat.toStringAsPercentage(), intColorValueNormal),
																   						  new CellOfTable(bnFirstFatWeight.formatToMeasureOfPreference(), intColorValueNormal));
		addRowWithLabelAndValue(taLContent, getString(R.string.Maximum), false,           new CellOfTable(Tools.formatDateValueShort(lngMaxFatDate), intColorValueMax), 
																						  new CellOfTable(bnMaxFat.toStringAsPercentage(), intColorValueMax),
																						  new CellOfTable(bnMaxFatWeight.formatToMeasureOfPreference(), intColorValueMax));
		addRowWithLabelAndValue(taLContent, getString(R.string.Minimum), false,           new CellOfTable(Tools.formatDateValueShort(lngMinFatDate), intColorValueMin),
																						  new CellOfTable(bnMinFat.toStringAsPercentage(), intColorValueMin),
																						  new CellOfTable(bnMinFatWeight.formatToMeasureOfPreference(), intColorValueMin));
		addRowWithLabelAndValue(taLContent, getString(R.string.Actual), false,            new CellOfTable(Tools.formatDateValueShort(lngLastFatDate) , intColorValueCurrent),
																						  new CellOfTable(bnLastFat.toStringAsPercentage(), intColorValueCurrent),
																						  new CellOfTable(bnLastFatWeight.formatToMeasureOfPreference(), intColorValueCurrent));
		addRowWithLabelAndValue(taLContent, getString(R.string.TargetFatLabel), false,     new CellOfTable("", intColorValueNormal),
																						  new CellOfTable(bnTargetFat.toStringAsPercentage(), intColorValueTarget),
																						  new CellOfTable(bnTargetFatWeight.formatToMeasureOfPreference(), intColorValueTarget));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	private void initSummaryTabFatChanges(int intViewPos) {
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionFat) + " (%)");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryFatChanges), intColorValueChanges));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.SummaryFatChangesOverLast), false, new CellOfTable(getString(R.string.SummaryFatChangesPerDay), intColorValueLabel),
																		    new CellOfTable(getString(R.string.SummaryFatChangesPerWeek), intColorValueLabel),
																	        new CellOfTable(getString(R.string.SummaryFatChangesPerMonth), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addChangesFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_FAT);
		addChangesFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_FAT);
		addChangesFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_FAT);
		addChangesFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_FAT);
		addChangesFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_FAT);
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	private void initSummaryTabFatProgs(int intViewPos) {
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionFat) + " (%)");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryFatProgs), intColorValueProgs));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.SummaryFatProgsOverLast), false, new CellOfTable(getString(R.string.SummaryFatProgsOn), intColorValueLabel),
																		      new CellOfTable(getString(R.string.SummaryFatProgsNofDays), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addPrognosisFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_FAT);
		addPrognosisFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_FAT);
		addPrognosisFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_FAT);
		addPrognosisFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_FAT);
		addPrognosisFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_FAT);
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Shows the fat benchmark bands for the user's age and sex, each as a percentage row and a
	 * weight row. The band containing the latest fat value is highlighted.
	 */
	private void initSummaryTabFatBenchs(int intViewPos) {
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntriesNonZero(DBAdapter.SORT_ORDER_ASCENDING, "fat");
		startManagingCursor(entriesCursor);
		int fatIdx = entriesCursor.getColumnIndex("fat");
		int weightIdx = entriesCursor.getColumnIndex("weight");
		int weightFatIdx = entriesCursor.getColumnIndex("weightfat");
		entriesCursor.moveToLast();

		BigNumber bnFat;
		BigNumber bnWeight;
		BigNumber bnWeightFat;
		// Without fat entries all three values become zero, so the table can still be built from
		// an empty cursor.
		if (entriesCursor.getCount() == 0) {
			bnFat = new BigNumber(0.00000, BigNumber.TYPE_FAT, mBNA);
			bnWeight = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, mBNA);
			bnWeightFat = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, mBNA);
		}
		else {
			bnFat = new BigNumber(entriesCursor.getDouble(fatIdx), BigNumber.TYPE_FAT, mBNA);
			bnWeight = new BigNumber(entriesCursor.getDouble(weightIdx), BigNumber.TYPE_WEIGHT, mBNA);
			bnWeightFat = new BigNumber(entriesCursor.getDouble(weightFatIdx), BigNumber.TYPE_WEIGHT, mBNA);
		}
		
		// Entries are compared on a percent scale while benchmarks are stored that way. For
		// example, a stored 0.25 becomes 25 and falls between 20 and 30. The benchmarks are
		// divided by 100 again when shown as percentages.
		BigNumber bnFatForComparison = bnFat.multiply(100);

		stopManagingCursor(entriesCursor);
		entriesCursor.close();
		
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionFat) + " (%)");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryFatBenchs), intColorValueBenchs));
		taLContent.addView(addDividerHorizontal(0, 15));

		// The age and sex rows show the inputs used to choose the benchmark rows, filling only the
		// first value cell.
		addRowWithLabelAndValue(taLContent, getString(R.string.Age), false, new CellOfTable(Integer.toString(mUser.getAge()), intColorValueBenchs),
		         new CellOfTable("", intColorValueNormal),
		         new CellOfTable("", intColorValueNormal));
		
		addRowWithLabelAndValue(taLContent, getString(R.string.Sex), false, new CellOfTable(mUser.getSex(), intColorValueBenchs),
		         new CellOfTable("", intColorValueNormal),
		         new CellOfTable("", intColorValueNormal));
		
		taLContent.addView(addDividerHorizontal(0, 15));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.FatRange), false, new CellOfTable(getString(R.string.FatFrom), intColorValueLabel),
																		  new CellOfTable(getString(R.string.FatYours), intColorValueLabel),
																		  new CellOfTable(getString(R.string.FatTo), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Benchmarks are queried for the user's age and sex, so the bands differ from user to
		// user.
		Cursor fatCursor = mDbHelper.fetchAllFatBenchmarks(new Integer(mUser.getAge()), mUser.getSex());
		startManagingCursor(fatCursor);
		fatCursor.moveToFirst();
		int idxFatFrom = fatCursor.getColumnIndex("fat_from");
		int idxFatTo = fatCursor.getColumnIndex("fat_to");
		int idxFatStringId = fatCursor.getColumnIndex("fat_string_id");
		for(int i=0; i<fatCursor.getCount(); i++) {
			boolean blIsYourEntry = false;
			int intFatResId = fatCursor.getInt(idxFatStringId);
			BigNumber bnFatFrom = new BigNumber(fatCursor.getDouble(idxFatFrom), BigNumber.TYPE_FAT, mBNA);
			BigNumber bnFatTo = new BigNumber(fatCursor.getDouble(idxFatTo), BigNumber.TYPE_FAT, mBNA);
			
			CellOfTable cotFatFrom;
			CellOfTable cotFatTo;
			// The first and last bands are left open at one end, as in the BMI table.
			if(i == 0) {
				cotFatFrom = new CellOfTable("", intColorValueNormal);
				cotFatTo = new CellOfTable(bnFatTo.divide(100).toStringAsPercentage(), intColorValueNormal);
			} else {
				if(i+1 == fatCursor.getCount()) {
					cotFatFrom = new CellOfTable(bnFatFrom.divide(100).toStringAsPercentage(), intColorValueNormal);
					cotFatTo = new CellOfTable("", intColorValueNormal);
				} else {
					cotFatFrom = new CellOfTable(bnFatFrom.divide(100).toStringAsPercentage(), intColorValueNormal);
					cotFatTo = new CellOfTable(bnFatTo.divide(100).toStringAsPercentage(), intColorValueNormal);    					
				}
			}
			
			CellOfTable cotFatYours;
			// The fat cell shows the latest entry converted to the preferred measure and formatted
			// as a percentage.
			if( (bnFatForComparison.greatereq(bnFatFrom) && (bnFatForComparison.smallereq(bnFatTo))) ) {
				cotFatYours = new CellOfTable(bnFat.convertToMeasureOfPreference().toStringAsPercentage(), intColorValueBenchs);
				blIsYourEntry = true;
			} else {
				cotFatYours = new CellOfTable("", intColorValueNormal);
			}
			
			// Fat-Zeile einzeilig
			addRowWithLabelAndValue(taLContent, getString(intFatResId), blIsYourEntry, cotFatFrom, cotFatYours, cotFatTo);
			
			if(i == 0) {
				cotFatFrom = new CellOfTable("", intColorValueNormal);
        		// Band bounds are turned back into fractions, for example 30 becomes 0.30, and
        		// combined with the latest weight to show the fat weight at that bound.
        		cotFatTo = new CellOfTable(Formula.calcWeightFromFat(bnFatTo.divide(100), bnWeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
			} else {
				if(i+1 == fatCursor.getCount()) {
					cotFatFrom = new CellOfTable(Formula.calcWeightFromFat(bnFatFrom.divide(100), bnWeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
					cotFatTo = new CellOfTable("", intColorValueNormal);
				} else {
					cotFatFrom = new CellOfTable(Formula.calcWeightFromFat(bnFatFrom.divide(100), bnWeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
					cotFatTo = new CellOfTable(Formula.calcWeightFromFat(bnFatTo.divide(100), bnWeight, mBNA).formatToMeasureOfPreference(), intColorValueNormal);
				}
			}
			
			if( (bnFatForComparison.greatereq(bnFatFrom) && (bnFatForComparison.smallereq(bnFatTo))) ) {
				cotFatYours = new CellOfTable(bnWeightFat.formatToMeasureOfPreference(), intColorValueBenchs);
				blIsYourEntry = true;
			} else {
				cotFatYours = new CellOfTable("", intColorValueNormal);
			}
			
			// Weight-Zeile einzeilig
			addRowWithLabelAndValue(taLContent, "", blIsYourEntry, cotFatFrom, cotFatYours, cotFatTo);
			fatCursor.moveToNext();
		}
		stopManagingCursor(fatCursor);
		fatCursor.close();
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Builds the waist statistics with the start, maximum, minimum, current and target rows. Each
	 * row shows a date, the waist in the preferred unit and the waist-to-height ratio.
	 */
	private void initSummaryTabWaistStats(int intViewPos) {
		BigNumber bnFirstWaist = mStatistics.getFirstValue("waist");
		Long lngFirstWaistDate = mStatistics.getFirstDate("waist");
		BigNumber bnMaxWaist = mStatistics.getMaxValue("waist");
		Long lngMaxWaistDate = mStatistics.getMaxDate("waist");
		BigNumber bnMinWaist = mStatistics.getMinValue("waist");
		Long lngMinWaistDate = mStatistics.getMinDate("waist");
		BigNumber bnLastWaist = mStatistics.getLastValue("waist");
		Long lngLastWaistDate = mStatistics.getLastDate("waist");
		
		BigNumber bnTargetWaist = mUser.getTargetWaist();
		// Height divided by 100 makes the ratio below come out as waist over height. With a waist
		// of 90 and a height of 180, 90 / 1.8 = 50, and dividing by 100 gives 0.5, shown as 0.500.
		BigNumber bnHeight = new BigNumber(mUser.getHeight().toDouble() / 100, BigNumber.TYPE_HEIGHT, mBNA); 
		
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWaist) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWaistStats), intColorValueStats));
		taLContent.addView(addDividerHorizontal(0, 15));

		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, "", false, new CellOfTable(getString(R.string.SummaryWaistStatsOn), intColorValueLabel),
																	     new CellOfTable(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE), intColorValueLabel),
																	     new CellOfTable(getString(R.string.SummaryWaistStatsWHtR), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addRowWithLabelAndValue(taLContent, getString(R.string.StartWaistLabel), false,    new CellOfTable(Tools.formatDateValueShort(lngFirstWaistDate), intColorValueNormal),
																	   						  new CellOfTable(bnFirstWaist.formatToMeasureOfPreference(), intColorValueNormal),
																	   						  new CellOfTable(bnFirstWaist.divide(bnHeight).divide(100).toString(3), intColorValueNormal));
		addRowWithLabelAndValue(taLContent, getString(R.string.Maximum), false,           new CellOfTable(Tools.formatDateValueShort(lngMaxWaistDate), intColorValueMax), 
																						      new CellOfTable(bnMaxWaist.formatToMeasureOfPreference(), intColorValueMax),
																						      new CellOfTable(bnMaxWaist.divide(bnHeight).divide(100).toString(3), intColorValueMax));
		addRowWithLabelAndValue(taLContent, getString(R.string.Minimum), false,           new CellOfTable(Tools.formatDateValueShort(lngMinWaistDate), intColorValueMin),
																							  new CellOfTable(bnMinWaist.formatToMeasureOfPreference(), intColorValueMin),
																							  new CellOfTable(bnMinWaist.divide(bnHeight).divide(100).toString(3), intColorValueMin));
		addRowWithLabelAndValue(taLContent, getString(R.string.Actual), false,             new CellOfTable(Tools.formatDateValueShort(lngLastWaistDate) , intColorValueCurrent),
																							  new CellOfTable(bnLastWaist.formatToMeasureOfPreference(), intColorValueCurrent),
																							  new CellOfTable(bnLastWaist.divide(bnHeight).divide(100).toString(3), intColorValueCurrent));
		addRowWithLabelAndValue(taLContent, getString(R.string.TargetWaistLabel), false,   new CellOfTable("", intColorValueNormal),
																							  new CellOfTable(bnTargetWaist.formatToMeasureOfPreference(), intColorValueTarget),
																							  new CellOfTable(bnTargetWaist.divide(bnHeight).divide(100).toString(3), intColorValueTarget));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	private void initSummaryTabWaistChanges(int intViewPos) {
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWaist) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWaistChanges), intColorValueChanges));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.SummaryWaistChangesOverLast), false, new CellOfTable(getString(R.string.SummaryWaistChangesPerDay), intColorValueLabel),
		        new CellOfTable(getString(R.string.SummaryWaistChangesPerWeek), intColorValueLabel),
		        new CellOfTable(getString(R.string.SummaryWaistChangesPerMonth), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addChangesFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_BODYMEASURE);
		addChangesFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_BODYMEASURE);
		addChangesFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_BODYMEASURE);
		addChangesFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_BODYMEASURE);
		addChangesFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_BODYMEASURE);
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	private void initSummaryTabWaistProgs(int intViewPos) {
		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWaist) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWaistProgs), intColorValueProgs));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.SummaryWaistProgsOverLast), false, new CellOfTable(getString(R.string.SummaryWaistProgsOn), intColorValueLabel),
																		      new CellOfTable(getString(R.string.SummaryWaistProgsNofDays), intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		addPrognosisFor(taLContent, NOF_DAYS_90, BigNumber.TYPE_BODYMEASURE);
		addPrognosisFor(taLContent, NOF_DAYS_60, BigNumber.TYPE_BODYMEASURE);
		addPrognosisFor(taLContent, NOF_DAYS_30, BigNumber.TYPE_BODYMEASURE);
		addPrognosisFor(taLContent, NOF_DAYS_14, BigNumber.TYPE_BODYMEASURE);
		addPrognosisFor(taLContent, NOF_DAYS_07, BigNumber.TYPE_BODYMEASURE);
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);
	}
	
	/**
	 * Shows the waist-to-height benchmark bands for the user's age and sex. Each band has a ratio
	 * row and a row of the waist lengths those ratios give at the user's height.
	 */
	private void initSummaryTabWaistBenchs(int intViewPos) {
		Cursor entriesCursor = mDbHelper.fetchAllWeightEntriesNonZero(DBAdapter.SORT_ORDER_ASCENDING, "waist");
		startManagingCursor(entriesCursor);
		BigNumber bnWaist;
		// Without waist entries the waist is taken as zero, so the cursor is never read at a
		// missing row.
		if (entriesCursor.getCount() == 0) {
			bnWaist = new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, mBNA);
		}
		else {
			int waistIdx = entriesCursor.getColumnIndex("waist");
			entriesCursor.moveToLast();
			bnWaist = new BigNumber(entriesCursor.getDouble(waistIdx), BigNumber.TYPE_BODYMEASURE, mBNA);
		}
		// The ratio here is waist over height with no scaling, for example 90 / 180 = 0.5, which
		// is compared directly against the band bounds.
		BigNumber bnHeight = mUser.getHeight();
		BigNumber bnWaistToHeightRatio = bnWaist.divide(mUser.getHeight());

		stopManagingCursor(entriesCursor);
		entriesCursor.close();

		View view = mViewPager.getChildAt(intViewPos);
		TextView teVSection = (TextView) view.findViewById(R.id.TabBodySummarySection);
		teVSection.setText(getString(R.string.SummarySectionWaist) + " (" + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")");
		TableLayout taLContent = (TableLayout) view.findViewById(R.id.TabBodySummaryContent);
		taLContent.addView(addSummaryTitle(0, 15, getString(R.string.SummaryWaistBenchs), intColorValueBenchs));
		taLContent.addView(addDividerHorizontal(0, 15));

		addRowWithLabelAndValue(taLContent, getString(R.string.Age), false, new CellOfTable(Integer.toString(mUser.getAge()), intColorValueBenchs),
		         new CellOfTable("", intColorValueNormal),
		         new CellOfTable("", intColorValueNormal));
		
		addRowWithLabelAndValue(taLContent, getString(R.string.Sex), false, new CellOfTable(mUser.getSex(), intColorValueBenchs),
		         new CellOfTable("", intColorValueNormal),
		         new CellOfTable("", intColorValueNormal));
		
		taLContent.addView(addDividerHorizontal(0, 15));

		ArrayList<Boolean> blShrinkStretch = new ArrayList<Boolean>(); 
		blShrinkStretch = addRowWithLabelAndValue(taLContent, getString(R.string.WaistRange), false, new CellOfTable(getString(R.string.WaistFrom)+"\n("+getString(R.string.WHtR)+"/"+mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE)+")", intColorValueLabel),
																		  new CellOfTable(getString(R.string.WaistYours)+"\n("+getString(R.string.WHtR)+"/"+mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE)+")", intColorValueLabel),
																		  new CellOfTable(getString(R.string.WaistTo)+"\n("+getString(R.string.WHtR)+"/"+mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE)+")", intColorValueLabel));
		taLContent.addView(addDividerHorizontal(0, 15));
		
		// Waist benchmarks are queried for the user's age and sex in the same way as fat
		// benchmarks.
		Cursor waistCursor = mDbHelper.fetchAllWaistBenchmarks(new Integer(mUser.getAge()), mUser.getSex());
		startManagingCursor(waistCursor);
		waistCursor.moveToFirst();
		int idxWaistFrom = waistCursor.getColumnIndex("waist_from");
		int idxWaistTo = waistCursor.getColumnIndex("waist_to");
		int idxWaistStringId = waistCursor.getColumnIndex("waist_string_id");
		for(int i=0; i<waistCursor.getCount(); i++) {
			boolean blIsYourEntry = false;
			int intWaistResId = waistCursor.getInt(idxWaistStringId);
			BigNumber bnWaistFrom = new BigNumber(waistCursor.getDouble(idxWaistFrom), BigNumber.TYPE_BODYMEASURE, mBNA);
			BigNumber bnWaistTo = new BigNumber(waistCursor.getDouble(idxWaistTo), BigNumber.TYPE_BODYMEASURE, mBNA);
			
			CellOfTable cotWaistFrom;
			CellOfTable cotWaistTo;
			if(i == 0) {
				cotWaistFrom = new CellOfTable("", intColorValueNormal);
				// Ratios are shown with two decimals, for example 0.5 shows as 0.50.
				cotWaistTo = new CellOfTable(bnWaistTo.toString(2), intColorValueNormal);
			} else {
				if(i+1 == waistCursor.getCount()) {
					cotWaistFrom = new CellOfTable(bnWaistFrom.toString(2), intColorValueNormal);
					cotWaistTo = new CellOfTable("", intColorValueNormal);
				} else {
					cotWaistFrom = new CellOfTable(bnWaistFrom.toString(2), intColorValueNormal);
					cotWaistTo = new CellOfTable(bnWaistTo.toString(2), intColorValueNormal);    					
				}
			}
			
			CellOfTable cotWaistYours;
			// A band matches when the ratio lies between its bounds, and then the matching rows
			// show the user's own ratio and waist.
			if( (bnWaistToHeightRatio.greatereq(bnWaistFrom) && (bnWaistToHeightRatio.smallereq(bnWaistTo))) ) {
				cotWaistYours = new CellOfTable(bnWaist.divide(bnHeight).toString(2), intColorValueBenchs);
				blIsYourEntry = true;
			} else {
				cotWaistYours = new CellOfTable("", intColorValueNormal);
			}
			
			// Waist-Zeile einzeilig
			addRowWithLabelAndValue(taLContent, getString(intWaistResId), blIsYourEntry, cotWaistFrom, cotWaistYours, cotWaistTo);
			
			if(i == 0) {
				cotWaistFrom = new CellOfTable("", intColorValueNormal);
        		// A ratio bound times the height gives a waist length, for example 0.5 × 180 = 90,
        		// shown in the preferred unit.
        		cotWaistTo = new CellOfTable(bnWaistTo.multiply(bnHeight).formatToMeasureOfPreference(), intColorValueNormal);
			} else {
				if(i+1 == waistCursor.getCount()) {
					cotWaistFrom = new CellOfTable(bnWaistFrom.multiply(bnHeight).formatToMeasureOfPreference(), intColorValueNormal);
					cotWaistTo = new CellOfTable("", intColorValueNormal);
				} else {
					cotWaistFrom = new CellOfTable(bnWaistFrom.multiply(bnHeight).formatToMeasureOfPreference(), intColorValueNormal);
					cotWaistTo = new CellOfTable(bnWaistTo.multiply(bnHeight).formatToMeasureOfPreference(), intColorValueNormal);
				}
			}
			
			if( (bnWaistToHeightRatio.greatereq(bnWaistFrom) && (bnWaistToHeightRatio.smallereq(bnWaistTo))) ) {
				cotWaistYours = new CellOfTable(bnWaist.formatToMeasureOfPreference().toString(), intColorValueBenchs);
				blIsYourEntry = true;
			} else {
				cotWaistYours = new CellOfTable("", intColorValueNormal);
			}
			
			// Weight-Zeile einzeilig
			addRowWithLabelAndValue(taLContent, "", blIsYourEntry, cotWaistFrom, cotWaistYours, cotWaistTo);
			waistCursor.moveToNext();
		}
		stopManagingCursor(waistCursor);
		waistCursor.close();
		taLContent.addView(addDividerHorizontal(0, 15));

		// Anpassung der Spaltenbreiten
		adjustColumnWidths(taLContent, blShrinkStretch);

	}
	
	
	/**
	 * Picks the trend list by value type and the period by index, then adds a row with the change
	 * per day, week and month. Any other type returns without adding a row.
	 */
	private void addChangesFor(TableLayout tl, int intDaysIdx, int intType) {
		// The default Trend is replaced in each of the three type branches below.
		Trend trend = new Trend();
		if(intType == BigNumber.TYPE_WEIGHT) {
			trend = mTrendWeight.get(intDaysIdx);
		} else if(intType == BigNumber.TYPE_FAT) {
			trend = mTrendBodyFat.get(intDaysIdx);
		} else if(intType == BigNumber.TYPE_BODYMEASURE)
			trend = mTrendWaist.get(intDaysIdx);
		else
			return;
        // Rows are added only for trends that report TREND_CALCULATION_OK, so periods without a
        // usable trend leave no row.
        if(trend.getCalculationResult() == Trend.TREND_CALCULATION_OK) {
        	addRowWithLabelAndValue(tl, mTrendNofDays.get(intDaysIdx).toString() + " " + getString(R.string.PrognosisDays),
        			                    false,  new CellOfTable(trend.getValueChangePerDay(), intColorValueHighlight),
								            new CellOfTable(trend.getValueChangePerWeek(), intColorValueHighlight),
								            new CellOfTable(trend.getValueChangePerMonth(), intColorValueHighlight));
		}
	}
	
	/**
	 * Energy figures come from the weight trend for the given period, and rows appear only when
	 * that trend calculated successfully.
	 */
	private void addEnergyChangesFor(TableLayout tl, int intDaysIdx, int intType) {
		Trend trend = mTrendWeight.get(intDaysIdx);
        if(trend.getCalculationResult() == Trend.TREND_CALCULATION_OK) {
        	addRowWithLabelAndValue(tl, mTrendNofDays.get(intDaysIdx).toString() + " " + getString(R.string.PrognosisDays),
			                    false,  new CellOfTable(trend.getEnergyChangePerDay(), intColorValueHighlight),
						                new CellOfTable(trend.getEnergyChangePerWeek(), intColorValueHighlight),
						                new CellOfTable(trend.getEnergyChangePerMonth(), intColorValueHighlight));
		}
	}
	
	/**
	 * Chooses the trend the same way as addChangesFor. For trends that calculated successfully, it
	 * adds a row with the formatted deadline and the day count, or with two dashes in the other
	 * branch.
	 */
	private void addPrognosisFor(TableLayout tl, int intDaysIdx, int intType) {
		Trend trend = new Trend();
		if(intType == BigNumber.TYPE_WEIGHT) {
    		trend = mTrendWeight.get(intDaysIdx);
    	} else if(intType == BigNumber.TYPE_FAT) {
    		trend = mTrendBodyFat.get(intDaysIdx);
    	} else if(intType == BigNumber.TYPE_BODYMEASURE)
    		trend = mTrendWaist.get(intDaysIdx);
    	else
    		return;
   		// Trends that did not calculate successfully add no row at all, not even a row of dashes.
   		if(trend.getCalculationResult() == Trend.TREND_CALCULATION_OK) {
        	if(trend.getDeadLineFormatted() != "") {
        		addRowWithLabelAndValue(tl, mTrendNofDays.get(intDaysIdx).toString() + " " + getString(R.string.PrognosisDays),
        				false, new CellOfTable(trend.getDeadLineFormatted(), intColorValueTarget),
        				new CellOfTable(trend.getNofDaysToDeadline(), intColorValueTarget));
        	} else {
        		addRowWithLabelAndValue(tl, mTrendNofDays.get(intDaysIdx).toString() + " " + getString(R.string.PrognosisDays),
   					     false, new CellOfTable("-", intColorValueTarget),
	   					new CellOfTable("-", intColorValueTarget));
        	}
		}
	}	
	
	/**
	 * Maps a page position to the path used in analytics. For example, position 5 gives
	 * "/FatChanges", logged as SummaryActivity/FatChanges. Positions outside 0 to 11 give an empty
	 * string.
	 */
	private String getSelectedPageName(int position) {
		String strView = "";
		switch(position) {
    	case 0:
    		strView = "/"+"WeightStats";
    		break;
    	case 1:
    		strView = "/"+"WeightChanges";
    		break;
    	case 2:
    		strView = "/"+"WeightProgs";
    		break;
    	case 3:
    		strView = "/"+"WeightBenchs";
    		break;
    	case 4:
    		strView = "/"+"FatStats";
    		break;
    	case 5:
    		strView = "/"+"FatChanges";
    		break;
    	case 6:
    		strView = "/"+"FatProgs";
    		break;
    	case 7:
    		strView = "/"+"FatBenchs";
    		break;
    	case 8:
    		strView = "/"+"WaistStats";
    		break;
    	case 9:
    		strView = "/"+"WaistChanges";
    		break;
    	case 10:
    		strView = "/"+"WaistProgs";
    		break;
    	case 11:
    		strView = "/"+"WaistBenchs";
    		break;
		}
		return strView;
	}
	
	/**
	 * Runs at the start of setLayout so each button drops its background callback before being set
	 * up again.
	 */
	private void unbindDrawablesOfButtons() {
		unbindDrawables(btnSummaryWeight);
		unbindDrawables(btnSummaryFat);
		unbindDrawables(btnSummaryWaist);
		unbindDrawables(btnInfo);
	}
	
	/**
	 * Detaches the background drawable from the view, then does the same for each child of a
	 * ViewGroup and removes the children. An ImageButton is not a ViewGroup, so only its own
	 * background is detached.
	 */
	private void unbindDrawables(View view) {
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

	/**
	 * The tag includes the current page path, for example SummaryActivity/WeightStats when mState
	 * is 0.
	 */
	@Override
	protected String getTag() {
		return TAG+getSelectedPageName(mState);
	}

	/**
	 * Reads the saved page from the activity's private preferences under TAG plus PREFS_STATE_KEY,
	 * falling back to page 0.
	 */
	@Override
	protected void getActivityState() {
		mPrefs = getPreferences(Context.MODE_PRIVATE);
		mState = mPrefs.getInt(TAG+PREFS_STATE_KEY, PREFS_STATE_DEFAULT);
	}

	/**
	 * Takes the current page from the pager before saving, so the page reached by swiping is the
	 * one kept, and writes it with commit.
	 */
	@Override
	protected void updateActivityState() {
		mState = mViewPager.getCurrentItem();
		mPrefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt(TAG+PREFS_STATE_KEY, mState);
		ed.commit();
	}

    /**
     * Serves the pages counted in intNofPages. Each page is a fresh inflation of the shared
     * content layout, filled at once by the init method for its position.
     */
    public class MyPagerAdapter extends PagerAdapter {

        /**
         * The count comes from setLayout, so the number of pages follows the entries and the
         * active sections found on the last resume.
         */
        @Override
        public int getCount() {
            return intNofPages;
        }

        @Override
        public void notifyDataSetChanged()
        {
           super.notifyDataSetChanged();
        }
        
        /**
         * Inflates the page, adds it to the pager at index 0, and fills it. The init methods find
         * the page with getChildAt(0), so the add has to happen before the switch below.
         */
        @Override
        public Object instantiateItem(View container, int position) {
           LayoutInflater inflater = (LayoutInflater)container.getContext()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           int resId = 0;
           // Every position from 0 to 11 uses the same content layout, and only the init method
           // differs.
           switch (position) {
           case 0: 
           case 1: 
           case 2: 
           case 3: 
           case 4: 
           case 5: 
           case 6: 
           case 7: 
           case 8: 
           case 9: 
           case 10: 
           case 11: 
           	resId = R.layout.lay_tab_body_summary_content;
           	break;
           }        
           View view = inflater.inflate(resId, null);
           ((ViewPager) container).addView(view, 0);
           // Positions 4 to 7 hold fat pages when fat is active, otherwise waist pages, matching
           // the positions setLayout handed out. Positions 8 to 11 occur only when both fat and
           // waist are active.
           switch (position) {
	       case 0:
	    	   initSummaryTabWeightStats(0);
	    	   break;
	       case 1:
	    	   initSummaryTabWeightChanges(0);
	    	   break;
	       case 2:
	    	   initSummaryTabWeightProgs(0);
	    	   break;
	       case 3:
	    	   initSummaryTabWeightBenchs(0);
	    	   break;
	       case 4:
	    	   if(Preference.isFatDataActive()) {
	    		   initSummaryTabFatStats(0);
	    	   } else {
	    		   initSummaryTabWaistStats(0);
	    	   }
	    	   break;
	       case 5:
	    	   if(Preference.isFatDataActive()) {
	    		   initSummaryTabFatChanges(0);
	    	   } else {
	    		   initSummaryTabWaistChanges(0);
	    	   }
	    	   break;
	       case 6:
	    	   if(Preference.isFatDataActive()) {
	    		   initSummaryTabFatProgs(0);
	    	   } else {
	    		   initSummaryTabWaistProgs(0);
	    	   }
	    	   break;
	       case 7:
	    	   if(Preference.isFatDataActive()) {
	    		   initSummaryTabFatBenchs(0);
	    	   } else {
	    		   initSummaryTabWaistBenchs(0);
	    	   }
	    	   break;
	       // With both sections active, waist pages sit at 8 to 11 after the four fat pages.
	       case 8:
	    	   initSummaryTabWaistStats(0);
	    	   break;
	       case 9:
	    	   initSummaryTabWaistChanges(0);
	    	   break;
	       case 10:
	    	   initSummaryTabWaistProgs(0);
	    	   break;
	       case 11:
	    	   initSummaryTabWaistBenchs(0);
	    	   break;
           }
           return view;
        }

        /**
         * Removes the page view that instantiateItem returned for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * instantiateItem returns the page view itself as the key object, so identity comparison
         * is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
             return view == ((View)object);
        }

		/**
		 * No adapter state is saved and restoreState does nothing. The saved page number is kept
		 * separately in the preferences through mState.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

    }
}
