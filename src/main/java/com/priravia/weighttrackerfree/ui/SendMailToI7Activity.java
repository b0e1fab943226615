/*
 * Opens the user's mail app with a prefilled support message and then closes itself, so it never
 * shows a screen of its own.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.Intent;
import android.os.Bundle;

import com.priravia.base.BaseActivity;
import com.priravia.base.Build;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;

public class SendMailToI7Activity extends BaseActivity {

	private static final String TAG = "SendMailToI7Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When no app accepts the message/rfc822 type, nothing is sent, but finish still runs and
		// the activity simply disappears.
		if (Tools.isIntentAvailable(Intent.ACTION_SEND, "message/rfc822")) {
			Intent intentMailTo = new Intent(Intent.ACTION_SEND);
			intentMailTo.setType("message/rfc822");

			intentMailTo.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@example.com" });
			intentMailTo.putExtra(Intent.EXTRA_SUBJECT, "i7 Weight Tracker Free");
			// The body puts the instruction text, build time and version between two dashed lines.
			intentMailTo.putExtra(Intent.EXTRA_TEXT, "-------\n"
					+ getString(R.string.sendtoi7_body_text_instruction)
					+ Build.getBuildTime() + "\nVersion: "
					+ Build.getVersionName() + "\n-------");
			startActivity(intentMailTo);
		}
		finish();
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
