/*
 * Shows one bundled HTML help page in a full-screen WebView, picking the asset file from a topic
 * string resource and an optional subtopic number. Back steps through pages visited in the WebView
 * before leaving the activity.
 */
package com.priravia.weighttrackerfree.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priravia.base.BaseActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

//This class displays a html help file stored in assets/Info
public class InfoActivity extends BaseActivity
{
    private static final String TAG = "InfoActivity";

    private WebView webView;

    private String mUrl = "";
    private String mSubPage = "";

	@Override
	protected String getTag() {
		// Appending the page path gives each help page its own tag, for example
		// "InfoActivity/X-03".
		return TAG + mSubPage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		webView = new WebView(this);
		// Links between the help pages open here, so Back can step back through them.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		// Topic is a string resource id whose text names the page. A missing SubTopic reads as 0
		// and selects the page without a suffix.
		int intTopic = getIntent().getExtras().getInt("Topic");
		int intSubTopic = getIntent().getExtras().getInt("SubTopic");

		DecimalFormat df = new DecimalFormat("00", new DecimalFormatSymbols(Locale.US));
		if (intSubTopic > 0)
		{
			// Padded to two digits with US symbols: subtopic 3 with topic text "X" loads
			// Info/X-03.html.
			String strSubTopic = df.format(intSubTopic);
			mUrl = "file:///android_asset/Info/"+getString(intTopic)+"-"+strSubTopic+".html";
			mSubPage = "/"+getString(intTopic)+"-"+strSubTopic;
		}
		else
		{
			mUrl = "file:///android_asset/Info/"+getString(intTopic)+".html";
			mSubPage = "/"+getString(intTopic);
		}		
		
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		
		webView.loadUrl(mUrl);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRC;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            bRC = true;
        }
        else
        {
        	bRC = super.onKeyDown(keyCode, event);
        }
            
        return bRC;
    }
}
