/*
 * Shows the about screen as a preference screen built from the infoabout XML resource, supplying
 * its fixed tag to the base activity.
 */
package com.priravia.weighttrackerfree.ui;

import android.os.Bundle;

import com.priravia.base.BasePreferenceActivity;
import com.priravia.weighttrackerfree.R;

public class InfoAboutActivity extends BasePreferenceActivity
{
    private static final String TAG = "InfoAboutActivity";

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.infoabout);
    }
}
