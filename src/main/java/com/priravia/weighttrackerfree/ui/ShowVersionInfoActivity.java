/*
 * Shows the app's version name and build time in two read-only fields and loads an HTML update log
 * from the app's assets into a WebView.
 */
package com.priravia.weighttrackerfree.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import com.priravia.base.BaseActivity;
import com.priravia.base.Build;
import com.priravia.weighttrackerfree.R;

public class ShowVersionInfoActivity extends BaseActivity {
	private static final String TAG = "ShowVersionInfoActivity";

	private EditText edTVersion;
	private EditText edTBuilt;
	private WebView weVUpdateLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set xml file
		setContentView(R.layout.lay_activity_versioninfo);

		// get views
		edTVersion = (EditText) findViewById(R.id.EdTVersion);
		edTBuilt = (EditText) findViewById(R.id.EdTBuilt);
		weVUpdateLog = (WebView) findViewById(R.id.WeVUpdateLog);

		String strUrl = "file:///android_asset/Info/"
				+ getString(R.string.InfoUpdateLog) + ".html";

		// Version
		edTVersion.setText(Build.getVersionName());
		// Disabling the field keeps the value visible but not editable.
		edTVersion.setEnabled(false);

		// Built date
		edTBuilt.setText(Build.getBuildTime());
		edTBuilt.setEnabled(false);

		// WebView
		weVUpdateLog.setBackgroundColor(Color.TRANSPARENT);

		weVUpdateLog.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);

		weVUpdateLog.loadUrl(strUrl);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

}
