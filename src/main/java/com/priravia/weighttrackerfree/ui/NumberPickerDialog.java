/*
 * Shows a keypad dialog whose title doubles as the entry field. The constructor formats the
 * starting BigNumber into mDialogTitle, builds the keypad from a layout and routes every key
 * through updateEnteredNumber. That method edits the text and checks it against the min/max range
 * and the allowed number of fraction digits. It then either commits the text into mNumber and the
 * title, or restores the previous text. The positive button hands mNumber's string form to the
 * OnNumberEnteredListener, while the negative button only closes the dialog.
 */
package com.priravia.weighttrackerfree.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.weighttrackerfree.R;

import java.math.BigDecimal;

/**
 * Custom alert dialog for entering a number. Provides ten buttons (one for each
 * digit 0..9), a decimal point button plus a "C" button to correct (delete) the
 * last entered digit.
 */
public class NumberPickerDialog extends AlertDialog implements View.OnClickListener {

	/**
	 * Receives mNumber.toString(), which is the BigNumber's own formatting rather than the raw
	 * typed text.
	 */
	public interface OnNumberEnteredListener {
		void onNumberEntered(NumberPickerDialog view, String strNumber);
	}

	/**
	 * While true, the next digit key clears the shown value first, so typing starts fresh instead
	 * of appending to the preset number; every key press sets it to false.
	 */
	private Boolean mfirstTimeButtonPressed = true;

	private Context mContext;
	private BigNumberAdapter mBNA;
	private OnNumberEnteredListener mOnNumberEnteredListener;

	private BigNumber mNumber;

	/**
	 * Serves as the edit buffer: key presses build this string, and it is parsed again after each
	 * change.
	 */
	private String mDialogTitle; // Only the number, without the unit
									// description
	private String mPositiveText;
	private String mNegativeText;

	private String mUnitDescription;

	/**
	 * Most digits allowed after the decimal point; a key that would exceed it is rejected.
	 */
	private int mNOfFractions;

	// For the validation
	private double mMinValue;
	/**
	 * In the range check mMinValue is inclusive and mMaxValue is exclusive.
	 */
	private double mMaxValue;

	protected NumberPickerDialog(Context context) {
		super(context);
	}

	public NumberPickerDialog(Context context,
			OnNumberEnteredListener callback, BigNumber bnInNumber,
			String strPositiveText, String strNegativeText, int intNOfFractions,
			int intUnitID, double dblMinValue, double dblMaxValue) {
		super(context);

		mContext = context;
		mBNA = new BigNumberAdapter(mContext);
		mOnNumberEnteredListener = callback;

		mNumber = bnInNumber;
		// Seeds the edit buffer with the starting value, formatted to the allowed number of
		// fraction digits.
		mDialogTitle = mNumber.toString(intNOfFractions);
		mPositiveText = strPositiveText;
		mNegativeText = strNegativeText;
		mNOfFractions = intNOfFractions;

		mMinValue = dblMinValue;
		mMaxValue = dblMaxValue;

		mUnitDescription = mBNA.getPreferenceUnitDescription(intUnitID);

		setTitle(mDialogTitle + " " + mUnitDescription);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.number_picker_dialog, null);
		setView(view);

		Button btnDigit0 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit0);
		btnDigit0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("0");
			}
		});
		Button btnDigit1 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit1);
		btnDigit1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("1");
			}
		});
		Button btnDigit2 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit2);
		btnDigit2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("2");
			}
		});
		Button btnDigit3 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit3);
		btnDigit3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("3");
			}
		});
		Button btnDigit4 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit4);
		btnDigit4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("4");
			}
		});
		Button btnDigit5 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit5);
		btnDigit5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("5");
			}
		});
		Button btnDigit6 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit6);
		btnDigit6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("6");
			}
		});
		Button btnDigit7 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit7);
		btnDigit7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("7");
			}
		});
		Button btnDigit8 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit8);
		btnDigit8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("8");
			}
		});
		Button btnDigit9 = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigit9);
		btnDigit9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("9");
			}
		});
		Button btnBack = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigitBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber("C");
			}
		});
		Button btnDecPoint = (Button) view
				.findViewById(R.id.NumPickDialogBtnDigitDecimalPoint);
		// The key label and the appended character both come from getDecimalPoint(), so the typed
		// symbol is the one the later indexOf checks look for.
		btnDecPoint.setText(mNumber.getDecimalPoint());
		btnDecPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateEnteredNumber(mNumber.getDecimalPoint());
			}
		});

		DialogInterface.OnClickListener mOnClickListenerOK = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				notifyNumberEntered();
			}
		};
		// Only the positive button reports a value; AlertDialog closes itself after either button.
		setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText,
				mOnClickListenerOK);

		DialogInterface.OnClickListener mOnClickListenerCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		};
		setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText,
				mOnClickListenerCancel);
	}

	/**
	 * Applies one key to the buffer, then validates it. Example with min 1.0, max 250.0 and one
	 * fraction: starting from 70.0, pressing 2 gives "2" and 5 gives "25". Pressing 0 then gives
	 * "250", which is not below 250, so the buffer returns to "25".
	 */
	private void updateEnteredNumber(String pressedButton) {

		// Save the current value
		String strDialogTitleBefore = mDialogTitle;

		// Decimal point
		if (pressedButton.equals(mNumber.getDecimalPoint())) {
			if (mDialogTitle.length() == 0) {
				// A point on an empty buffer gets a leading zero, so the buffer reads 0 and a
				// point rather than a bare point.
				mDialogTitle = "0" + mNumber.getDecimalPoint();
			} else {
				// Check if it was already pressed
				if (mDialogTitle.indexOf(mNumber.getDecimalPoint()) == -1) {
					// A second point is ignored, so the buffer never holds more than one.
					mDialogTitle = mDialogTitle + pressedButton;
				}
			}
		} else if (pressedButton.equals("C")) {
			if (mDialogTitle.length() > 0) {
				// Removes one character, digit or point; removing the last one leaves an empty
				// buffer.
				mDialogTitle = mDialogTitle.substring(0,
						mDialogTitle.length() - 1);
			}
		} else {
			// Replace current value if this is the first button pushed
			if (mfirstTimeButtonPressed) {
				mDialogTitle = "";
			}

			mDialogTitle = mDialogTitle + pressedButton;
		}

		// An empty buffer skips validation and mNumber keeps its last accepted value; the title
		// shows only the unit.
		if (mDialogTitle.length() == 0) {
			setTitle(mDialogTitle + " " + mUnitDescription);
			mfirstTimeButtonPressed = false;
		} else {
			int intNofFractions;

			// Validate range
			BigNumber bnTestValue = new BigNumber(mDialogTitle, BigNumber.TYPE_UNDEFINED, mBNA);
			// The check runs on the candidate text before mNumber changes, so a rejected key
			// leaves mNumber untouched.
			BigDecimal bdTestValue = bnTestValue.toBigDecimal();

			// Accept only if value is ok
			if (bdTestValue.doubleValue() < mMaxValue
					&& bdTestValue.doubleValue() >= mMinValue) {

				// Calculate the number of fractions
				if (mDialogTitle.indexOf(mNumber.getDecimalPoint()) > 0) {
					intNofFractions = mDialogTitle.length()
							- (mDialogTitle.indexOf(mNumber.getDecimalPoint()) + 1);
				} else {
					intNofFractions = 0;
				}

				// With one allowed fraction, "72.35" is rejected and the buffer goes back to
				// "72.3".
				if (intNofFractions <= mNOfFractions) {
					mNumber.setNumber(mDialogTitle);
					setTitle(mDialogTitle + " " + mUnitDescription);

				} else {
					// Restore
					mDialogTitle = strDialogTitleBefore;
				}
			} else {
				// Restore
				mDialogTitle = strDialogTitleBefore;
			}
			// Cleared even when the key was rejected, so after a refused first digit the next
			// digits append to the restored starting value.
			mfirstTimeButtonPressed = false;
		}

	}

	/**
	 * Keys use their own anonymous listeners, so this interface method does nothing.
	 */
	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void notifyNumberEntered() {
		// No callback fires when the buffer was emptied with C, even though mNumber still holds
		// the last accepted value.
		if (mOnNumberEnteredListener != null && mDialogTitle.length() > 0) {
			mOnNumberEnteredListener.onNumberEntered(this, mNumber.toString());
		}
	}

	/**
	 * Replaces the buffer, the unit description and mNumber; the visible title does not change
	 * here, and the fraction limit and range stay as constructed.
	 */
	public void setDialogTitle(String strDialogTitle, int intUnitID) {
		mUnitDescription = mBNA.getPreferenceUnitDescription(intUnitID);
		mDialogTitle = strDialogTitle;
		mNumber = new BigNumber(strDialogTitle, intUnitID, mBNA);
	}

	/**
	 * Passing true makes the next digit overwrite the buffer instead of appending to it.
	 */
	public void setFirstTimeButtonPressed(boolean mfirstTimeButtonPressed) {
		this.mfirstTimeButtonPressed = mfirstTimeButtonPressed;
	}

}
