/*
 * Lets the user view and edit profile data: name, sex, birthday, height, and targets for weight,
 * body fat and waist. Each resume copies the stored values from mUser into the form, converting
 * height, weight and waist to the preferred unit. The date and number dialogs write their results
 * straight into the button labels, which act as the only working copy. The save button parses
 * those labels back into BigNumbers and passes them to mUser.saveUser, closing the screen on
 * success. Analytics record each click, and on stop they record the stored gender and age.
 */
package com.priravia.weighttrackerfree.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priravia.base.BaseActivity;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity to enter the data about the user.
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Names this screen in click analytics and is returned by getTag.
	 */
	private static final String TAG = "PersonalActivity";

	static final int DIALOG_ENTER_HEIGHT_ID = 101;
	static final int DIALOG_ENTER_TARGET_WEIGHT_ID = 102;
	static final int DIALOG_ENTER_TARGET_FAT_ID = 103;
	static final int DIALOG_ENTER_TARGET_WAIST_ID = 104;

	private EditText edTFirstName;
	private EditText edTFamilyName;
	private RadioButton radFemale;
	private RadioButton radMale;
	private Button btnBirthday;
	private Button btnHeight;
	private TextView teVHeightUnit;
	private Button btnTargetWeight;
	private TextView teVTargetWeightUnit;
	private Button btnTargetFat;
	private Button btnTargetWaist;
	private TextView teVTargetWaistUnit;
	private Button btnSavePersonal;
	private ImageButton btnInfo;

	// For user entered data
	private String strFirstName;
	private String strFamilyName;
	private String strSex;
	/**
	 * These BigNumbers only format the loaded values for display; saving builds new ones from the
	 * button text.
	 */
	private BigNumber bnHeight;
	private Long lngBirghday;
	private BigNumber bnTargetWeight;
	private BigNumber bnTargetFat;
	private BigNumber bnTargetWaist;

	/**
	 * Parses the birthday label and formats picked dates; it is the same default date instance
	 * that initActivity uses to write the label, so both sides share one format.
	 */
	private SimpleDateFormat dateFormatEntry;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		dateFormatEntry = (SimpleDateFormat) DateFormat.getDateInstance();

		setContentView(R.layout.lay_activity_personal);

		// Unit types: 2 = height, 1 = weight, 5 = percent, 3 = waist
		bnHeight = new BigNumber(0.0, BigNumber.TYPE_HEIGHT, mBNA);
		bnTargetWeight = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, mBNA);
		bnTargetFat = new BigNumber(0.0, BigNumber.TYPE_FAT, mBNA);
		bnTargetWaist = new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, mBNA);

	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.fade, R.anim.hold);
		super.onResume();

		// Runs on every resume, so after returning from another activity the form again shows the
		// values held in mUser.
		initActivity();
	}

	@Override
	protected void onStop() {

		// Reports the values stored in mUser, not what is currently entered in the form.
		GATracker.trackBasics(this, mGATracker, "Gender: " + mUser.getSex());
		GATracker.trackBasics(this, mGATracker,
				"Age: " + Integer.toString(mUser.getAge()));

		super.onStop();
	}

	private void initActivity() {

		strFirstName = mUser.getFirstName();
		strFamilyName = mUser.getFamilyName();
		strSex = mUser.getSex();
		bnHeight.setNumber(mUser.getHeight());
		// Kept as epoch milliseconds and turned back into a Date for display.
		lngBirghday = mUser.getBirthday().getTime();
		bnTargetWeight.setNumber(mUser.getTargetWeight());
		// Scaled by 100 for editing, e.g. a stored 0.25 shows as 25; this matches the 1 to 99
		// bounds of the fat dialog.
		bnTargetFat.setNumber(mUser.getTargetFat().multiply(100));
		bnTargetWaist.setNumber(mUser.getTargetWaist());

		// Buttons & Fields
		edTFirstName = (EditText) findViewById(R.id.EdTFirstName);
		edTFamilyName = (EditText) findViewById(R.id.EdTName);
		radFemale = (RadioButton) findViewById(R.id.RaDFemale);
		radMale = (RadioButton) findViewById(R.id.RaDMale);
		btnBirthday = (Button) findViewById(R.id.BtnBirthday);
		btnHeight = (Button) findViewById(R.id.BtnHeight);
		teVHeightUnit = (TextView) findViewById(R.id.TeVHeightUnit);
		btnTargetWeight = (Button) findViewById(R.id.BtnTargetWeight);
		teVTargetWeightUnit = (TextView) findViewById(R.id.TeVTargetWeightUnit);
		btnTargetFat = (Button) findViewById(R.id.BtnTargetFat);
		btnTargetWaist = (Button) findViewById(R.id.BtnTargetWaist);
		teVTargetWaistUnit = (TextView) findViewById(R.id.TeVTargetWaistUnit);
		btnSavePersonal = (Button) findViewById(R.id.BtnSavePersonal);
		btnInfo = (ImageButton) findViewById(R.id.BtnInfo);

		// Set values
		edTFirstName.setText(strFirstName);
		edTFamilyName.setText(strFamilyName);
		// Any value other than "F" selects male, so the two radio buttons are always set to
		// opposite states.
		if (strSex.equals("F")) {
			radFemale.setChecked(true);
			radMale.setChecked(false);
		} else {
			radFemale.setChecked(false);
			radMale.setChecked(true);
		}
		Date dateBirthDay = new Date(lngBirghday);
		btnBirthday.setText(DateFormat.getDateInstance().format(dateBirthDay));
		btnBirthday.setOnClickListener(this);
		// Height, weight and waist are shown in the preferred unit with its label beside them; fat
		// is shown scaled as above, without unit conversion.
		btnHeight.setText(bnHeight.convertToMeasureOfPreference().toString());
		btnHeight.setOnClickListener(this);
		teVHeightUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_HEIGHT));
		btnTargetWeight.setText(bnTargetWeight.convertToMeasureOfPreference().toString());
		btnTargetWeight.setOnClickListener(this);
		teVTargetWeightUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT));
		btnTargetFat.setText(bnTargetFat.toString());
		btnTargetFat.setOnClickListener(this);
		btnTargetWaist.setText(bnTargetWaist.convertToMeasureOfPreference().toString());
		btnTargetWaist.setOnClickListener(this);
		teVTargetWaistUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE));
		btnSavePersonal.setOnClickListener(this);
		btnInfo.setOnClickListener(this);

	}

	private DatePickerDialog.OnDateSetListener mDateSetListenerBirthday = new DatePickerDialog.OnDateSetListener() {
		// Starts from the current time and overwrites only year, month and day; monthOfYear is
		// 0-based like Calendar.MONTH, so it is set directly.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Only the label changes; the birthday is read back from this text on save and when
			// the picker is reopened.
			btnBirthday.setText(dateFormatEntry.format(calendar.getTime()));
		}
	};

	// Height
	private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredHeight = new NumberPickerDialog.OnNumberEnteredListener() {
		// Each number listener writes the dialog result into its button, which the next dialog and
		// the save both parse.
		public void onNumberEntered(NumberPickerDialog view, String strNumber) {
			// Save only the string, after the dialog has been closed
			btnHeight.setText(strNumber);
		}
	};

	// TargetWeight
	private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredTargetWeight = new NumberPickerDialog.OnNumberEnteredListener() {
		public void onNumberEntered(NumberPickerDialog view, String strNumber) {
			// Save only the string, after the dialog has been closed
			btnTargetWeight.setText(strNumber);
		}
	};

	// TargetFat
	private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredTargetFat = new NumberPickerDialog.OnNumberEnteredListener() {
		public void onNumberEntered(NumberPickerDialog view, String strNumber) {
			// Save only the string, after the dialog has been closed
			btnTargetFat.setText(strNumber);
		}
	};

	// TargetWaist
	private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredTargetWaist = new NumberPickerDialog.OnNumberEnteredListener() {
		public void onNumberEntered(NumberPickerDialog view, String strNumber) {
			// Save only the string, after the dialog has been closed
			btnTargetWaist.setText(strNumber);
		}
	};

	/**
	 * Dispatches by comparing the clicked view with the stored references, after sending the
	 * view's resource entry name to analytics.
	 */
	@Override
	public void onClick(View v) {

		// Analytics: Button click
		GATracker.trackClick(PersonalActivity.this, mGATracker, PersonalActivity.TAG,
                "Button", getResources().getResourceEntryName(v.getId()));

		// BirthDate
		if (v == btnBirthday) {
			// Reopens the picker on the date currently shown, parsed with the same format used to
			// write it.
			Calendar calendar = Tools.parseCalendar(btnBirthday.getText(), dateFormatEntry);
			DatePickerDialog dpdBirthday = new DatePickerDialog(PersonalActivity.this,
					mDateSetListenerBirthday, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dpdBirthday.show();
			// Height
		} else if (v == btnHeight) {
			// Each number dialog starts from the button text and allows one fraction digit. It
			// accepts min <= value < max on the number as shown, whatever the preferred unit. For
			// height, 249.9 is accepted and 250 is refused.
			NumberPickerDialog dlgHeight = new NumberPickerDialog(PersonalActivity.this,
					mNumberEnteredHeight, new BigNumber(btnHeight.getText().toString(),
							BigNumber.TYPE_HEIGHT, mBNA), getString(R.string.OK),
					getString(R.string.Cancel), 1,
					BigNumber.TYPE_HEIGHT, 1.0, 250.0);
			dlgHeight.show();
			// Target Weight
		} else if (v == btnTargetWeight) {
			// Weight accepts values from 1.0 up to, but not including, 600.0.
			NumberPickerDialog dlgWeight = new NumberPickerDialog(PersonalActivity.this,
					mNumberEnteredTargetWeight, new BigNumber(btnTargetWeight.getText()
							.toString(), BigNumber.TYPE_WEIGHT, mBNA), getString(R.string.OK),
					getString(R.string.Cancel), 1,
					BigNumber.TYPE_WEIGHT, 1.0, 600.0);
			dlgWeight.show();
			// Target Fat
		} else if (v == btnTargetFat) {
			// Fat is bounded from 1.0 to below 99.0, matching the scaled value shown on the
			// button.
			NumberPickerDialog dlgFat = new NumberPickerDialog(PersonalActivity.this,
					mNumberEnteredTargetFat, new BigNumber(btnTargetFat.getText().toString(),
							BigNumber.TYPE_FAT, mBNA), getString(R.string.OK),
					getString(R.string.Cancel), 1,
					BigNumber.TYPE_FAT, 1.0, 99.0);
			dlgFat.show();
			// Target Waist
		} else if (v == btnTargetWaist) {
			// Waist uses the same bounds as height.
			NumberPickerDialog dlgWaist = new NumberPickerDialog(PersonalActivity.this,
					mNumberEnteredTargetWaist, new BigNumber(btnTargetWaist.getText().toString(),
							BigNumber.TYPE_BODYMEASURE, mBNA), getString(R.string.OK),
					getString(R.string.Cancel), 1, BigNumber.TYPE_BODYMEASURE,
					1.0, 250.0);
			dlgWaist.show();
			// Save
		} else if (v == btnSavePersonal) {
			// Force the data to be re-read
			Tools.setDBReRead(true);
			// saveUser works through the activity's database helper, so the helper is attached
			// before the call.
			mUser.setmDbHelper(mDbHelper);
			// Every field is rebuilt from the current widgets; if saveUser returns false, the
			// screen stays open with the form unchanged.
			if (mUser.saveUser(PersonalActivity.this, edTFirstName.getText()
					.toString(), edTFamilyName.getText().toString(), radFemale
					.isChecked(), radMale.isChecked(), btnBirthday.getText()
					.toString(), new BigNumber(btnHeight.getText().toString(),
					BigNumber.TYPE_HEIGHT, mBNA), new BigNumber(btnTargetWeight
					.getText().toString(), BigNumber.TYPE_WEIGHT, mBNA),
					new BigNumber(btnTargetFat.getText().toString(),
							BigNumber.TYPE_FAT, mBNA), new BigNumber(btnTargetWaist
							.getText().toString(), BigNumber.TYPE_BODYMEASURE, mBNA))) {
				Toast.makeText(PersonalActivity.this, R.string.UserSaved, Toast.LENGTH_LONG)
						.show();

				// Closing returns to the previous screen, and onStop then reports the newly stored
				// gender and age.
				finish();
			} else {
				Toast.makeText(PersonalActivity.this, R.string.UserNotSaved, Toast.LENGTH_LONG)
						.show();
			}
		} else if (v == btnInfo) {
			// Tools.startInfoActivity builds the intent for the info screen from the
			// InfoPersonalActivity string.
			startActivity(Tools.startInfoActivity(R.string.InfoPersonalActivity));
		}
	}

	@Override
	protected String getTag() {
		// Supplies the tag that BaseActivity asks for.
		return TAG;
	}
}
