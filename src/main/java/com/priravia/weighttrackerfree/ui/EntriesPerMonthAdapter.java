/*
 * Feeds an expandable list where each group is one OneMonth, shown by its name, and each child is
 * one of that month's SingleEntry rows. The constructor reads, once, the weight, fat and waist
 * extremes from Statistics and the BMI and sex- and age-specific fat thresholds from DBAdapter.
 * getChildView then compares every rendered entry against these cached values. For each measure it
 * picks a trend word from the change value and a color word from the level, joins them into a
 * drawable name, and fills the recycled row with arrows, formatted numbers and min/max text
 * colors. Preference flags, screen orientation and screen size decide which columns are filled or
 * hidden.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravia.base.Preference;
import com.priravia.base.Theme;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;

class EntriesPerMonthAdapter extends BaseExpandableListAdapter {
	private final Context mContext;
	private final User mUser;
	private final Statistics mStatistics;
	private final DBAdapter mDbHelper;

	/**
	 * Backing data: the group index is the array index, and each element's singleEntries array
	 * supplies that group's children in order.
	 */
	private final OneMonth months[];

	/**
	 * Number formatter passed to every BigNumber formatting call in getChildView.
	 */
	private BigNumberAdapter mBNA;

	/**
	 * Extremes over all recorded values, compared by exact double equality in getChildView to tint
	 * the matching entry with the theme's max or min color.
	 */
	private final double dblMaxWeight, dblMinWeight;
	private final double dblMaxFat, dblMinFat;
	private final double dblMaxWaist, dblMinWaist;

	/* BMI ranges */
	private final double dblUnderweight, dblNormal, dblOverweight, dblObeseI;

	/* Fat ranges */
	private final double dblEssentialFat, dblAthletes, dblFitness, dblAverage, dblFatObese, dblAverageObese;

	/* Trend indicators and colors of the arrows */
	final static String COLOR_OK = "green";
	final static String COLOR_NOK = "red";
	final static String COLOR_NNOK = "orange";

	/**
	 * Trend and color words are joined into drawable names such as ic_entries_arrow_ldown_orange,
	 * which are looked up by name at runtime, so each combination used needs a drawable of that
	 * name.
	 */
	final static String TREND_UP = "up";
	final static String TREND_DOWN = "down";
	final static String TREND_LIGHT_UP = "lup";
	final static String TREND_LIGHT_DOWN = "ldown";
	final static String TREND_NO_TREND = "notrend";

	/**
	 * Everything read here is a snapshot that is not reread later, so changed statistics,
	 * thresholds or user sex and age only show up in a new adapter.
	 */
	EntriesPerMonthAdapter(final Context context, User user, Statistics statistics, DBAdapter dbHelper,
			final OneMonth... months) {
		this.mContext = context;
		this.mUser = user;
		this.mStatistics = statistics;
		this.mDbHelper = dbHelper;
		this.months = months;

		mBNA = new BigNumberAdapter(mContext);

		/* read-in min/max values */
		this.dblMaxWeight = mStatistics.getMaxValue("weight").toDouble();
		this.dblMinWeight = mStatistics.getMinValue("weight").toDouble();
		this.dblMaxFat = mStatistics.getMaxValue("fat").toDouble();
		this.dblMinFat = mStatistics.getMinValue("fat").toDouble();
		this.dblMaxWaist = mStatistics.getMaxValue("waist").toDouble();
		this.dblMinWaist = mStatistics.getMinValue("waist").toDouble();

		/* get BMI ranges */
		this.dblUnderweight = mDbHelper.getBMIThresholdFrom(mContext.getString(R.string.SummaryBMIUnderweight_I_key))
				.toDouble();
		this.dblNormal = mDbHelper.getBMIThresholdFrom(mContext.getString(R.string.SummaryBMINormal_key)).toDouble();
		this.dblOverweight = mDbHelper.getBMIThresholdFrom(mContext.getString(R.string.SummaryBMIOverweight_key))
				.toDouble();
		this.dblObeseI = mDbHelper.getBMIThresholdFrom(mContext.getString(R.string.SummaryBMIObese_I_key)).toDouble();

		/* get fat ranges */
		this.dblEssentialFat = mDbHelper
				.getFatThresholdFrom(mContext.getString(R.string.SummaryFatEssential_key), mUser.getSex(),
						Integer.toString(mUser.getAge())).divide(100).toDouble();

		// Each fat threshold depends on the user's sex and age (passed as a decimal string) and is
		// divided by 100 before use, e.g. a stored 25 becomes 0.25 for comparison with
		// dblEntryFatExS.
		this.dblAthletes = mDbHelper
				.getFatThresholdFrom(mContext.getString(R.string.SummaryFatAthletes_key), mUser.getSex(),
						Integer.toString(mUser.getAge())).divide(100).toDouble();

		this.dblFitness = mDbHelper
				.getFatThresholdFrom(mContext.getString(R.string.SummaryFatFitness_key), mUser.getSex(),
						Integer.toString(mUser.getAge())).divide(100).toDouble();

		this.dblAverage = mDbHelper
				.getFatThresholdFrom(mContext.getString(R.string.SummaryFatAverage_key), mUser.getSex(),
						Integer.toString(mUser.getAge())).divide(100).toDouble();

		this.dblFatObese = mDbHelper
				.getFatThresholdFrom(mContext.getString(R.string.SummaryFatObese_key), mUser.getSex(),
						Integer.toString(mUser.getAge())).divide(100).toDouble();

		/* Midpoint between the average and the obese fat threshold */
		this.dblAverageObese = (dblAverage + dblFatObese) / 2;
	}

	/* -- Code to ListView */

	private TextView getGroupView(View convertView, final ViewGroup parent) {
		TextView result;
		// A recycled view is reused only when it is a TextView; otherwise the platform layout
		// simple_expandable_list_item_1 is inflated without attaching it to parent.
		if (convertView instanceof TextView) {
			result = (TextView) convertView;
		} else {
			final Context context = parent.getContext();
			result = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1,
					null);
		}
		return result;
	}

	private ViewGroup getChildViewGroup(final View convertView, final ViewGroup parent) {
		ViewGroup result;
		// Any recycled ViewGroup is taken as a row inflated earlier from
		// lay_tab_body_entries_monthly_item, since getChildView looks up that layout's IDs in it.
		if (convertView instanceof ViewGroup) {
			result = (ViewGroup) convertView;
		} else {
			final Context context = parent.getContext();
			result = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.lay_tab_body_entries_monthly_item, null);
		}
		return result;
	}

	@Override
	public int getGroupCount() {
		return months.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return months[groupPosition].singleEntries.length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return months[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return months[groupPosition].singleEntries[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group IDs are spaced 1000 apart and child IDs add the child index, e.g. group 2, child 5
		// gives 2005; IDs stay distinct only while a month has fewer than 1000 entries.
		return groupPosition * 1000L;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getGroupId(groupPosition) + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// IDs are computed from positions alone, and the months field is final, so the same
		// position always maps to the same ID.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final TextView view = getGroupView(convertView, parent);
		view.setText(months[groupPosition].name);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		int intColorNormal, intColorMin, intColorMax;
		final String strWeightResource, strFatResource, strWaistResource;
		String strWeightTrend, strFatTrend, strWaistTrend;
		String strWeightColor, strFatColor, strWaistColor;
		int intWeightArrowResID, intFatArrowResID, intWaistArrowResID;
		Bitmap bmIconWeightArrow, bmIconFatArrow, bmIconWaistArrow;

		// The row may be recycled from another entry, so each cell and icon below is set or
		// cleared on every call.
		final ViewGroup view = getChildViewGroup(convertView, parent);

		final SingleEntry singleEntry = months[groupPosition].singleEntries[childPosition];
		final double dblWeightDiff = singleEntry.dblWeightDiff;

		intColorNormal = Theme.getThemeColor(mContext, Theme.COLOR_NORMAL);
		intColorMin = Theme.getThemeColor(mContext, Theme.COLOR_MIN);
		intColorMax = Theme.getThemeColor(mContext, Theme.COLOR_MAX);

		/* Trend of weight data */
		strWeightColor = COLOR_OK;
		// Change is bucketed: below -0.2 is down, -0.2 to -0.1 inclusive is light down, above 0.2
		// is up, 0.1 to 0.2 inclusive is light up, and anything strictly between -0.1 and 0.1 is
		// no trend; e.g. -0.15 gives ldown.
		if (dblWeightDiff < -0.2) {
			strWeightTrend = TREND_DOWN;
			// For falling weight only a low BMI is flagged: below dblUnderweight is red, below
			// dblNormal is orange, otherwise it stays green.
			if (singleEntry.dblBMIExS < dblUnderweight) {
				strWeightColor = COLOR_NOK;
			} else if (singleEntry.dblBMIExS < dblNormal) {
				strWeightColor = COLOR_NNOK;
			}
		} else if (dblWeightDiff <= -0.1) {
			strWeightTrend = TREND_LIGHT_DOWN;
			if (singleEntry.dblBMIExS < dblUnderweight) {
				strWeightColor = COLOR_NOK;
			} else if (singleEntry.dblBMIExS < dblNormal) {
				strWeightColor = COLOR_NNOK;
			}
		} else if (dblWeightDiff > 0.2) {
			// For rising weight only a high BMI is flagged: above dblObeseI is red, above
			// dblOverweight is orange.
			strWeightTrend = TREND_UP;
			if (singleEntry.dblBMIExS > dblObeseI) {
				strWeightColor = COLOR_NOK;
			} else if (singleEntry.dblBMIExS > dblOverweight) {
				strWeightColor = COLOR_NNOK;
			}
		} else if (dblWeightDiff >= 0.1) {
			strWeightTrend = TREND_LIGHT_UP;
			if (singleEntry.dblBMIExS > dblObeseI) {
				strWeightColor = COLOR_NOK;
			} else if (singleEntry.dblBMIExS > dblOverweight) {
				strWeightColor = COLOR_NNOK;
			}
		} else {
			strWeightTrend = TREND_NO_TREND;
			// With no trend both sides are checked; the high-BMI checks run last, so they decide
			// the color if both ever matched.
			if (singleEntry.dblBMIExS < dblUnderweight) {
				strWeightColor = COLOR_NOK;
			} else if (singleEntry.dblBMIExS < dblNormal) {
				strWeightColor = COLOR_NNOK;
			}
			if (singleEntry.dblBMIExS > dblObeseI) {
				strWeightColor = COLOR_NOK;
			} else if (singleEntry.dblBMIExS > dblOverweight) {
				strWeightColor = COLOR_NNOK;
			}
		}
		final double dblFatDiff = singleEntry.dblFatDiff;

		/* Trend of fat data */
		if (singleEntry.dblEntryFatExS < this.dblEssentialFat) {
			strFatColor = COLOR_NOK;
		} else if (singleEntry.dblEntryFatExS < this.dblAthletes) {
			strFatColor = COLOR_NNOK;
		} else if (singleEntry.dblEntryFatExS <= this.dblAverage) {
			strFatColor = COLOR_OK;
		} else if (singleEntry.dblEntryFatExS <= this.dblAverageObese) {
			strFatColor = COLOR_OK;
		} else if (singleEntry.dblEntryFatExS <= this.dblFatObese) {
			strFatColor = COLOR_NNOK;
		} else {
			strFatColor = COLOR_NOK;
		}
		// Fat change uses the same ±0.1 and ±0.2 buckets as weight.
		if (dblFatDiff < -0.2) {
			strFatTrend = TREND_DOWN;
		} else if (dblFatDiff <= -0.1) {
			strFatTrend = TREND_LIGHT_DOWN;
		} else if (dblFatDiff > 0.2) {
			strFatTrend = TREND_UP;
		} else if (dblFatDiff >= 0.1) {
			strFatTrend = TREND_LIGHT_UP;
		} else {
			strFatTrend = TREND_NO_TREND;
		}

		/* Trend of waist data */
		final double dblWaistDiff = singleEntry.dblWaistDiff;
		// Waist change uses wider outer bounds of ±0.4, so a change of 0.3 is light up here but
		// would be up for weight.
		if (dblWaistDiff < -0.4) {
			strWaistTrend = TREND_DOWN;
		} else if (dblWaistDiff <= -0.1) {
			strWaistTrend = TREND_LIGHT_DOWN;
		} else if (dblWaistDiff > 0.4) {
			strWaistTrend = TREND_UP;
		} else if (dblWaistDiff >= 0.1) {
			strWaistTrend = TREND_LIGHT_UP;
		} else {
			strWaistTrend = TREND_NO_TREND;
		}
		/* Level of body waist */
		final double dblWaistToHeightRatio = singleEntry.dblEntryWaistExS / mUser.getHeight().toDouble();
		// Waist color comes from the ratio of dblEntryWaistExS to the user's height: under 0.40
		// red, under 0.50 green, under 0.60 orange, otherwise red; e.g. 85 over 180 is about 0.47,
		// green. Both values must share a length unit.
		if (dblWaistToHeightRatio < 0.40) {
			strWaistColor = COLOR_NOK;
		} else if (dblWaistToHeightRatio < 0.50) {
			strWaistColor = COLOR_OK;
		} else if (dblWaistToHeightRatio < 0.60) {
			strWaistColor = COLOR_NNOK;
		} else {
			strWaistColor = COLOR_NOK;
		}

		// Example: weight rising by 0.15 with BMI between dblOverweight and dblObeseI yields
		// ic_entries_arrow_lup_orange.
		strWeightResource = "ic_entries_arrow_" + strWeightTrend + "_" + strWeightColor;
		strFatResource = "ic_entries_arrow_" + strFatTrend + "_" + strFatColor;
		strWaistResource = "ic_entries_arrow_" + strWaistTrend + "_" + strWaistColor;

		/* Arrow for showing the weight trend */
		intWeightArrowResID = mContext.getResources().getIdentifier(strWeightResource, "drawable",
				this.mContext.getPackageName());
		bmIconWeightArrow = BitmapFactory.decodeResource(parent.getResources(), intWeightArrowResID);
		ImageView imgWeightTrend = (ImageView) view.findViewById(R.id.TabBodyEntriesWeightTrend);
		imgWeightTrend.setImageBitmap(bmIconWeightArrow);
		// A weight of exactly 0.0 marks an entry without weight, so the arrow is hidden but keeps
		// its space.
		if (singleEntry.dblEntryWeight == 0.0) {
			imgWeightTrend.setVisibility(View.INVISIBLE);
		} else {
			imgWeightTrend.setVisibility(View.VISIBLE);
		}

		/* Arrow for showing the fat trend */
		intFatArrowResID = mContext.getResources()
				.getIdentifier(strFatResource, "drawable", mContext.getPackageName());
		// Fat and waist arrows get their images here, but their visibility is set further down,
		// depending on whether those measures are active.
		bmIconFatArrow = BitmapFactory.decodeResource(parent.getResources(), intFatArrowResID);
		ImageView imgFatTrend = (ImageView) view.findViewById(R.id.TabBodyEntriesFatTrend);
		imgFatTrend.setImageBitmap(bmIconFatArrow);

		/* Arrow for showing the waist trend */
		intWaistArrowResID = mContext.getResources().getIdentifier(strWaistResource, "drawable",
				mContext.getPackageName());
		bmIconWaistArrow = BitmapFactory.decodeResource(parent.getResources(), intWaistArrowResID);
		ImageView imgWaistTrend = (ImageView) view.findViewById(R.id.TabBodyEntriesWaistTrend);
		imgWaistTrend.setImageBitmap(bmIconWaistArrow);

		/* Note */
		int intNoteResID;
		Bitmap bmIconNote;
		// reset icon
		((ImageView) view.findViewById(R.id.TabBodyEntriesNote)).setImageBitmap(null);
		// The note icon appears only for a non-null, non-empty note; the preceding reset keeps an
		// icon from the row's previous entry from lingering.
		if (singleEntry.strNote != null && singleEntry.strNote.length() > 0) {
			intNoteResID = mContext.getResources().getIdentifier("ic_entries_note", "drawable",
					mContext.getPackageName());
			bmIconNote = BitmapFactory.decodeResource(parent.getResources(), intNoteResID);
			((ImageView) view.findViewById(R.id.TabBodyEntriesNote)).setImageBitmap(bmIconNote);
		}

		/* date */
		((TextView) view.findViewById(R.id.TabBodyEntriesDay)).setText(singleEntry.strEntryDay);
		/* time */
		((TextView) view.findViewById(R.id.TabBodyEntriesTime)).setText(singleEntry.strEntryTime);

		TextView teVTabBodyEntriesWeight = (TextView) view.findViewById(R.id.TabBodyEntriesWeight);
		// Zero weight leaves the weight, ExS and BMI cells empty instead of printing 0.
		if (singleEntry.dblEntryWeight == 0.0) {
			teVTabBodyEntriesWeight.setText("");
		} else {
			teVTabBodyEntriesWeight.setText(BigNumber.toString(singleEntry.dblEntryWeight, 1, mBNA));
		}

		// Color is reset to normal first because the view is recycled; the min check runs after
		// the max check, so an entry equal to both extremes, as with a single weighed entry, gets
		// the min color.
		teVTabBodyEntriesWeight.setTextColor(intColorNormal);
		if (singleEntry.dblEntryWeight == this.dblMaxWeight) {
			teVTabBodyEntriesWeight.setTextColor(intColorMax);
		}
		if (singleEntry.dblEntryWeight == this.dblMinWeight) {
			teVTabBodyEntriesWeight.setTextColor(intColorMin);
		}

		// The ExS weight is blank when either the raw weight or the ExS value is exactly 0.0.
		if (singleEntry.dblEntryWeight == 0.0) {
			((TextView) view.findViewById(R.id.TabBodyEntriesWeightExS)).setText("");
		} else if (singleEntry.dblEntryWeightExS == 0.0) {
			((TextView) view.findViewById(R.id.TabBodyEntriesWeightExS)).setText("");
		} else {
			((TextView) view.findViewById(R.id.TabBodyEntriesWeightExS)).setText(BigNumber.toString(
					singleEntry.dblEntryWeightExS, 1, mBNA));
		}

		if (singleEntry.dblEntryWeight == 0.0) {
			((TextView) view.findViewById(R.id.TabBodyEntriesBMI)).setText("");
		} else {
			((TextView) view.findViewById(R.id.TabBodyEntriesBMI)).setText(BigNumber.toString(singleEntry.dblBMI,
					6, mBNA));
		}

		if (singleEntry.dblEntryWeight == 0.0) {
			((TextView) view.findViewById(R.id.TabBodyEntriesBMIExS)).setText("");
		} else {
			((TextView) view.findViewById(R.id.TabBodyEntriesBMIExS)).setText(BigNumber.toString(singleEntry.dblBMIExS,
					6, mBNA));
		}

		TextView teVTabBodyEntriesFat = (TextView) view.findViewById(R.id.TabBodyEntriesFat);

		// When fat tracking is off, both fat cells are removed from layout with GONE while the
		// arrow is only made INVISIBLE.
		if (Preference.isFatDataActive()) {
			if (singleEntry.dblEntryFat == 0.0) {
				teVTabBodyEntriesFat.setText("");
			} else {
				// Fat is formatted as a percentage; its min/max coloring follows the same
				// max-then-min order as weight.
				teVTabBodyEntriesFat.setText(BigNumber.toStringAsPercentageForCSV(singleEntry.dblEntryFat,
						5, mBNA));
			}

			teVTabBodyEntriesFat.setTextColor(intColorNormal);
			if (singleEntry.dblEntryFat == this.dblMaxFat) {
				teVTabBodyEntriesFat.setTextColor(intColorMax);
			}
			if (singleEntry.dblEntryFat == this.dblMinFat) {
				teVTabBodyEntriesFat.setTextColor(intColorMin);
			}

			if (singleEntry.dblEntryFat == 0.0) {
				((TextView) view.findViewById(R.id.TabBodyEntriesFatExS)).setText("");
			} else if (singleEntry.dblEntryFatExS == 0.0) {
				((TextView) view.findViewById(R.id.TabBodyEntriesFatExS)).setText("");
			} else {
				((TextView) view.findViewById(R.id.TabBodyEntriesFatExS)).setText(BigNumber.toStringAsPercentageForCSV(
						singleEntry.dblEntryFatExS, 5, mBNA));
			}

			if (singleEntry.dblEntryFat == 0.0) {
				imgFatTrend.setVisibility(View.INVISIBLE);
			} else {
				imgFatTrend.setVisibility(View.VISIBLE);
			}

		} else {
			teVTabBodyEntriesFat.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.TabBodyEntriesFatExS)).setVisibility(View.GONE);
			imgFatTrend.setVisibility(View.INVISIBLE);
		}

		TextView teVTabBodyEntriesWaist = (TextView) view.findViewById(R.id.TabBodyEntriesWaist);
		// Waist handling mirrors fat: zero means no value, coloring uses dblMaxWaist and
		// dblMinWaist, and the cells are removed when waist tracking is off.
		if (Preference.isWaistDataActive()) {
			if (singleEntry.dblEntryWaist == 0.0) {
				teVTabBodyEntriesWaist.setText("");
			} else {
				teVTabBodyEntriesWaist.setText(BigNumber.toString(singleEntry.dblEntryWaist,
						3, mBNA));
			}

			teVTabBodyEntriesWaist.setTextColor(intColorNormal);
			if (singleEntry.dblEntryWaist == this.dblMaxWaist) {
				teVTabBodyEntriesWaist.setTextColor(intColorMax);
			}
			if (singleEntry.dblEntryWaist == this.dblMinWaist) {
				teVTabBodyEntriesWaist.setTextColor(intColorMin);
			}

			if (singleEntry.dblEntryWaist == 0.0) {
				((TextView) view.findViewById(R.id.TabBodyEntriesWaistExS)).setText("");
			} else if (singleEntry.dblEntryWaistExS == 0.0) {
				((TextView) view.findViewById(R.id.TabBodyEntriesWaistExS)).setText("");
			} else {
				((TextView) view.findViewById(R.id.TabBodyEntriesWaistExS)).setText(BigNumber.toString(
						singleEntry.dblEntryWaistExS, 3, mBNA));
			}

			if (singleEntry.dblEntryWaist == 0.0) {
				imgWaistTrend.setVisibility(View.INVISIBLE);
			} else {
				imgWaistTrend.setVisibility(View.VISIBLE);
			}

		} else {
			teVTabBodyEntriesWaist.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.TabBodyEntriesWaistExS)).setVisibility(View.GONE);
			imgWaistTrend.setVisibility(View.INVISIBLE);
		}

		// In portrait the energy balance is written only when neither fat nor waist is active; in
		// landscape it is always written.
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& !Preference.isFatDataActive() && !Preference.isWaistDataActive()) {
			((TextView) view.findViewById(R.id.TabBodyEntriesEnergyBalance)).setText(BigNumber.toString(
					singleEntry.dblCaloriesBalance, 4, mBNA));
		}
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((TextView) view.findViewById(R.id.TabBodyEntriesEnergyBalance)).setText(BigNumber.toString(
					singleEntry.dblCaloriesBalance, 4, mBNA));

			if (Preference.isFatDataActive()) {
				DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
				// The fat-weight and non-fat-weight columns are filled only in landscape with fat
				// active and a wide enough screen: fat weight needs a width of at least 480
				// pixels, non-fat weight needs 800, or less on a display of at least high density.
				if (dm.widthPixels >= 480) {
					((TextView) view.findViewById(R.id.TabBodyEntriesWeightFat)).setText(BigNumber.toString(
							singleEntry.dblWeightFat, 1, mBNA));
				} else {
					((TextView) view.findViewById(R.id.TabBodyEntriesWeightFat)).setVisibility(View.GONE);
				}

				if (dm.widthPixels >= 800) {
					((TextView) view.findViewById(R.id.TabBodyEntriesWeightNonFat)).setText(BigNumber.toString(
							singleEntry.dblWeightNonFat, 1, mBNA));
				} else if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
					((TextView) view.findViewById(R.id.TabBodyEntriesWeightNonFat)).setText(BigNumber.toString(
							singleEntry.dblWeightNonFat, 1, mBNA));
				} else {
					((TextView) view.findViewById(R.id.TabBodyEntriesWeightNonFat)).setVisibility(View.GONE);
				}
			} else {
				((TextView) view.findViewById(R.id.TabBodyEntriesWeightFat)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.TabBodyEntriesWeightNonFat)).setVisibility(View.GONE);
			}
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every entry row accepts selection and clicks.
		return true;
	}
}
