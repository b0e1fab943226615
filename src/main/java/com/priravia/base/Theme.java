/*
 * Maps a theme setting the user has stored to concrete colour values, drawable resource ids and a
 * style for the app's screens. Each lookup first reads the chosen theme string from the default
 * shared preferences, compares it with four theme value strings from the string resources, and
 * then switches on an int constant from the two constant groups declared here. Colours are
 * resolved to ARGB ints on every call, while drawables come back as raw resource ids that the
 * caller must load. Nothing is cached, so a changed setting takes effect on the next lookup, and
 * unmatched input yields -1 from both lookup methods.
 */
package com.priravia.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priravia.weighttrackerfree.R;

/**
 * Holds only static constants and static methods, so it works as a namespace and is never
 * instantiated. Keeping the class abstract prevents a direct new Theme().
 */
public abstract class Theme {
	
	// color constants 
	public static final int COLOR_LABEL = 1;
	/**
	 * Colour type keys run from 1 to 18 in steps of one and are used only as switch labels in
	 * getThemeColor. Each must stay unique within this group, because a duplicate value would make
	 * two case labels equal and the switch would not compile. A new key needs a case in all four
	 * theme blocks below, or that theme returns -1 for it.
	 */
	public static final int COLOR_HIGHILIGHT = 2;
	public static final int COLOR_NORMAL = 3;
	public static final int COLOR_EXS = 4;
	public static final int COLOR_TREND = 5;
	public static final int COLOR_MAX = 6;
	public static final int COLOR_MIN = 7;
	public static final int COLOR_CURRENT = 8;
	public static final int COLOR_TARGET = 9;
	public static final int COLOR_BACKGROUND = 10;
	public static final int COLOR_CHARTBACKGROUND = 11;
	public static final int COLOR_CHARTBACKGROUND2 = 12;
	public static final int COLOR_CHARTMARGIN = 13;
	public static final int COLOR_CHARTGRID = 14;
	public static final int COLOR_WEIGHT = 15;
	public static final int COLOR_FAT = 16;
	public static final int COLOR_WAIST = 17;
	public static final int COLOR_ENERGY = 18;

	
	// drawable constants
	public static final int DRAWABLE_TAB_SELECTOR = 1;
	/**
	 * Drawable type keys form their own number space, separate from the colour keys, so a value
	 * such as 2 means something different in each group. They are grouped by tens: 1 to 5 for
	 * frame pieces, 11 to 14 for tab headers, 21 to 28 for chart-type buttons, and 31 and up for
	 * toggles and period buttons. The gaps leave room to add keys to a group without renumbering.
	 */
	public static final int DRAWABLE_HEADER_BACKGROUND = 2;
	public static final int DRAWABLE_FOOTER_BACKGROUND = 3;	
	public static final int DRAWABLE_DIVIDER_HORIZONTAL = 4;
	public static final int DRAWABLE_DIVIDER_VERTICAL = 5;
	/**
	 * Tab header keys 11 to 14, one per tab, each mapped to a draw_tab_head_* resource per theme.
	 */
	public static final int DRAWABLE_TAB_ENTRIES = 11;
	public static final int DRAWABLE_TAB_STATS = 12;	
	public static final int DRAWABLE_TAB_GRAPHS = 13;
	public static final int DRAWABLE_TAB_SUMMARY = 14;
	/**
	 * Chart-type button keys 21 to 28 come in pairs per measurement. The odd value is the line
	 * variant and the even value is the bar variant, for example 21 and 22 for weight.
	 */
	public static final int DRAWABLE_BTN_WEIGHT_GRAPHS_LINE = 21;	
	public static final int DRAWABLE_BTN_WEIGHT_GRAPHS_BAR = 22;		
	public static final int DRAWABLE_BTN_FAT_GRAPHS_LINE = 23;
	public static final int DRAWABLE_BTN_FAT_GRAPHS_BAR = 24;
	public static final int DRAWABLE_BTN_WAIST_GRAPHS_LINE = 25;
	public static final int DRAWABLE_BTN_WAIST_GRAPHS_BAR = 26;
	public static final int DRAWABLE_BTN_ENERGY_GRAPHS_LINE = 27;
	public static final int DRAWABLE_BTN_ENERGY_GRAPHS_BAR = 28;
	/**
	 * On and off pair for the trend toggle button. The caller picks 31 or 32 from its current
	 * toggle state.
	 */
	public static final int DRAWABLE_BTN_TREND_GRAPHS_ON = 31;
	public static final int DRAWABLE_BTN_TREND_GRAPHS_OFF = 32;	
	/**
	 * Calendar period buttons for week, month and year, keys 41 to 43.
	 */
	public static final int DRAWABLE_BTN_WEEK_GRAPHS = 41;	
	public static final int DRAWABLE_BTN_MONTH_GRAPHS = 42;	
	public static final int DRAWABLE_BTN_YEAR_GRAPHS = 43;	
	/**
	 * Fixed day-span buttons, keys 51 to 57. The digits in each name are the span in days, from 7
	 * to 365, zero-padded to three places.
	 */
	public static final int DRAWABLE_BTN_D007_GRAPHS = 51;	
	public static final int DRAWABLE_BTN_D014_GRAPHS = 52;	
	public static final int DRAWABLE_BTN_D030_GRAPHS = 53;	
	public static final int DRAWABLE_BTN_D060_GRAPHS = 54;	
	public static final int DRAWABLE_BTN_D090_GRAPHS = 55;
	public static final int DRAWABLE_BTN_D180_GRAPHS = 56;
	public static final int DRAWABLE_BTN_D365_GRAPHS = 57;
	/**
	 * On and off pair for the target toggle, keys 61 and 62, chosen the same way as the trend
	 * pair.
	 */
	public static final int DRAWABLE_BTN_TARGET_GRAPHS_ON = 61;
	public static final int DRAWABLE_BTN_TARGET_GRAPHS_OFF = 62;
	
	/**
	 * Returns the raw theme value string that every other method here compares against. It reads
	 * the preference on each call instead of caching it, so a setting change is seen at once. If
	 * the stored value under this key is not a String, SharedPreferences.getString throws
	 * ClassCastException.
	 */
	public static String getChosenTheme(Context acxContext) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(acxContext);
	    // The default is the dark theme's value string, so when no setting has been saved yet
	    // every lookup resolves through the dark blocks. Whatever writes this setting must use the
	    // same key and one of the four theme value strings, or the later comparisons match
	    // nothing.
	    return preferences.getString("preference_theme", acxContext.getString(R.string.theme_dark_value));
	}	
	
	/**
	 * Resolves a COLOR_* key to an ARGB colour int for the current theme. Worked example with no
	 * saved setting and COLOR_TREND (5): getChosenTheme returns the dark value, so the dark block
	 * matches, case 5 runs, and the method returns the int for R.color.trend_dark. An unknown key
	 * such as 19 matches no case, falls out of every block, and reaches the final -1.
	 */
	public static int getThemeColor(Context acxContext, int aiColorType) {
		// Read once and reused for all four comparisons, so the whole lookup sees one consistent
		// theme value.
		String strTheme = getChosenTheme(acxContext);
		
		// Each theme block is a plain if with a switch that has no default. When the theme matches
		// but the key does not, control leaves the switch and continues to the next if, instead of
		// returning there.
		if (strTheme.equals(acxContext.getString(R.string.theme_i7_value))) {
			switch (aiColorType) {
			case COLOR_LABEL:
				// getResources().getColor resolves the colour resource into an int at call time.
				// The result is therefore an ARGB value, not a resource id, unlike the results of
				// getThemeDrawableId.
				return acxContext.getResources().getColor(R.color.label_i7);				
			case COLOR_HIGHILIGHT:
				return acxContext.getResources().getColor(R.color.highlight_i7);	
			case COLOR_NORMAL:
				return acxContext.getResources().getColor(R.color.normal_i7);	
			case COLOR_EXS:
				return acxContext.getResources().getColor(R.color.exs_i7);	
			case COLOR_TREND:
				return acxContext.getResources().getColor(R.color.trend_i7);	
			case COLOR_MAX:
				return acxContext.getResources().getColor(R.color.max_i7);	
			case COLOR_MIN:
				return acxContext.getResources().getColor(R.color.min_i7);	
			case COLOR_CURRENT:
				return acxContext.getResources().getColor(R.color.current_i7);	
			case COLOR_TARGET:
				return acxContext.getResources().getColor(R.color.target_i7);	
			case COLOR_BACKGROUND:
				return acxContext.getResources().getColor(R.color.background_i7);	
			case COLOR_CHARTBACKGROUND:
				return acxContext.getResources().getColor(R.color.backgroundChart_i7);	
			case COLOR_CHARTBACKGROUND2:
				return acxContext.getResources().getColor(R.color.backgroundChart2_i7);	
			case COLOR_CHARTMARGIN:
				return acxContext.getResources().getColor(R.color.backgroundMargin_i7);	
			case COLOR_CHARTGRID:
				return acxContext.getResources().getColor(R.color.grid_i7);	
			case COLOR_WEIGHT:
				return acxContext.getResources().getColor(R.color.weight_i7);	
			case COLOR_FAT:
				return acxContext.getResources().getColor(R.color.fat_i7);	
			case COLOR_WAIST:
				return acxContext.getResources().getColor(R.color.waist_i7);	
			case COLOR_ENERGY:
				return acxContext.getResources().getColor(R.color.energy_i7);	
			}				
		}

		// Dark theme block, which also serves the case where no setting has been stored yet,
		// because dark is the default returned by getChosenTheme.
		if (strTheme.equals(acxContext.getString(R.string.theme_dark_value))) {
			switch (aiColorType) {
			case COLOR_LABEL:
				return acxContext.getResources().getColor(R.color.label_dark);				
			case COLOR_HIGHILIGHT:
				return acxContext.getResources().getColor(R.color.highlight_dark);	
			case COLOR_NORMAL:
				return acxContext.getResources().getColor(R.color.normal_dark);	
			case COLOR_EXS:
				return acxContext.getResources().getColor(R.color.exs_dark);	
			case COLOR_TREND:
				return acxContext.getResources().getColor(R.color.trend_dark);	
			case COLOR_MAX:
				return acxContext.getResources().getColor(R.color.max_dark);	
			case COLOR_MIN:
				return acxContext.getResources().getColor(R.color.min_dark);	
			case COLOR_CURRENT:
				return acxContext.getResources().getColor(R.color.current_dark);	
			case COLOR_TARGET:
				return acxContext.getResources().getColor(R.color.target_dark);	
			case COLOR_BACKGROUND:
				return acxContext.getResources().getColor(R.color.background_dark);	
			case COLOR_CHARTBACKGROUND:
				return acxContext.getResources().getColor(R.color.backgroundChart_dark);	
			case COLOR_CHARTBACKGROUND2:
				return acxContext.getResources().getColor(R.color.backgroundChart2_dark);	
			case COLOR_CHARTMARGIN:
				return acxContext.getResources().getColor(R.color.backgroundMargin_dark);	
			case COLOR_CHARTGRID:
				return acxContext.getResources().getColor(R.color.grid_dark);	
			case COLOR_WEIGHT:
				return acxContext.getResources().getColor(R.color.weight_dark);	
			case COLOR_FAT:
				return acxContext.getResources().getColor(R.color.fat_dark);	
			case COLOR_WAIST:
				return acxContext.getResources().getColor(R.color.waist_dark);	
			case COLOR_ENERGY:
				return acxContext.getResources().getColor(R.color.energy_dark);	
			}				
		}		
		
		// Light theme block, using the *_light colour resources. It covers the same 18 keys, in
		// the same order, as the other blocks.
		if (strTheme.equals(acxContext.getString(R.string.theme_light_value))) {
			switch (aiColorType) {
			case COLOR_LABEL:
				return acxContext.getResources().getColor(R.color.label_light);				
			case COLOR_HIGHILIGHT:
				return acxContext.getResources().getColor(R.color.highlight_light);	
			case COLOR_NORMAL:
				return acxContext.getResources().getColor(R.color.normal_light);	
			case COLOR_EXS:
				return acxContext.getResources().getColor(R.color.exs_light);	
			case COLOR_TREND:
				return acxContext.getResources().getColor(R.color.trend_light);	
			case COLOR_MAX:
				return acxContext.getResources().getColor(R.color.max_light);	
			case COLOR_MIN:
				return acxContext.getResources().getColor(R.color.min_light);	
			case COLOR_CURRENT:
				return acxContext.getResources().getColor(R.color.current_light);	
			case COLOR_TARGET:
				return acxContext.getResources().getColor(R.color.target_light);	
			case COLOR_BACKGROUND:
				return acxContext.getResources().getColor(R.color.background_light);	
			case COLOR_CHARTBACKGROUND:
				return acxContext.getResources().getColor(R.color.backgroundChart_light);	
			case COLOR_CHARTBACKGROUND2:
				return acxContext.getResources().getColor(R.color.backgroundChart2_light);	
			case COLOR_CHARTMARGIN:
				return acxContext.getResources().getColor(R.color.backgroundMargin_light);	
			case COLOR_CHARTGRID:
				return acxContext.getResources().getColor(R.color.grid_light);	
			case COLOR_WEIGHT:
				return acxContext.getResources().getColor(R.color.weight_light);	
			case COLOR_FAT:
				return acxContext.getResources().getColor(R.color.fat_light);	
			case COLOR_WAIST:
				return acxContext.getResources().getColor(R.color.waist_light);	
			case COLOR_ENERGY:
				return acxContext.getResources().getColor(R.color.energy_light);	
			}				
		}
		// iOS-styled theme block, using the *_ios colour resources, and the last theme checked.
		if (strTheme.equals(acxContext.getString(R.string.theme_ios_value))) {
			switch (aiColorType) {
			case COLOR_LABEL:
				return acxContext.getResources().getColor(R.color.label_ios);				
			case COLOR_HIGHILIGHT:
				return acxContext.getResources().getColor(R.color.highlight_ios);	
			case COLOR_NORMAL:
				return acxContext.getResources().getColor(R.color.normal_ios);	
			case COLOR_EXS:
				return acxContext.getResources().getColor(R.color.exs_ios);	
			case COLOR_TREND:
				return acxContext.getResources().getColor(R.color.trend_ios);	
			case COLOR_MAX:
				return acxContext.getResources().getColor(R.color.max_ios);	
			case COLOR_MIN:
				return acxContext.getResources().getColor(R.color.min_ios);	
			case COLOR_CURRENT:
				return acxContext.getResources().getColor(R.color.current_ios);	
			case COLOR_TARGET:
				return acxContext.getResources().getColor(R.color.target_ios);	
			case COLOR_BACKGROUND:
				return acxContext.getResources().getColor(R.color.background_ios);	
			case COLOR_CHARTBACKGROUND:
				return acxContext.getResources().getColor(R.color.backgroundChart_ios);	
			case COLOR_CHARTBACKGROUND2:
				return acxContext.getResources().getColor(R.color.backgroundChart2_ios);	
			case COLOR_CHARTMARGIN:
				return acxContext.getResources().getColor(R.color.backgroundMargin_ios);	
			case COLOR_CHARTGRID:
				return acxContext.getResources().getColor(R.color.grid_ios);	
			case COLOR_WEIGHT:
				return acxContext.getResources().getColor(R.color.weight_ios);	
			case COLOR_FAT:
				return acxContext.getResources().getColor(R.color.fat_ios);	
			case COLOR_WAIST:
				return acxContext.getResources().getColor(R.color.waist_ios);	
			case COLOR_ENERGY:
				return acxContext.getResources().getColor(R.color.energy_ios);	
			}				
		}
		
		// Reached when the stored theme matches none of the four value strings, or when the key
		// has no case in the matching block. As an ARGB int, -1 has the same bits as 0xFFFFFFFF,
		// which is opaque white.
		return -1;
	}
	
	/**
	 * Resolves a DRAWABLE_* key to a drawable resource id for the current theme. It returns the id
	 * only, so the caller loads it, for example with getDrawable or setBackgroundResource. Worked
	 * example with the light theme stored and DRAWABLE_BTN_D030_GRAPHS (53): the i7 and dark
	 * comparisons fail, the light block matches, and R.drawable.btn_d030_graphs_light is returned.
	 */
	public static int getThemeDrawableId(Context acxContext, int aiDrawableType) {
		
		int energychart = R.drawable.btn_energy_graphs_line_i7;
		
		// Same single read and if-chain pattern as getThemeColor. Fall-through on an unknown key
		// likewise ends at -1.
		String strTheme = getChosenTheme(acxContext);
		
		// i7 theme block for drawables. It returns compile-time R ids directly, with no Resources
		// call, so a missing resource shows up only when the caller loads the id.
		if (strTheme.equals(acxContext.getString(R.string.theme_i7_value))) {
			switch (aiDrawableType) {
			case DRAWABLE_TAB_SELECTOR:
				return R.drawable.tab_bg_selector_i7;
			case DRAWABLE_HEADER_BACKGROUND:
				return R.drawable.headerBackground_i7;
			case DRAWABLE_FOOTER_BACKGROUND:
				return R.drawable.footerBackground_i7;
			case DRAWABLE_DIVIDER_HORIZONTAL:
				return R.drawable.dividerHorizontal_i7;
			case DRAWABLE_DIVIDER_VERTICAL:
				return R.drawable.dividerVertical_i7;
			case DRAWABLE_TAB_ENTRIES:
				return R.drawable.draw_tab_head_entries_i7;
			case DRAWABLE_TAB_STATS:
				return R.drawable.draw_tab_head_stats_i7;
			case DRAWABLE_TAB_GRAPHS:
				return R.drawable.draw_tab_head_graphs_i7;
			case DRAWABLE_TAB_SUMMARY:
				return R.drawable.draw_tab_head_summary_i7;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_LINE:
				return R.drawable.btn_weight_graphs_line_i7;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_BAR:
				return R.drawable.btn_weight_graphs_bar_i7;
			case DRAWABLE_BTN_FAT_GRAPHS_LINE:
				return R.drawable.btn_fat_graphs_line_i7;
			case DRAWABLE_BTN_FAT_GRAPHS_BAR:
				return R.drawable.btn_fat_graphs_bar_i7;
			case DRAWABLE_BTN_WAIST_GRAPHS_LINE:
				return R.drawable.btn_waist_graphs_line_i7;
			case DRAWABLE_BTN_WAIST_GRAPHS_BAR:
				return R.drawable.btn_waist_graphs_bar_i7;
			case DRAWABLE_BTN_ENERGY_GRAPHS_LINE:
				return energychart;
			case DRAWABLE_BTN_ENERGY_GRAPHS_BAR:
				return energychart;
			case DRAWABLE_BTN_TREND_GRAPHS_ON:
				return R.drawable.btn_trend_graphs_on_i7;
			case DRAWABLE_BTN_TREND_GRAPHS_OFF:
				return R.drawable.btn_trend_graphs_off_i7;			
			case DRAWABLE_BTN_WEEK_GRAPHS:
				return R.drawable.btn_week_graphs_i7;
			case DRAWABLE_BTN_MONTH_GRAPHS:
				return R.drawable.btn_month_graphs_i7;
			case DRAWABLE_BTN_YEAR_GRAPHS:
				return R.drawable.btn_year_graphs_i7;								
			case DRAWABLE_BTN_D007_GRAPHS:
				return R.drawable.btn_d007_graphs_i7;
			case DRAWABLE_BTN_D014_GRAPHS:
				return R.drawable.btn_d014_graphs_i7;
			case DRAWABLE_BTN_D030_GRAPHS:
				return R.drawable.btn_d030_graphs_i7;
			case DRAWABLE_BTN_D060_GRAPHS:
				return R.drawable.btn_d060_graphs_i7;
			case DRAWABLE_BTN_D090_GRAPHS:
				return R.drawable.btn_d090_graphs_i7;
			case DRAWABLE_BTN_D180_GRAPHS:
				return R.drawable.btn_d180_graphs_i7;
			case DRAWABLE_BTN_D365_GRAPHS:
				return R.drawable.btn_d365_graphs_i7;
			case DRAWABLE_BTN_TARGET_GRAPHS_ON:
				return R.drawable.btn_target_graphs_on_i7;
			case DRAWABLE_BTN_TARGET_GRAPHS_OFF:
				return R.drawable.btn_target_graphs_off_i7;
			}			
		}

		// Dark theme drawables, and the block used when no setting has been saved yet.
		if (strTheme.equals(acxContext.getString(R.string.theme_dark_value))) {
			switch (aiDrawableType) {
			case DRAWABLE_TAB_SELECTOR:
				return R.drawable.tab_bg_selector_dark;
			case DRAWABLE_HEADER_BACKGROUND:
				return R.drawable.headerBackground_dark;
			case DRAWABLE_FOOTER_BACKGROUND:
				return R.drawable.footerBackground_dark;
			case DRAWABLE_DIVIDER_HORIZONTAL:
				return R.drawable.dividerHorizontal_dark;
			case DRAWABLE_DIVIDER_VERTICAL:
				return R.drawable.dividerVertical_dark;
			case DRAWABLE_TAB_ENTRIES:
				return R.drawable.draw_tab_head_entries_dark;
			case DRAWABLE_TAB_STATS:
				return R.drawable.draw_tab_head_stats_dark;
			case DRAWABLE_TAB_GRAPHS:
				return R.drawable.draw_tab_head_graphs_dark;
			case DRAWABLE_TAB_SUMMARY:
				return R.drawable.draw_tab_head_summary_dark;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_LINE:
				return R.drawable.btn_weight_graphs_line_dark;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_BAR:
				return R.drawable.btn_weight_graphs_bar_dark;
			case DRAWABLE_BTN_FAT_GRAPHS_LINE:
				return R.drawable.btn_fat_graphs_line_dark;
			case DRAWABLE_BTN_FAT_GRAPHS_BAR:
				return R.drawable.btn_fat_graphs_bar_dark;
			case DRAWABLE_BTN_WAIST_GRAPHS_LINE:
				return R.drawable.btn_waist_graphs_line_dark;
			case DRAWABLE_BTN_WAIST_GRAPHS_BAR:
				return R.drawable.btn_waist_graphs_bar_dark;
			case DRAWABLE_BTN_ENERGY_GRAPHS_LINE:
				return R.drawable.btn_energy_graphs_line_dark;
			case DRAWABLE_BTN_ENERGY_GRAPHS_BAR:
				return R.drawable.btn_energy_graphs_line_dark;
			case DRAWABLE_BTN_TREND_GRAPHS_ON:
				return R.drawable.btn_trend_graphs_on_dark;
			case DRAWABLE_BTN_TREND_GRAPHS_OFF:
				return R.drawable.btn_trend_graphs_off_dark;	
			case DRAWABLE_BTN_WEEK_GRAPHS:
				return R.drawable.btn_week_graphs_dark;	
			case DRAWABLE_BTN_MONTH_GRAPHS:
				return R.drawable.btn_month_graphs_dark;	
			case DRAWABLE_BTN_YEAR_GRAPHS:
				return R.drawable.btn_year_graphs_dark;	
			case DRAWABLE_BTN_D007_GRAPHS:
				return R.drawable.btn_d007_graphs_dark;
			case DRAWABLE_BTN_D014_GRAPHS:
				return R.drawable.btn_d014_graphs_dark;
			case DRAWABLE_BTN_D030_GRAPHS:
				return R.drawable.btn_d030_graphs_dark;
			case DRAWABLE_BTN_D060_GRAPHS:
				return R.drawable.btn_d060_graphs_dark;
			case DRAWABLE_BTN_D090_GRAPHS:
				return R.drawable.btn_d090_graphs_dark;
			case DRAWABLE_BTN_D180_GRAPHS:
				return R.drawable.btn_d180_graphs_dark;
			case DRAWABLE_BTN_D365_GRAPHS:
				return R.drawable.btn_d365_graphs_dark;				
			case DRAWABLE_BTN_TARGET_GRAPHS_ON:
				return R.drawable.btn_target_graphs_on_dark;
			case DRAWABLE_BTN_TARGET_GRAPHS_OFF:
				return R.drawable.btn_target_graphs_off_dark;
			}			
		}
		
		// Light theme drawables. This block covers the same 29 keys as the other blocks.
		if (strTheme.equals(acxContext.getString(R.string.theme_light_value))) {
			switch (aiDrawableType) {
			case DRAWABLE_TAB_SELECTOR:
				return R.drawable.tab_bg_selector_light;
			case DRAWABLE_HEADER_BACKGROUND:
				return R.drawable.headerBackground_light;
			case DRAWABLE_FOOTER_BACKGROUND:
				return R.drawable.footerBackground_light;
			case DRAWABLE_DIVIDER_HORIZONTAL:
				return R.drawable.dividerHorizontal_light;
			case DRAWABLE_DIVIDER_VERTICAL:
				return R.drawable.dividerVertical_light;
			case DRAWABLE_TAB_ENTRIES:
				return R.drawable.draw_tab_head_entries_light;
			case DRAWABLE_TAB_STATS:
				return R.drawable.draw_tab_head_stats_light;
			case DRAWABLE_TAB_GRAPHS:
				return R.drawable.draw_tab_head_graphs_light;
			case DRAWABLE_TAB_SUMMARY:
				return R.drawable.draw_tab_head_summary_light;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_LINE:
				return R.drawable.btn_weight_graphs_line_light;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_BAR:
				return R.drawable.btn_weight_graphs_bar_light;
			case DRAWABLE_BTN_FAT_GRAPHS_LINE:
				return R.drawable.btn_fat_graphs_line_light;
			case DRAWABLE_BTN_FAT_GRAPHS_BAR:
				return R.drawable.btn_fat_graphs_bar_light;
			case DRAWABLE_BTN_WAIST_GRAPHS_LINE:
				return R.drawable.btn_waist_graphs_line_light;
			case DRAWABLE_BTN_WAIST_GRAPHS_BAR:
				return R.drawable.btn_waist_graphs_bar_light;
			case DRAWABLE_BTN_ENERGY_GRAPHS_LINE:
				return R.drawable.btn_energy_graphs_line_light;
			case DRAWABLE_BTN_ENERGY_GRAPHS_BAR:
				return R.drawable.btn_energy_graphs_line_light;
			case DRAWABLE_BTN_TREND_GRAPHS_ON:
				return R.drawable.btn_trend_graphs_on_light;
			case DRAWABLE_BTN_TREND_GRAPHS_OFF:
				return R.drawable.btn_trend_graphs_off_light;			
			case DRAWABLE_BTN_WEEK_GRAPHS:
				return R.drawable.btn_week_graphs_light;	
			case DRAWABLE_BTN_MONTH_GRAPHS:
				return R.drawable.btn_month_graphs_light;	
			case DRAWABLE_BTN_YEAR_GRAPHS:
				return R.drawable.btn_year_graphs_light;	
			case DRAWABLE_BTN_D007_GRAPHS:
				return R.drawable.btn_d007_graphs_light;
			case DRAWABLE_BTN_D014_GRAPHS:
				return R.drawable.btn_d014_graphs_light;
			case DRAWABLE_BTN_D030_GRAPHS:
				return R.drawable.btn_d030_graphs_light;
			case DRAWABLE_BTN_D060_GRAPHS:
				return R.drawable.btn_d060_graphs_light;
			case DRAWABLE_BTN_D090_GRAPHS:
				return R.drawable.btn_d090_graphs_light;
			case DRAWABLE_BTN_D180_GRAPHS:
				return R.drawable.btn_d180_graphs_light;
			case DRAWABLE_BTN_D365_GRAPHS:
				return R.drawable.btn_d365_graphs_light;		
			case DRAWABLE_BTN_TARGET_GRAPHS_ON:
				return R.drawable.btn_target_graphs_on_light;
			case DRAWABLE_BTN_TARGET_GRAPHS_OFF:
				return R.drawable.btn_target_graphs_off_light;
			}			
		}
		
		// iOS-styled theme drawables, the last block checked before the fallback.
		if (strTheme.equals(acxContext.getString(R.string.theme_ios_value))) {
			switch (aiDrawableType) {
			case DRAWABLE_TAB_SELECTOR:
				return R.drawable.tab_bg_selector_ios;
			case DRAWABLE_HEADER_BACKGROUND:
				return R.drawable.headerBackground_ios;
			case DRAWABLE_FOOTER_BACKGROUND:
				return R.drawable.footerBackground_ios;
			case DRAWABLE_DIVIDER_HORIZONTAL:
				return R.drawable.dividerHorizontal_ios;
			case DRAWABLE_DIVIDER_VERTICAL:
				return R.drawable.dividerVertical_ios;
			case DRAWABLE_TAB_ENTRIES:
				return R.drawable.draw_tab_head_entries_ios;
			case DRAWABLE_TAB_STATS:
				return R.drawable.draw_tab_head_stats_ios;
			case DRAWABLE_TAB_GRAPHS:
				return R.drawable.draw_tab_head_graphs_ios;
			case DRAWABLE_TAB_SUMMARY:
				return R.drawable.draw_tab_head_summary_ios;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_LINE:
				return R.drawable.btn_weight_graphs_line_ios;
			case DRAWABLE_BTN_WEIGHT_GRAPHS_BAR:
				return R.drawable.btn_weight_graphs_bar_ios;
			case DRAWABLE_BTN_FAT_GRAPHS_LINE:
				return R.drawable.btn_fat_graphs_line_ios;
			case DRAWABLE_BTN_FAT_GRAPHS_BAR:
				return R.drawable.btn_fat_graphs_bar_ios;
			case DRAWABLE_BTN_WAIST_GRAPHS_LINE:
				return R.drawable.btn_waist_graphs_line_ios;
			case DRAWABLE_BTN_WAIST_GRAPHS_BAR:
				return R.drawable.btn_waist_graphs_bar_ios;
			case DRAWABLE_BTN_ENERGY_GRAPHS_LINE:
				return R.drawable.btn_energy_graphs_line_ios;
			case DRAWABLE_BTN_ENERGY_GRAPHS_BAR:
				return R.drawable.btn_energy_graphs_line_ios;
			case DRAWABLE_BTN_TREND_GRAPHS_ON:
				return R.drawable.btn_trend_graphs_on_ios;
			case DRAWABLE_BTN_TREND_GRAPHS_OFF:
				return R.drawable.btn_trend_graphs_off_ios;			
			case DRAWABLE_BTN_WEEK_GRAPHS:
				return R.drawable.btn_week_graphs_ios;	
			case DRAWABLE_BTN_MONTH_GRAPHS:
				return R.drawable.btn_month_graphs_ios;	
			case DRAWABLE_BTN_YEAR_GRAPHS:
				return R.drawable.btn_year_graphs_ios;	
			case DRAWABLE_BTN_D007_GRAPHS:
				return R.drawable.btn_d007_graphs_ios;
			case DRAWABLE_BTN_D014_GRAPHS:
				return R.drawable.btn_d014_graphs_ios;
			case DRAWABLE_BTN_D030_GRAPHS:
				return R.drawable.btn_d030_graphs_ios;
			case DRAWABLE_BTN_D060_GRAPHS:
				return R.drawable.btn_d060_graphs_ios;
			case DRAWABLE_BTN_D090_GRAPHS:
				return R.drawable.btn_d090_graphs_ios;
			case DRAWABLE_BTN_D180_GRAPHS:
				return R.drawable.btn_d180_graphs_ios;
			case DRAWABLE_BTN_D365_GRAPHS:
				return R.drawable.btn_d365_graphs_ios;	
			case DRAWABLE_BTN_TARGET_GRAPHS_ON:
				return R.drawable.btn_target_graphs_on_ios;
			case DRAWABLE_BTN_TARGET_GRAPHS_OFF:
				return R.drawable.btn_target_graphs_off_ios;
			}			
		}			
		
		// -1 is never a valid resource id. Callers need to check for it before passing the result
		// to a resource lookup, which would otherwise throw Resources.NotFoundException.
		return -1;
	}	
	
	/**
	 * Applies the style that matches the stored theme to the given Context. On an Activity this
	 * must run before any views are inflated, typically before setContentView, or views already
	 * created keep the previous theme's attributes. If the stored value matches none of the four
	 * strings, setTheme is never called and the context keeps the theme it already had.
	 */
	public static void setTheme(Context acxContext) {
		String strTheme = getChosenTheme(acxContext);
		
		// These are four separate if statements, not an else-if chain. When the four value strings
		// differ, at most one branch runs; if two were equal, the later branch would override the
		// earlier one.
		if (strTheme.equals(acxContext.getString(R.string.theme_i7_value))) {
			// The i7 setting maps to the style R.style.i7Theme_i7. The other three settings map to
			// the sibling styles named in the branches below.
			acxContext.setTheme(R.style.i7Theme_i7);
		}

		if (strTheme.equals(acxContext.getString(R.string.theme_dark_value))) {
			acxContext.setTheme(R.style.i7Theme_Dark);
		}

		if (strTheme.equals(acxContext.getString(R.string.theme_light_value))) {
			acxContext.setTheme(R.style.i7Theme_Light);
		}
		
		// The iOS-styled setting is checked last and maps to R.style.i7Theme_iOS.
		if (strTheme.equals(acxContext.getString(R.string.theme_ios_value))) {
			acxContext.setTheme(R.style.i7Theme_iOS);
		}		
	}
	
}
