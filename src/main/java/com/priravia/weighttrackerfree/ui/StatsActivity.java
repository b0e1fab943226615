/*
 * Shows three swipeable statistics pages (weight, body fat and waist), each as an achartengine
 * dial marking the minimum, current, maximum and target values. onResume refreshes the Statistics
 * instance, then prepareView and setLayout look up the widgets and attach MyPagerAdapter to the
 * ViewPager. The adapter's instantiateItem inflates a page and calls the matching initStatsTab*
 * builder, which reads statistics and user targets, computes the dial range and adds the chart.
 * mState holds the selected page index shared by the tab buttons and the pager. The share menu
 * sends the chart view of the current page.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Activity hosting the statistics pager. It is its own click listener for the tab and info buttons
 * and its own page-change listener for analytics tracking.
 */
public class StatsActivity extends BaseTabActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    ViewPager mViewPager;
    MyPagerAdapter mPagerAdapter; // ViewPager Adapter

    /**
     * Page indices, used both as ViewPager positions and as values of mState, so they must stay 0
     * to NUM_PAGES - 1 in this order.
     */
    static final int STATE_WEIGHT = 0;
    static final int STATE_FAT = 1;
    static final int STATE_WAIST = 2;

    static final int NUM_PAGES = 3;

    private static final int PREFS_STATE_DEFAULT = 0;

    /**
     * Stored under TAG + this key, which is "StatsActivityStatus", in the activity's private
     * preferences. getActivityState and updateActivityState must build the same key.
     */
    private static final String PREFS_STATE_KEY = "Status";

    private static final int MENU_SHARE_JPG = 1001;

    private ImageButton btnStatsWeight;
    private ImageButton btnStatsFat;
    private ImageButton btnStatsWaist;

    private ImageButton btnInfo;

    private LinearLayout lilAdBannerContainer;

    private SharedPreferences mPrefs;
    /**
     * Selected page index, one of the STATE_* values. onClick sets it before initStatsTab moves
     * the pager there, and onResume reports it to tracking.
     */
    int mState;

    private Statistics mStatistics;

    private AdView adView;

    private Drawable draw_ic_btn_info;

    /**
     * Outputs of setMarginsAndTicks. The weight and waist builders read them right after the call
     * to configure their dial, so they are shared scratch values, not per-page state.
     */
    Integer intMinValue;
    Integer intMaxValue;
    Integer intMajorTicksSpacing;
    Double dblMinorTicksSpacing;

    /**
     * Chart of each page, replaced every time the adapter builds that page. The share menu picks
     * the one matching the current pager position.
     */
    private GraphicalView mStatsViewWeight;
    private GraphicalView mStatsViewFat;
    private GraphicalView mStatsViewWaist;

    private static final String TAG = "StatsActivity";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_tab_body_stats);

        // The adapter is created once here but is attached to the pager in setLayout, which runs
        // on each resume.
        mPagerAdapter = new MyPagerAdapter();
    }

    /*
     * Method sets up the view window of the Activity
     */
    private void prepareView() {

        // prepareView runs on every onResume, so these lookups and everything set in setLayout are
        // redone each time the activity returns to the foreground.
        mViewPager = (ViewPager) findViewById(R.id.TabBodyStatsPager);

        btnStatsWeight = (ImageButton) findViewById(R.id.BtnStatsWeight);
        btnStatsFat = (ImageButton) findViewById(R.id.BtnStatsFat);
        btnStatsWaist = (ImageButton) findViewById(R.id.BtnStatsWaist);

        btnInfo = (ImageButton) findViewById(R.id.BtnInfo);

        lilAdBannerContainer = (LinearLayout) findViewById(R.id.AdBannerContainer);

        setLayout();

    } // prepareView()

    /*
     * Method sets up the layout of the Activity.
     */
    private void setLayout() {

        // unlink all drawables
        unbindDrawablesOfButtons();

        // enable swipe to left/right between tabs views
        mViewPager.setAdapter(mPagerAdapter);
        // Setting the adapter again on each resume makes the pager instantiate its pages anew, so
        // the dials are rebuilt from the statistics just refreshed in onResume. The listener
        // routes page changes to onPageSelected for tracking.
        mViewPager.setOnPageChangeListener(this);
        // Resets to the weight page here. The page stored in mState is applied afterwards by
        // initStatsTab.
        mViewPager.setCurrentItem(STATE_WEIGHT);

        btnStatsWeight.setVisibility(View.VISIBLE);
        btnStatsFat.setVisibility(View.VISIBLE);
        btnStatsWaist.setVisibility(View.VISIBLE);

        btnInfo.setVisibility(View.VISIBLE);
        btnInfo.setOnClickListener(this);

        // The null check on adView keeps the banner from being created and added again on later
        // resumes, since setLayout runs every time.
        if (lilAdBannerContainer != null && adView == null) {
            // Create the adView
            adView = Ads.getAdView(this);
            // Add the adView to it
            lilAdBannerContainer.addView(adView);
            // Initiate a generic request to load it with an ad
            adView.loadAd(Ads.getAdRequest());
        }

        // Only the weight series is counted. With zero weight entries the user sees an instruction
        // dialog, but the pages are still built.
        if (mStatistics.getNofEntries("weight") == 0) {
            // no data entered yet
            Tools.showAlertDialog(this, R.string.NoEntriesInstruction);
        }

        btnStatsWeight.setEnabled(true);
        btnStatsWeight.setOnClickListener(this);

        // The fat and waist tabs get a click listener only when their data type is active in
        // preferences. Otherwise they stay visible but disabled.
        if (Preference.isFatDataActive()) {
            // fat active
            btnStatsFat.setEnabled(true);
            btnStatsFat.setOnClickListener(this);
        } else {
            btnStatsFat.setEnabled(false);
        }

        if (Preference.isWaistDataActive()) {
            // waist active
            btnStatsWaist.setEnabled(true);
            btnStatsWaist.setOnClickListener(this);
        } else {
            btnStatsWaist.setEnabled(false);
        }

    } // setLayout

    /*
     * Method gets last state of activity.
     */
    protected void getActivityState() {

        // restore saved state from shared preferences
        mPrefs = getPreferences(MODE_PRIVATE);

        // Falls back to the weight page (0) when nothing has been saved yet.
        mState = mPrefs.getInt(TAG + PREFS_STATE_KEY, PREFS_STATE_DEFAULT);

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /*
     * Method keeps track on what control the user sets focus and set it in the
     * activity's state.
     */
    protected void updateActivityState() {

        // get actual state
        mState = mViewPager.getCurrentItem();

        // save state to shares preferences
        mPrefs = getPreferences(MODE_PRIVATE);
        // Saves the pager's current position, so the stored value is a page index the pager itself
        // reported. commit writes it synchronously.
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(TAG + PREFS_STATE_KEY, mState);
        ed.commit();

    } // updateActivityState

    @Override
    public void onResume() {

        super.onResume();

        // refresh all statistics
        mStatistics = Statistics.getInstance(this, mDbHelper);
        // mStatistics must be assigned and refreshed before prepareView, because setLayout counts
        // weight entries and the page builders read last, minimum and maximum values from it.
        mStatistics.refreshStatistics();

        // Reports the page held in mState, which initStatsTab below moves the pager to.
        GATracker.trackPage(this, mGATracker, TAG + getSelectedPageName(mState));

        prepareView();
        // Moves the pager to mState after setLayout reset it to the weight page.
        initStatsTab();

    } // onResume()

    /*
     * Create options menu of this activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Menu item to share the chart
        menu.add(0, MENU_SHARE_JPG, 0, R.string.ShareData).setIcon(
                R.drawable.ic_menu_share);

        return true;
    }

    /*
     * Activate the functionality to the menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for the share item even when sharing fails, because the failure is reported
        // to the user by a dialog instead.
        boolean bResult = true;

        // Check which menu item was chosen.
        switch (item.getItemId()) {

            // if the user wants to share a diagram as JPG
            case MENU_SHARE_JPG:
                if (Tools.isExternalStorageAvailable()) {

                    // decide via actual view which graphical view to share
                    boolean bSuccess = true;
                    // Picks the chart of the visible page. bSuccess starts true, so no failure
                    // dialog appears if the position matches none of the three pages.
                    if (mViewPager.getCurrentItem() == STATE_WEIGHT) {
                        bSuccess = Tools.shareChartAsJPG(this, TAG,
                                mStatsViewWeight);
                    } else if (mViewPager.getCurrentItem() == STATE_FAT) {
                        bSuccess = Tools.shareChartAsJPG(this, TAG,
                                mStatsViewFat);
                    } else if (mViewPager.getCurrentItem() == STATE_WAIST) {
                        bSuccess = Tools.shareChartAsJPG(this, TAG,
                                mStatsViewWaist);
                    }
                    
                    if (!bSuccess) {
                        Tools.showAlertDialog(this, R.string.ShareFailed);
                    }
                } else {
                    // no external storage available
                    Tools.showAlertDialog(this,
                            R.string.NoExternalStorageForSharingJPG);
                }

                break;

            default:
                // Any other item, such as menu entries added by the base class, is left to the
                // base class.
                bResult = super.onOptionsItemSelected(item);
                break;
        }

        return bResult;
    }

    /*
     * Defines the actions in case of click events of control elements - here
     * user has clicked on a button.
     */
    public void onClick(View view) {

        // tracking
        GATracker.trackClick(this, mGATracker, TAG, "Button", getResources()
                .getResourceEntryName(view.getId()));

        // this listener method is for buttons
        if (view == btnStatsWeight) {
            // The pager position is the state, so setting mState and calling initStatsTab switches
            // pages just like a swipe. onPageSelected then records the tracking for the change.
            mState = STATE_WEIGHT;
            initStatsTab();
        } else if (view == btnStatsFat) {
            mState = STATE_FAT;
            initStatsTab();
        } else if (view == btnStatsWaist) {
            mState = STATE_WAIST;
            initStatsTab();
        } else if (view == btnInfo) {
            // call InfoActivity
            startActivity(Tools.startInfoActivity(R.string.InfoStatsActivity));
        }
    }

    /**
     * Only selects the page and refreshes statistics. The charts themselves are built when the
     * adapter instantiates a page, not here.
     */
    private void initStatsTab() {

        // set current view
        mViewPager.setCurrentItem(mState);

        // refresh all statistics
        mStatistics.refreshStatistics();

    } // initStatsTab()

    /**
     * Builds the weight dial into the pager child at intViewPos. The range runs from the smaller
     * of target and recorded minimum to the larger of target and recorded maximum, so every needle
     * lands on the dial. For example, target 70 with min 72 and max 85 gives 70 to 85 before
     * setMarginsAndTicks widens it.
     */
    private void initStatsTabWeight(int intViewPos) {

        BigNumber bnWeight = new BigNumber(mStatistics.getLastValue("weight"));
        BigNumber bnTargetWeight = new BigNumber(mUser.getTargetWeight());
        BigNumber bnMaxWeight = new BigNumber(mStatistics.getMaxValue("weight"));
        BigNumber bnMinWeight = new BigNumber(mStatistics.getMinValue("weight"));
        BigNumber bnMaxValueWeight = new BigNumber(Double.valueOf("0.0"),
                BigNumber.TYPE_WEIGHT, mBNA);
        if (bnTargetWeight.greater(bnMaxWeight)) {
            bnMaxValueWeight.setNumber(bnTargetWeight);
        } else {
            bnMaxValueWeight.setNumber(bnMaxWeight);
        }
        BigNumber bnMinValueWeight = new BigNumber(Double.valueOf("0.0"),
                BigNumber.TYPE_WEIGHT, mBNA);
        if (bnTargetWeight.smaller(bnMinWeight)) {
            bnMinValueWeight.setNumber(bnTargetWeight);
        } else {
            bnMinValueWeight.setNumber(bnMinWeight);
        }

        // Four entries in the order min, actual, max, target. The dial draws the i-th entry with
        // the i-th series renderer and the i-th visual type, so all three lists must keep this
        // order.
        CategorySeries cat = new CategorySeries("Weight indic");

        DialRenderer rend = new DialRenderer();
        int intLabelsTextSize = Formula.calcDPValue(12, getResources());
        int intLegendTextSize = Formula.calcDPValue(12, getResources());
        rend.setLabelsTextSize(intLabelsTextSize);
        rend.setLegendTextSize(intLegendTextSize);
        rend.setZoomEnabled(false);
        // A new int[4] holds only zeros, so the chart gets no outer margins.
        rend.setMargins(new int[4]);
        rend.setLabelsColor(Theme.getThemeColor(this, Theme.COLOR_NORMAL));

        // no labels and no pan supported
        rend.setShowLabels(false);
        rend.setPanEnabled(false);

        // Colors are added in entry order: min, current, max, target.
        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_MIN));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_CURRENT));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_MAX));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_TARGET));
        rend.addSeriesRenderer(r);

        // Label and value both use the weight converted to the user's preferred unit. This keeps
        // the needles consistent with the dial range that setMarginsAndTicks computes in the same
        // unit.
        cat.add(
                getString(R.string.Min) + ": "
                        + bnMinWeight.convertToMeasureOfPreference() + "  ",
                (new Double(bnMinWeight.convertToMeasureOfPreference()
                        .toDouble())).doubleValue());
        cat.add(
                getString(R.string.Actual) + ": "
                        + bnWeight.convertToMeasureOfPreference() + "  ",
                (new Double(bnWeight.convertToMeasureOfPreference().toDouble()))
                        .doubleValue());
        cat.add(
                getString(R.string.Max) + ": "
                        + bnMaxWeight.convertToMeasureOfPreference() + "  ",
                (new Double(bnMaxWeight.convertToMeasureOfPreference()
                        .toDouble())).doubleValue());
        // The earlier labels end in two spaces to separate them from the next legend entry. The
        // target label is last, so it has none.
        cat.add(
                getString(R.string.Target) + ": "
                        + bnTargetWeight.convertToMeasureOfPreference(),
                (new Double(bnTargetWeight.convertToMeasureOfPreference()
                        .toDouble())).doubleValue());

        // Fills intMinValue, intMaxValue and both tick spacings, which the renderer setters below
        // read. The call must come before them.
        setMarginsAndTicks(bnMinValueWeight, bnMaxValueWeight);

        // Only the current value, the second entry, is drawn as an arrow. Min, max and target are
        // drawn as needles.
        rend.setVisualTypes(new DialRenderer.Type[] { DialRenderer.Type.NEEDLE,
                DialRenderer.Type.ARROW, DialRenderer.Type.NEEDLE,
                DialRenderer.Type.NEEDLE });

        rend.setMinValue(intMinValue);

        rend.setMaxValue(intMaxValue);

        rend.setMajorTicksSpacing(intMajorTicksSpacing);
        rend.setMinorTicksSpacing(dblMinorTicksSpacing);

        // get Single Statistics view
        View view = mViewPager.getChildAt(intViewPos);

        // instantiateItem passes 0 here, because it has just added the freshly inflated page as
        // child 0 of the pager.
        TextView teVSection = (TextView) view
                .findViewById(R.id.TabBodyStatsSection);
        // The section heading carries the unit description for weight from the user's preference.
        teVSection.setText(getString(R.string.SummarySectionWeight) + " ("
                + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT) + ")");

        LinearLayout layStats = (LinearLayout) view
                .findViewById(R.id.TabBodyStatsContent);

        // get the weight statistics graphical view
        mStatsViewWeight = ChartFactory.getDialChartView(this, cat, rend);
        // enable the DrawingCache to provide a Bitmap of the graph
        mStatsViewWeight.setDrawingCacheEnabled(true);

        // The chart fills the page width and gets a 10-pixel left margin.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.setMargins(10, 0, 0, 0);

        mStatsViewWeight.setLayoutParams(lp);

        // Each build uses a freshly inflated page, so the content layout holds a single chart.
        layStats.addView(mStatsViewWeight);

    } // initStatsTabWeight

    /**
     * Builds the fat dial. Values are multiplied by 100 for the dial, and labels use
     * toStringAsPercentage, so a stored 0.215 is placed at 21.5 on a percent scale. The range ends
     * follow the same target, minimum and maximum rule as the weight dial.
     */
    private void initStatsTabFat(int intViewPos) {

        BigNumber bnFat = new BigNumber(mStatistics.getLastValue("fat"));
        BigNumber bnTargetFat = new BigNumber(mUser.getTargetFat());
        BigNumber bnMaxFat = new BigNumber(mStatistics.getMaxValue("fat"));
        BigNumber bnMinFat = new BigNumber(mStatistics.getMinValue("fat"));
        BigNumber bnMaxValueFat = new BigNumber(Double.valueOf("0.0"),
                BigNumber.TYPE_FAT, mBNA);
        if (bnTargetFat.greater(bnMaxFat)) {
            bnMaxValueFat.setNumber(bnTargetFat);
        } else {
            bnMaxValueFat.setNumber(bnMaxFat);
        }
        bnMaxValueFat.multiply(100);

        BigNumber bnMinValueFat = new BigNumber(Double.valueOf("0.0"),
                BigNumber.TYPE_FAT, mBNA);
        if (bnTargetFat.smaller(bnMinFat)) {
            bnMinValueFat.setNumber(bnTargetFat);
        } else {
            bnMinValueFat.setNumber(bnMinFat);
        }
        bnMinValueFat.multiply(100);

        CategorySeries cat = new CategorySeries("Fat indic");

        DialRenderer rend = new DialRenderer();
        int intLabelsTextSize = Formula.calcDPValue(12, getResources());
        int intLegendTextSize = Formula.calcDPValue(12, getResources());
        rend.setLabelsTextSize(intLabelsTextSize);
        rend.setLegendTextSize(intLegendTextSize);
        rend.setMargins(new int[4]);
        rend.setLabelsColor(Theme.getThemeColor(this, Theme.COLOR_NORMAL));

        // no labels and no pan supported
        rend.setShowLabels(false);
        rend.setPanEnabled(false);

        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_MIN));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_CURRENT));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_MAX));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_TARGET));
        rend.addSeriesRenderer(r);

        cat.add(getString(R.string.Min) + ": " + bnMinFat.toStringAsPercentage()
                + "  ",
                bnMinFat.multiply(100).toDouble());
        cat.add(getString(R.string.Actual) + ": " + bnFat.toStringAsPercentage()
                + "  ",
                bnFat.multiply(100).toDouble());
        cat.add(getString(R.string.Max) + ": " + bnMaxFat.toStringAsPercentage()
                + "  ",
                bnMaxFat.multiply(100).toDouble());
        cat.add(getString(R.string.Target) + ": "
                + bnTargetFat.toStringAsPercentage(),
                bnTargetFat.multiply(100).toDouble());

        // Refreshes the shared range fields as for the other pages, although this dial sets its
        // own range and ticks below.
        setMarginsAndTicks(bnMinValueFat, bnMaxValueFat);

        rend.setVisualTypes(new DialRenderer.Type[] { DialRenderer.Type.NEEDLE,
                DialRenderer.Type.ARROW, DialRenderer.Type.NEEDLE,
                DialRenderer.Type.NEEDLE });

        rend.setMinValue(bnMinValueFat.multiply(100)
                .toDoubleRoundedTo05() - 2);
        rend.setMaxValue(bnMaxValueFat.multiply(100)
                .toDoubleRoundedTo05() + 2);
        rend.setMajorTicksSpacing(1.0);
        rend.setMinorTicksSpacing(0.5);

        // get Single Statistics view
        View view = mViewPager.getChildAt(intViewPos);

        TextView teVSection = (TextView) view
                .findViewById(R.id.TabBodyStatsSection);
        // The fat heading shows a fixed "(%)" instead of a unit taken from the user's preference.
        teVSection.setText(getString(R.string.SummarySectionFat) + " (%)");

        LinearLayout layStats = (LinearLayout) view
                .findViewById(R.id.TabBodyStatsContent);

        // get the fat statistics graphical view
        mStatsViewFat = ChartFactory.getDialChartView(this, cat, rend);
        // enable the DrawingCache to provide a Bitmap of the graph
        mStatsViewFat.setDrawingCacheEnabled(true);

        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.setMargins(10, 0, 0, 0);

        mStatsViewFat.setLayoutParams(lp);

        layStats.addView(mStatsViewFat);

    } // initStatsTabFat

    /**
     * Builds the waist dial like the weight dial, using body-measure values in the preferred unit
     * for labels, needles and range.
     */
    private void initStatsTabWaist(int intViewPos) {

        BigNumber bnWaist = new BigNumber(mStatistics.getLastValue("waist"));
        BigNumber bnTargetWaist = new BigNumber(mUser.getTargetWaist());
        BigNumber bnMaxWaist = new BigNumber(mStatistics.getMaxValue("waist"));
        BigNumber bnMinWaist = new BigNumber(mStatistics.getMinValue("waist"));
        BigNumber bnMaxValueWaist = new BigNumber(Double.valueOf("0.0"),
                BigNumber.TYPE_BODYMEASURE, mBNA);
        if (bnTargetWaist.greater(bnMaxWaist)) {
            bnMaxValueWaist.setNumber(bnTargetWaist);
        } else {
            bnMaxValueWaist.setNumber(bnMaxWaist);
        }
        BigNumber bnMinValueWaist = new BigNumber(Double.valueOf("0.0"),
                BigNumber.TYPE_BODYMEASURE, mBNA);
        if (bnTargetWaist.smaller(bnMinWaist)) {
            bnMinValueWaist.setNumber(bnTargetWaist);
        } else {
            bnMinValueWaist.setNumber(bnMinWaist);
        }

        CategorySeries cat = new CategorySeries("Waist indic");

        DialRenderer rend = new DialRenderer();
        int intLabelsTextSize = Formula.calcDPValue(12, getResources());
        int intLegendTextSize = Formula.calcDPValue(12, getResources());
        rend.setLabelsTextSize(intLabelsTextSize);
        rend.setLegendTextSize(intLegendTextSize);
        rend.setMargins(new int[4]);
        rend.setLabelsColor(Theme.getThemeColor(this, Theme.COLOR_NORMAL));

        // no labels and no pan supported
        rend.setShowLabels(false);
        rend.setPanEnabled(false);

        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_MIN));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_CURRENT));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_MAX));
        rend.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Theme.getThemeColor(this, Theme.COLOR_TARGET));
        rend.addSeriesRenderer(r);

        cat.add(
                getString(R.string.Min) + ": "
                        + bnMinWaist.convertToMeasureOfPreference() + "  ",
                (new Double(bnMinWaist.convertToMeasureOfPreference()
                        .toDouble())).doubleValue());
        cat.add(
                getString(R.string.Actual) + ": "
                        + bnWaist.convertToMeasureOfPreference() + "  ",
                (new Double(bnWaist.convertToMeasureOfPreference().toDouble()))
                        .doubleValue());
        cat.add(
                getString(R.string.Max) + ": "
                        + bnMaxWaist.convertToMeasureOfPreference() + "  ",
                (new Double(bnMaxWaist.convertToMeasureOfPreference()
                        .toDouble())).doubleValue());
        cat.add(
                getString(R.string.Target) + ": "
                        + bnTargetWaist.convertToMeasureOfPreference(),
                (new Double(bnTargetWaist.convertToMeasureOfPreference()
                        .toDouble())).doubleValue());

        // Overwrites the shared fields, so the setters below read values computed for this waist
        // page.
        setMarginsAndTicks(bnMinValueWaist, bnMaxValueWaist);

        rend.setVisualTypes(new DialRenderer.Type[] { DialRenderer.Type.NEEDLE,
                DialRenderer.Type.ARROW, DialRenderer.Type.NEEDLE,
                DialRenderer.Type.NEEDLE });

        rend.setMinValue(intMinValue);

        rend.setMaxValue(intMaxValue);

        rend.setMajorTicksSpacing(intMajorTicksSpacing);
        rend.setMinorTicksSpacing(dblMinorTicksSpacing);

        // get Single Statistics view
        View view = mViewPager.getChildAt(intViewPos);

        TextView teVSection = (TextView) view
                .findViewById(R.id.TabBodyStatsSection);
        // The heading shows the body-measure unit description from the user's preference.
        teVSection.setText(getString(R.string.SummarySectionWaist) + " ("
                + mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE) + ")");

        LinearLayout layStats = (LinearLayout) view
                .findViewById(R.id.TabBodyStatsContent);

        // get the waist statistics graphical view
        mStatsViewWaist = ChartFactory.getDialChartView(this, cat, rend);
        // enable the DrawingCache to provide a Bitmap of the graph
        mStatsViewWaist.setDrawingCacheEnabled(true);

        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.setMargins(10, 0, 0, 0);

        mStatsViewWaist.setLayoutParams(lp);

        layStats.addView(mStatsViewWaist);

    } // initStatsTabWaist

    /**
     * Turns the range ends into integer dial bounds and tick spacings in the user's preferred
     * unit. It makes the span even, sets the major spacing to span / 10 (at least 1), and widens
     * both bounds by that spacing times a factor of 3, 2 or 1, depending on the span size.
     */
    void setMarginsAndTicks(BigNumber bnMinValue, BigNumber bnMaxValue) {

        int intTicksSpacingFactor = 1;

        // intValue truncates toward zero, so 72.9 becomes 72. The maximum can end up nearly one
        // unit below the real value, which the widening below covers.
        intMinValue = new Double(bnMinValue.convertToMeasureOfPreference()
                .toDouble()).intValue();
        intMaxValue = new Double(bnMaxValue.convertToMeasureOfPreference()
                .toDouble()).intValue();

        // For example, 72.4 and 85.9 become 72 and 85. The span of 13 is odd, so the maximum rises
        // to 86 and the span to 14.
        Integer intDiff = intMaxValue - intMinValue;
        if (intDiff % 2 != 0) {
            intMaxValue += 1;
            intDiff += 1;
        }

        // A span over 10 gives factor 3, over 5 gives 2, otherwise 1. The example span of 14 gets
        // 3.
        if (intDiff > 10) {
            intTicksSpacingFactor = 3;
        } else if (intDiff > 5) {
            intTicksSpacingFactor = 2;
        } else {
            intTicksSpacingFactor = 1;
        }

        // The division happens on ints before being wrapped in Double, so 14 / 10 gives 1. Spans
        // under 10 give 0, which is then raised to 1.
        intMajorTicksSpacing = new Double((intDiff / 10)).intValue();
        if (intMajorTicksSpacing == 0) {
            intMajorTicksSpacing = 1;
        }

        // Continuing the example: 72 - 1 * 3 = 69 and 86 + 1 * 3 = 89.
        intMinValue -= intMajorTicksSpacing * intTicksSpacingFactor;

        intMaxValue += intMajorTicksSpacing * intTicksSpacingFactor;

        // Minor ticks are 0.5 when the major spacing exceeds 1, which happens for spans of 20 or
        // more, and 0.1 otherwise. The example stays at 0.1.
        if (intMajorTicksSpacing > 1) {
            dblMinorTicksSpacing = 0.5;
        } else {
            dblMinorTicksSpacing = 0.1;
        }

    } // setMarginsAndTicks

    /**
     * Supplies the three stats pages. Each page object is the inflated View itself, which
     * isViewFromObject relies on.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public int getCount() {
            return NUM_PAGES;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public Object instantiateItem(View container, int position) {

            View view;
            
            LayoutInflater inflater = (LayoutInflater) container.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // All three positions share one layout. The pages differ only in which builder fills
            // them.
            int resId = 0;
            switch (position) {
                case STATE_WEIGHT:
                case STATE_FAT:
                case STATE_WAIST:
                    resId = R.layout.lay_tab_body_stats_content;
                    break;
            }
            view = inflater.inflate(resId, null);

            ((ViewPager) container).addView(view, 0);

            // The page was just added at index 0 of the pager, so each builder finds it with
            // mViewPager.getChildAt(0).
            switch (position) {
            case STATE_WEIGHT:
                initStatsTabWeight(0);
                break;
            case STATE_FAT:
                initStatsTabFat(0);
                break;
            case STATE_WAIST:
                initStatsTabWaist(0);
                break;
            }

            return view;
        }

        /**
         * Removes the page view from the pager. The chart field for that page keeps its last value
         * until the page is built again.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * No adapter state is saved, so pages are always rebuilt from current statistics when
         * instantiated.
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

    } // MyPagerAdapter

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    /**
     * Fires for swipes and for setCurrentItem changes alike, so both tab button clicks and swipes
     * are tracked here.
     */
    @Override
    public void onPageSelected(int position) {
        // tracking done here
        GATracker.trackPage(this, mGATracker, TAG + getSelectedPageName(position));
    }

    /**
     * Maps a page index to a tracking path suffix. An unknown position gives an empty suffix, so
     * tracking falls back to the plain TAG.
     */
    private String getSelectedPageName(int position) {
        
        String strView = "";
        
        switch (position) {
        case STATE_WEIGHT:
            strView = "/WeightStats";
            break;
        case STATE_FAT:
            strView = "/FatStats";
            break;
        case STATE_WAIST:
            strView = "/WaistStats";
            break;
        }
        
        return strView;
        
    }
    
    /**
     * Called at the start of setLayout on every resume, before the button listeners are set again.
     */
    private void unbindDrawablesOfButtons() {
        unbindDrawables(btnStatsWeight);
        unbindDrawables(btnStatsFat);
        unbindDrawables(btnStatsWaist);
        unbindDrawables(btnInfo);
    }

    /**
     * Detaches the background drawable's callback from the view. For a ViewGroup it also recurses
     * into each child and then removes all children. ImageButtons are not ViewGroups, so for these
     * buttons only the background callback is cleared.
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

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Returns the instance assigned in onResume, so it is null before the first resume.
     */
    public Statistics getmStatistics() {
        return mStatistics;
    }

} // StatsActivity
