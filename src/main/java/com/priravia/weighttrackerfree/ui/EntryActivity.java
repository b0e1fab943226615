/*
 * Screen for creating or editing one weight record with weight, fat, waist and a note. onCreate
 * reads the mode from the starting intent. initActivity then binds and wires the views, and
 * prepareActivity fills the buttons from the last recorded statistics or from the row being
 * edited. From then on the button texts are the working values: steppers, number pickers, date and
 * time pickers and speech recognition all rewrite them. Save parses those texts, converts them to
 * the internal measure and writes the row through the database helper. It returns the starting
 * intent with the datetime from which statistics must be recalculated.
 */
package com.priravia.weighttrackerfree.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.priravia.access.withings.Utils;
import com.priravia.base.BaseActivity;
import com.priravia.base.Preference;
import com.priravia.base.analytics.GATracker;
import com.priravia.base.infotype.BigNumber;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.Statistics;
import com.priravia.weighttrackerfree.User;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One onClick handles every button; it tells them apart by comparing the clicked view with the
 * fields bound in initActivity.
 */
public class EntryActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Extra keys read from the starting intent: the user id and datetime pick the row to edit, and
     * the request code picks new or edit mode.
     */
    public static final String BUNDLE_KEY_ENTRY_TO_EDIT_USER_ID = "EntryToEditUserId";
    public static final String BUNDLE_KEY_ENTRY_TO_EDIT_DATETIME = "EntryToEditDateTime";
    public static final String BUNDLE_KEY_REQUEST_CODE = "EntryActivityRequestCode";
    /**
     * Key of the result extra holding the earliest datetime whose statistics need recalculating;
     * Save puts it into the starting intent and returns it with RESULT_OK.
     */
    public static final String DATE_TO_START_RECALC = "DateToStartRecalc";

    // UI Globals.
    public static final int REQUEST_CODE_FOR_VOICE_RECOGNITION = 2001;
    /**
     * Keys under which onSaveInstanceState stores the displayed texts and onRestoreInstanceState
     * puts them back.
     */
    public static final String BUNDLE_KEY_DATE_ENTRY = "DateEntry";
    public static final String BUNDLE_KEY_TIME_ENTRY = "TimeEntry";
    public static final String BUNDLE_KEY_WEIGHT_ENTRY = "WeightEntry";
    public static final String BUNDLE_KEY_FAT_ENTRY = "FatEntry";
    public static final String BUNDLE_KEY_WAIST_ENTRY = "WaistEntry";
    public static final String BUNDLE_KEY_NOTE_ENTRY = "NoteEntry";
    public static final String BUNDLE_KEY_VALUE_TO_RECOGNIZE = "ValueToRecognize";
    /**
     * Default-locale date and time formatters. The same instances write the button texts and later
     * parse them back, both when a picker opens and when Save builds the timestamp, so the two
     * directions agree.
     */
    private SimpleDateFormat dateFormatEntry;
    private SimpleDateFormat timeFormatEntry;
    private TextView teVDialogTitle;
    /**
     * The date, time, weight, fat and waist buttons hold the working values as text; no member
     * mirrors them until Save parses them.
     */
    private Button btnDateEntry;
    private Button btnTimeEntry;
    private ImageButton btnWeightEntryDownUnit;
    private ImageButton btnWeightEntryDownFraction;
    private Button btnWeightEntry;
    private TextView teVWeightEntryUnit;
    private ImageButton btnWeightEntryUpFraction;
    private ImageButton btnWeightEntryUpUnit;
    private ImageButton btnWeightEntryVoice;
    private ImageButton btnWeightEntryDelete;
    /**
     * Container of the fat row; initActivity sets its children to GONE when fat data is turned
     * off.
     */
    private RelativeLayout reLFatEntry;
    private TextView teVFatEntryLabel;
    private ImageButton btnFatEntryDownUnit;
    private ImageButton btnFatEntryDownFraction;
    private Button btnFatEntry;
    private TextView teVFatEntryUnit;
    private ImageButton btnFatEntryUpFraction;
    private ImageButton btnFatEntryUpUnit;
    private ImageButton btnFatEntryVoice;
    private ImageButton btnFatEntryDelete;
    /**
     * Container of the waist row, hidden the same way when waist data is turned off.
     */
    private RelativeLayout reLWaistEntry;
    private TextView teVWaistEntryLabel;
    private ImageButton btnWaistEntryDownUnit;
    private ImageButton btnWaistEntryDownFraction;
    private Button btnWaistEntry;
    private TextView teVWaistEntryUnit;
    private ImageButton btnWaistEntryUpFraction;
    private ImageButton btnWaistEntryUpUnit;
    private ImageButton btnWaistEntryVoice;
    private ImageButton btnWaistEntryDelete;
    private EditText edtNoteEntry;
    private Button btnSaveEntry;
    private Button btnCancelSaveEntry;
    /**
     * Shared statistics object, refreshed before the last recorded values are read for a new
     * entry.
     */
    private Statistics mStatistics;
    // Data Globals.
    public static final int REQUEST_CODE_NEW_ENTRY = 1;
    public static final int REQUEST_CODE_EDIT_ENTRY = 2;
    /**
     * Default used when the intent carries no request code; no loading, saving or cancelling
     * branch matches it.
     */
    public static final int REQUEST_CODE_MISSING = 9;
    private int mRequestCode;
    private String mDialogTitle;
    /**
     * Filled only in edit mode. mEntryDateTime is also compared with the edited timestamp on Save
     * to choose between updating the row in place and moving it.
     */
    private int mEntryUserID;
    private long mEntryDateTime;
    /**
     * Values loaded in prepareActivity; Save overwrites them from the button texts before writing.
     */
    private BigNumber mEntryWeight;
    private BigNumber mEntryFat;
    private BigNumber mEntryWaist;
    private String mEntryNote;
    /**
     * Target of the pending voice result, one of "Weight", "Fat" or "Waist". It is set before the
     * recognizer starts and read in onActivityResult.
     */
    private String mValueToRecognize;
    private static final String TAG = "EntryActivity";
    /**
     * True when at least one activity answers the speech-recognition intent; it decides whether
     * the voice buttons get listeners.
     */
    private boolean blSpeechRecognitionEnabled;
    /**
     * Starts from the current calendar and replaces only year, month and day. Calendar and
     * DatePicker both count months from 0, so monthOfYear passes straight through. Only the date
     * part is formatted, so the current time of day the calendar carries never shows.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListenerDateEntry = new DatePickerDialog.OnDateSetListener(){

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            btnDateEntry.setText(dateFormatEntry.format(calendar.getTime()));
        }
    };
    /**
     * Sets hour and minute on the current calendar and clears seconds and milliseconds. Only the
     * time part is formatted, so the date the calendar carries does not matter.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListenerTimeEntry = new TimePickerDialog.OnTimeSetListener(){
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            btnTimeEntry.setText(timeFormatEntry.format(calendar.getTime()));
        }
    };
    /**
     * The number-picker callbacks copy the entered string unchanged into their button; parsing
     * waits until a stepper or Save reads the text.
     */
    private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredEntryWeight = new NumberPickerDialog.OnNumberEnteredListener(){

        @Override
        public void onNumberEntered(NumberPickerDialog view,
                                    String strNumber)
        {
            btnWeightEntry.setText(strNumber);
        }
    };
    private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredEntryFat = new NumberPickerDialog.OnNumberEnteredListener(){

        @Override
        public void onNumberEntered(NumberPickerDialog view,
                                    String strNumber)
        {
            btnFatEntry.setText(strNumber);
        }
    };
    private NumberPickerDialog.OnNumberEnteredListener mNumberEnteredEntryWaist = new NumberPickerDialog.OnNumberEnteredListener(){

        @Override
        public void onNumberEntered(NumberPickerDialog view,
                                    String strNumber)
        {
            btnWaistEntry.setText(strNumber);
        }
    };

    /**
     * Initialization of the activity
     * Loading and initialization of UI
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read the request from the intent
        Bundle bndl = getIntent().getExtras();

        // Without the extra the mode becomes REQUEST_CODE_MISSING, which leaves the title null and
        // makes prepareActivity load nothing.
        mRequestCode = bndl.getInt(BUNDLE_KEY_REQUEST_CODE, REQUEST_CODE_MISSING);

        // The statistics object is tied to the database helper inherited from BaseActivity and is
        // refreshed before use.
        mStatistics = Statistics.getInstance(this, mDbHelper);
        mStatistics.refreshStatistics();

        if (mRequestCode == REQUEST_CODE_NEW_ENTRY)
        {
            mDialogTitle = getString(R.string.NewEntry);
        }
        else if (mRequestCode == REQUEST_CODE_EDIT_ENTRY)
        {
            mDialogTitle = getString(R.string.EditEntry);
            // The user id and datetime read here identify the row prepareActivity fetches; missing
            // extras fall back to 0.
            mEntryUserID = bndl.getInt(BUNDLE_KEY_ENTRY_TO_EDIT_USER_ID, 0);
            mEntryDateTime = bndl.getLong(BUNDLE_KEY_ENTRY_TO_EDIT_DATETIME, 0);
        }
        // The formatters must exist before initActivity, because prepareActivity formats the date
        // and time with them.
        dateFormatEntry = (SimpleDateFormat) DateFormat.getDateInstance();
        timeFormatEntry = (SimpleDateFormat) DateFormat.getTimeInstance();
        // The layout must be set before initActivity, whose findViewById calls look up views in
        // it.
        setContentView(R.layout.lay_activity_entry);
        initActivity();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Android calls this after onCreate, so the texts restored here replace what
        // prepareActivity filled in. Each one is applied only when the bundle holds it.
        if (savedInstanceState != null)
        {
            String strDate = savedInstanceState.getString(BUNDLE_KEY_DATE_ENTRY);
            if (strDate != null)
            {
                btnDateEntry.setText(strDate);
            }
            String strTime = savedInstanceState.getString(BUNDLE_KEY_TIME_ENTRY);
            if (strTime != null)
            {
                btnTimeEntry.setText(strTime);
            }
            String strWeight = savedInstanceState.getString(BUNDLE_KEY_WEIGHT_ENTRY);
            if (strWeight != null)
            {
                btnWeightEntry.setText(strWeight);
            }
            String strFat = savedInstanceState.getString(BUNDLE_KEY_FAT_ENTRY);
            if (strFat != null)
            {
                btnFatEntry.setText(strFat);
            }
            String strWaist = savedInstanceState.getString(BUNDLE_KEY_WAIST_ENTRY);
            if (strWaist != null)
            {
                btnWaistEntry.setText(strWaist);
            }
            String strNote = savedInstanceState.getString(BUNDLE_KEY_NOTE_ENTRY);
            if (strNote != null)
            {
                edtNoteEntry.setText(strNote);
            }
            // Restored so that a voice result arriving after the activity is recreated still goes
            // to the field chosen before recognition started.
            mValueToRecognize = savedInstanceState.getString(BUNDLE_KEY_VALUE_TO_RECOGNIZE);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The button texts are saved rather than the member fields, because Save reads its values back
     * from those texts; so is the field that a pending voice result goes to. The null checks cover
     * a state save that happens before initActivity has bound the views.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (btnDateEntry != null)
            outState.putString(BUNDLE_KEY_DATE_ENTRY, btnDateEntry.getText().toString());
        if (btnTimeEntry != null)
            outState.putString(BUNDLE_KEY_TIME_ENTRY, btnTimeEntry.getText().toString());
        if (btnWeightEntry != null)
            outState.putString(BUNDLE_KEY_WEIGHT_ENTRY, btnWeightEntry.getText().toString());
        if (btnFatEntry != null)
            outState.putString(BUNDLE_KEY_FAT_ENTRY, btnFatEntry.getText().toString());
        if (btnWaistEntry != null)
            outState.putString(BUNDLE_KEY_WAIST_ENTRY, btnWaistEntry.getText().toString());
        if (edtNoteEntry != null)
            outState.putString(BUNDLE_KEY_NOTE_ENTRY, edtNoteEntry.getText().toString());
        // Stored even when null, since no voice input may have been started yet.
        outState.putString(BUNDLE_KEY_VALUE_TO_RECOGNIZE, mValueToRecognize);
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds every view, wires listeners according to the speech and preference checks, then fills
     * the fields. It must run after setContentView.
     */
    private void initActivity()
    {
        // Disable voice input if no speech recognizer is installed
        PackageManager pm = this.getPackageManager();
        // Queries, with flags 0, for activities that handle ACTION_RECOGNIZE_SPEECH; an empty list
        // means no recognizer is installed.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0)
        {
            blSpeechRecognitionEnabled = true;
        }
        else
        {
            blSpeechRecognitionEnabled = false;
        }

        // Bind the views of lay_activity_entry.xml
        teVDialogTitle = (TextView) findViewById(R.id.TeVDialogTitle);
        btnDateEntry = (Button) findViewById(R.id.BtnDateEntry);
        btnDateEntry.setOnClickListener(this);
        btnTimeEntry = (Button) findViewById(R.id.BtnTimeEntry);
        btnTimeEntry.setOnClickListener(this);
        btnWeightEntryDownUnit = (ImageButton) findViewById(R.id.BtnWeightEntryDownUnit);
        btnWeightEntryDownUnit.setOnClickListener(this);
        btnWeightEntryDownFraction = (ImageButton) findViewById(R.id.BtnWeightEntryDownFraction);
        btnWeightEntryDownFraction.setOnClickListener(this);
        btnWeightEntry = (Button) findViewById(R.id.BtnWeightEntry);
        btnWeightEntry.setOnClickListener(this);
        teVWeightEntryUnit = (TextView) findViewById(R.id.TeVWeightEntryUnit);
        btnWeightEntryUpFraction = (ImageButton) findViewById(R.id.BtnWeightEntryUpFraction);
        btnWeightEntryUpFraction.setOnClickListener(this);
        btnWeightEntryUpUnit = (ImageButton) findViewById(R.id.BtnWeightEntryUpUnit);
        btnWeightEntryUpUnit.setOnClickListener(this);
        btnWeightEntryVoice = (ImageButton) findViewById(R.id.BtnWeightEntryVoice);
        // Without a recognizer the voice button gets no listener and is disabled, so it cannot
        // start recognition.
        if (blSpeechRecognitionEnabled)
        {
            btnWeightEntryVoice.setOnClickListener(this);
            btnWeightEntryVoice.setEnabled(true);
        }
        else
        {
            btnWeightEntryVoice.setEnabled(false);
        }
        btnWeightEntryDelete = (ImageButton) findViewById(R.id.BtnWeightEntryDelete);
        btnWeightEntryDelete.setOnClickListener(this);
        reLFatEntry = (RelativeLayout) findViewById(R.id.ReLFatEntry);
        teVFatEntryLabel = (TextView) findViewById(R.id.TeVFatEntryLabel);
        btnFatEntryDownUnit = (ImageButton) findViewById(R.id.BtnFatEntryDownUnit);
        btnFatEntryDownUnit.setOnClickListener(this);
        btnFatEntryDownFraction = (ImageButton) findViewById(R.id.BtnFatEntryDownFraction);
        btnFatEntryDownFraction.setOnClickListener(this);
        btnFatEntry = (Button) findViewById(R.id.BtnFatEntry);
        // The fat value button has no listener yet; it, the voice button and the delete button are
        // wired only inside the active branch below. The steppers are wired regardless but
        // disappear with the row when fat data is off.
        teVFatEntryUnit = (TextView) findViewById(R.id.TeVFatEntryUnit);
        btnFatEntryUpFraction = (ImageButton) findViewById(R.id.BtnFatEntryUpFraction);
        btnFatEntryUpFraction.setOnClickListener(this);
        btnFatEntryUpUnit = (ImageButton) findViewById(R.id.BtnFatEntryUpUnit);
        btnFatEntryUpUnit.setOnClickListener(this);
        btnFatEntryVoice = (ImageButton) findViewById(R.id.BtnFatEntryVoice);
        btnFatEntryDelete = (ImageButton) findViewById(R.id.BtnFatEntryDelete);
        // When fat data is off, setVisibility sets the row's children to GONE rather than the
        // RelativeLayout itself.
        if (Preference.isFatDataActive())
        {
            setVisibility(reLFatEntry, View.VISIBLE);
            if (blSpeechRecognitionEnabled)
            {
                btnFatEntryVoice.setOnClickListener(this);
                btnFatEntryVoice.setEnabled(true);
            }
            else
            {
                btnFatEntryVoice.setEnabled(false);
            }
            btnFatEntry.setOnClickListener(this);
            btnFatEntryDelete.setOnClickListener(this);
        }
        else
        {
            setVisibility(reLFatEntry, View.GONE);
        }
        reLWaistEntry = (RelativeLayout) findViewById(R.id.ReLWaistEntry);
        teVWaistEntryLabel = (TextView) findViewById(R.id.TeVWaistEntryLabel);
        btnWaistEntryDownUnit = (ImageButton) findViewById(R.id.BtnWaistEntryDownUnit);
        btnWaistEntryDownUnit.setOnClickListener(this);
        btnWaistEntryDownFraction = (ImageButton) findViewById(R.id.BtnWaistEntryDownFraction);
        btnWaistEntryDownFraction.setOnClickListener(this);
        btnWaistEntry = (Button) findViewById(R.id.BtnWaistEntry);
        teVWaistEntryUnit = (TextView) findViewById(R.id.TeVWaistEntryUnit);
        btnWaistEntryUpFraction = (ImageButton) findViewById(R.id.BtnWaistEntryUpFraction);
        btnWaistEntryUpFraction.setOnClickListener(this);
        btnWaistEntryUpUnit = (ImageButton) findViewById(R.id.BtnWaistEntryUpUnit);
        btnWaistEntryUpUnit.setOnClickListener(this);
        btnWaistEntryVoice = (ImageButton) findViewById(R.id.BtnWaistEntryVoice);
        btnWaistEntryDelete = (ImageButton) findViewById(R.id.BtnWaistEntryDelete);
        edtNoteEntry = (EditText) findViewById(R.id.EdTNoteEntry);
        // Same rule for the waist row: its value, voice and delete buttons respond only when waist
        // data is active.
        if (Preference.isWaistDataActive())
        {
            setVisibility(reLWaistEntry, View.VISIBLE);
            if (blSpeechRecognitionEnabled)
            {
                btnWaistEntryVoice.setOnClickListener(this);
                btnWaistEntryVoice.setEnabled(true);
            }
            else
            {
                btnWaistEntryVoice.setEnabled(false);
            }
            btnWaistEntry.setOnClickListener(this);
            btnWaistEntryDelete.setOnClickListener(this);
        }
        else
        {
            setVisibility(reLWaistEntry, View.GONE);
        }
        edtNoteEntry = (EditText) findViewById(R.id.EdTNoteEntry);
        btnSaveEntry = (Button) findViewById(R.id.BtnSaveEntry);
        btnSaveEntry.setOnClickListener(this);
        btnCancelSaveEntry = (Button) findViewById(R.id.BtnCancelSaveEntry);
        btnCancelSaveEntry.setOnClickListener(this);

        // Load last entered or specific entry to edit
        prepareActivity();
    }

    /**
     * Prepares the view, loads last or specific entry to edit
     */
    public void prepareActivity()
    {
        // The title was chosen in onCreate from the request code.
        teVDialogTitle.setText(mDialogTitle); // We know it here already
        if (mRequestCode == REQUEST_CODE_NEW_ENTRY)
        {
            // New entry: date and time start at now, and the measurements at the last recorded
            // values.
            Calendar calendar = Calendar.getInstance();
            Date datNow = calendar.getTime();

            // Load values of last entry
            mStatistics.refreshStatistics(); // Get last recorded values

            // Copies the last recorded weight; the text shown below is converted to the unit of
            // preference.
            mEntryWeight = new BigNumber(mStatistics.getLastValue("weight"));
            // Fat is kept as a fraction and shown as a percentage, so the last value is multiplied
            // by 100: 0.253 shows as 25.3.
            mEntryFat = new BigNumber(mStatistics.getLastValue("fat").toDouble() * 100d,
                                      BigNumber.TYPE_FAT,
                                      mBNA);
            mEntryWaist = new BigNumber(mStatistics.getLastValue("waist"));
            mEntryNote = "";

            // Show values of last entry
            btnDateEntry.setText(dateFormatEntry.format(datNow));
            btnTimeEntry.setText(timeFormatEntry.format(datNow));
            btnWeightEntry.setText(mEntryWeight.convertToMeasureOfPreference().toString());
            teVWeightEntryUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT));
            // Fat is a percentage and is shown without unit conversion, while weight and waist get
            // the unit of preference and its label.
            btnFatEntry.setText(mEntryFat.toString());
            btnWaistEntry.setText(mEntryWaist.convertToMeasureOfPreference().toString());
            teVWaistEntryUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE));
            edtNoteEntry.setText(mEntryNote);
        }
        else if (mRequestCode == REQUEST_CODE_EDIT_ENTRY)
        {
            // Read the entry to edit
            Cursor curEntryToEdit = mDbHelper.fetchWeightEntry(mEntryUserID, mEntryDateTime);
            // The cursor is managed only while it is read, then released and closed below, whether
            // or not a row was found.
            startManagingCursor(curEntryToEdit);
            // When no row matches, the buttons keep whatever text the layout gives them.
            if (curEntryToEdit.getCount() > 0) // Should only be the case...
            {
                curEntryToEdit.moveToFirst();

                // Load values of entry
                mEntryWeight = new BigNumber(curEntryToEdit.getDouble(curEntryToEdit.getColumnIndex("weight")),
                                             BigNumber.TYPE_WEIGHT,
                                             mBNA);
                mEntryFat = new BigNumber(curEntryToEdit.getDouble(curEntryToEdit.getColumnIndex("fat")),
                                          BigNumber.TYPE_FAT,
                                          mBNA);
                mEntryWaist = new BigNumber(curEntryToEdit.getDouble(curEntryToEdit.getColumnIndex("waist")),
                                            BigNumber.TYPE_BODYMEASURE,
                                            mBNA);
                mEntryNote = curEntryToEdit.getString(curEntryToEdit.getColumnIndex("note"));
                // A null note becomes an empty string before it reaches the EditText.
                if (mEntryNote == null)
                {
                    mEntryNote = "";
                }

                // Show values of entry
                btnDateEntry.setText(dateFormatEntry.format(curEntryToEdit.getLong(curEntryToEdit.getColumnIndex("datetime"))));
                btnTimeEntry.setText(timeFormatEntry.format(curEntryToEdit.getLong(curEntryToEdit.getColumnIndex("datetime"))));
                btnWeightEntry.setText(mEntryWeight.convertToMeasureOfPreference().toString());
                teVWeightEntryUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_WEIGHT));
                // The stored fat fraction is shown times 100, the reverse of the divide(100) on
                // Save: 0.18 shows as 18.
                btnFatEntry.setText(mEntryFat.multiply(100).toString());
                btnWaistEntry.setText(mEntryWaist.convertToMeasureOfPreference().toString());
                teVWaistEntryUnit.setText(mBNA.getPreferenceUnitDescription(BigNumber.TYPE_BODYMEASURE));
                edtNoteEntry.setText(mEntryNote);
            }
            stopManagingCursor(curEntryToEdit);
            curEntryToEdit.close();
        }
    }

    /**
     * Until Save succeeds, only the button texts change. Save and Cancel are the only branches
     * that can end the activity.
     */
    @Override
    public void onClick(View view)
    {
        String strTimeStamp;
        BigNumber bn;

        // Every click is sent to analytics under the view's resource entry name before it is
        // dispatched.
        GATracker.trackClick(this, mGATracker, TAG, "Button", getResources().getResourceEntryName(view.getId()));

        if (view == btnDateEntry)
        {
            // The picker opens at the date parsed back from the button text with the same
            // formatter that wrote it.
            Calendar calendar = Tools.parseCalendar(btnDateEntry.getText(), dateFormatEntry);
            new DatePickerDialog(this,
                                 mDateSetListenerDateEntry,
                                 calendar.get(Calendar.YEAR),
                                 calendar.get(Calendar.MONTH),
                                 calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
        else if (view == btnTimeEntry)
        {
            Calendar calendar = Tools.parseCalendar(btnTimeEntry.getText(), timeFormatEntry);
            // The final true asks for a 24-hour picker; the start values are parsed from the time
            // button.
            new TimePickerDialog(this,
                                 mTimeSetListenerTimeEntry,
                                 calendar.get(Calendar.HOUR_OF_DAY),
                                 calendar.get(Calendar.MINUTE),
                                 true).show();
        }
        else if (view == btnWeightEntryDownUnit)
        {
            // The steppers parse the button text, which is in the unit of preference, so steps of
            // 1 and 0.1 are in that unit.
            bn = new BigNumber(btnWeightEntry.getText().toString(), BigNumber.TYPE_WEIGHT, mBNA);
            bn = bn.subtract(1);
            // A decrement is kept only if the result stays above zero: from 0.5, one step down
            // gives -0.5, so the text stays 0.5. Increments have no upper check.
            if (bn.greater(0.0))
            {
                btnWeightEntry.setText(bn.toString());
            }
        }
        else if (view == btnWeightEntryDownFraction)
        {
            bn = new BigNumber(btnWeightEntry.getText().toString(), BigNumber.TYPE_WEIGHT, mBNA);
            bn = bn.subtract(0.1);
            if (bn.greater(0.0))
            {
                btnWeightEntry.setText(bn.toString());
            }
        }
        else if (view == btnWeightEntryUpUnit)
        {
            bn = new BigNumber(btnWeightEntry.getText().toString(), BigNumber.TYPE_WEIGHT, mBNA);
            bn = bn.add(1);
            btnWeightEntry.setText(bn.toString());
        }
        else if (view == btnWeightEntryUpFraction)
        {
            bn = new BigNumber(btnWeightEntry.getText().toString(), BigNumber.TYPE_WEIGHT, mBNA);
            bn = bn.add(0.1);
            btnWeightEntry.setText(bn.toString());
        }
        else if (view == btnWeightEntryDelete)
        {
            // Delete writes the text of a zero value; Save then stores zero for that measurement.
            bn = new BigNumber(0.0, BigNumber.TYPE_WEIGHT, mBNA);
            btnWeightEntry.setText(bn.toString());
        }
        else if (view == btnWeightEntry)
        {
            // The picker starts from the value parsed from the button and reports back through
            // mNumberEnteredEntryWeight, which writes the string into the button.
            new NumberPickerDialog(this,
                                   mNumberEnteredEntryWeight,
                                   new BigNumber(btnWeightEntry.getText().toString(), BigNumber.TYPE_WEIGHT, mBNA),
                                   getString(R.string.OK),
                                   getString(R.string.Cancel),
                                   1,
                                   BigNumber.TYPE_WEIGHT,
                                   1.0,
                                   600.0).show();
        }
        else if (view == btnWeightEntryVoice)
        {
            // The target is recorded before the recognizer starts, because the result arrives
            // later in onActivityResult.
            mValueToRecognize = "Weight";
            startVoiceRecognitionActivity(getString(R.string.VoiceForWeight));
        }
        else if (view == btnFatEntryVoice)
        {
            mValueToRecognize = "Fat";
            startVoiceRecognitionActivity(getString(R.string.VoiceForFat));
        }
        else if (view == btnFatEntryDownUnit)
        {
            // The fat steppers follow the weight ones, working on the percentage text, with the
            // same above-zero rule for decrements.
            bn = new BigNumber(btnFatEntry.getText().toString(), BigNumber.TYPE_FAT, mBNA);
            bn = bn.subtract(1);
            if (bn.greater(0.0))
            {
                btnFatEntry.setText(bn.toString());
            }
        }
        else if (view == btnFatEntryDownFraction)
        {
            bn = new BigNumber(btnFatEntry.getText().toString(), BigNumber.TYPE_FAT, mBNA);
            bn = bn.subtract(0.1);
            if (bn.greater(0.0))
            {
                btnFatEntry.setText(bn.toString());
            }
        }
        else if (view == btnFatEntryUpUnit)
        {
            bn = new BigNumber(btnFatEntry.getText().toString(), BigNumber.TYPE_FAT, mBNA);
            bn = bn.add(1);
            btnFatEntry.setText(bn.toString());
        }
        else if (view == btnFatEntryUpFraction)
        {
            bn = new BigNumber(btnFatEntry.getText().toString(), BigNumber.TYPE_FAT, mBNA);
            bn = bn.add(0.1);
            btnFatEntry.setText(bn.toString());
        }
        else if (view == btnFatEntryDelete)
        {
            bn = new BigNumber(0.0, BigNumber.TYPE_FAT, mBNA);
            btnFatEntry.setText(bn.toString());
        }
        else if (view == btnFatEntry)
        {
            // Same picker set-up as for weight, with the fat type and the fat listener.
            new NumberPickerDialog(this,
                                   mNumberEnteredEntryFat,
                                   new BigNumber(btnFatEntry.getText().toString(), BigNumber.TYPE_FAT, mBNA),
                                   getString(R.string.OK),
                                   getString(R.string.Cancel),
                                   1,
                                   BigNumber.TYPE_FAT,
                                   1.0,
                                   99.0).show();
        }
        else if (view == btnWaistEntryDownUnit)
        {
            // The waist steppers follow the weight ones, in the body-measure unit of preference.
            bn = new BigNumber(btnWaistEntry.getText().toString(), BigNumber.TYPE_BODYMEASURE, mBNA);
            bn = bn.subtract(1);
            if (bn.greater(0.0))
            {
                btnWaistEntry.setText(bn.toString());
            }
        }
        else if (view == btnWaistEntryDownFraction)
        {
            bn = new BigNumber(btnWaistEntry.getText().toString(), BigNumber.TYPE_BODYMEASURE, mBNA);
            bn = bn.subtract(0.1);
            if (bn.greater(0.0))
            {
                btnWaistEntry.setText(bn.toString());
            }
        }
        else if (view == btnWaistEntryUpUnit)
        {
            bn = new BigNumber(btnWaistEntry.getText().toString(), BigNumber.TYPE_BODYMEASURE, mBNA);
            bn = bn.add(1);
            btnWaistEntry.setText(bn.toString());
        }
        else if (view == btnWaistEntryUpFraction)
        {
            bn = new BigNumber(btnWaistEntry.getText().toString(), BigNumber.TYPE_BODYMEASURE, mBNA);
            bn = bn.add(0.1);
            btnWaistEntry.setText(bn.toString());
        }
        else if (view == btnWaistEntryDelete)
        {
            bn = new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, mBNA);
            btnWaistEntry.setText(bn.toString());
        }
        else if (view == btnWaistEntry)
        {
            // Same picker set-up as for weight, with the body-measure type and the waist listener.
            new NumberPickerDialog(this,
                                   mNumberEnteredEntryWaist,
                                   new BigNumber(btnWaistEntry.getText().toString(), BigNumber.TYPE_BODYMEASURE, mBNA),
                                   getString(R.string.OK),
                                   getString(R.string.Cancel),
                                   1,
                                   BigNumber.TYPE_BODYMEASURE,
                                   1.0,
                                   250.0).show();
        }
        else if (view == btnWaistEntryVoice)
        {
            mValueToRecognize = "Waist";
            startVoiceRecognitionActivity(getString(R.string.VoiceForWaist));
        }
        else if (view == btnSaveEntry)
        {
            // The date and time texts are joined with a space and converted together by
            // Tools.createUNIXTime, so both must parse with the formats used to show them.
            strTimeStamp = btnDateEntry.getText() + " " + btnTimeEntry.getText();
            // Values are read back from the button texts, which are where the steppers, pickers
            // and voice input left them.
            mEntryWeight = new BigNumber((String)btnWeightEntry.getText(), BigNumber.TYPE_WEIGHT, mBNA);
            // A measurement that is turned off is saved as zero, whatever its hidden button shows.
            if (Preference.isFatDataActive())
            {
                mEntryFat = new BigNumber((String)btnFatEntry.getText(), BigNumber.TYPE_FAT, mBNA);
            }
            else
            {
                mEntryFat = new BigNumber(0.0, BigNumber.TYPE_FAT, mBNA);
            }
            if (Preference.isWaistDataActive())
            {
                mEntryWaist = new BigNumber((String) btnWaistEntry.getText(), BigNumber.TYPE_BODYMEASURE, mBNA);
            }
            else
            {
                mEntryWaist = new BigNumber(0.0, BigNumber.TYPE_BODYMEASURE, mBNA);
            }
            mEntryNote = edtNoteEntry.getText().toString();

            if (mRequestCode == REQUEST_CODE_NEW_ENTRY)
            {
                // Create a new row of values to insert.
                ContentValues contentValues = new ContentValues();
                // Rows are written with user id 1, whatever user id the entry was opened with.
                contentValues.put("userid", new Integer(1));
                contentValues.put("datetime", Tools.createUNIXTime(strTimeStamp));
                // Values go to the database in the internal measure. Fat is divided by 100 first,
                // so 25.3 on screen is stored as 0.253.
                contentValues.put("weight", mEntryWeight.convertToInternalMeasure().toStringForDB());
                contentValues.put("fat", mEntryFat.divide(100).convertToInternalMeasure().toStringForDB());
                contentValues.put("waist", mEntryWaist.convertToInternalMeasure().toStringForDB());
                contentValues.put("note", mEntryNote);

                // Insert the row.
                Long retcode = mDbHelper.insertEntry("weightentries", contentValues);
                // A return of -1 shows the not-saved toast and leaves the activity open with the
                // entered values intact.
                if (retcode != -1)
                {
                    // Reporting, the widget refresh and the result happen only after a successful
                    // write.
                    checkReport();
                    Toast.makeText(this, R.string.NewEntrySaved, Toast.LENGTH_LONG).show();
                    Tools.updateWidget2x1();
                    Intent intent = this.getIntent();
                    // Set the starting date for statistics recalculation
                    intent.putExtra(DATE_TO_START_RECALC, Tools.createUNIXTime(strTimeStamp));
                    // The starting intent is returned with the new entry's datetime as the point
                    // where recalculation starts.
                    this.setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    Toast.makeText(this, R.string.NewEntryNotSaved, Toast.LENGTH_LONG).show();
                }
            }
            else if (mRequestCode == REQUEST_CODE_EDIT_ENTRY)
            {
                // The values are equal only when the date and time texts convert back to exactly
                // the stored value. Any other result takes the insert-and-delete path below.
                if (Tools.createUNIXTime(strTimeStamp).longValue() == mEntryDateTime) // Date remains unchanged
                {
                    // Modify the values of the record
                    ContentValues contentValues = new ContentValues();
                    // Because this timestamp equals the original one, it also serves as the key of
                    // the row being updated.
                    Long lngDateTime = Tools.createUNIXTime(strTimeStamp);
                    contentValues.put("userid", new Integer(1));
                    contentValues.put("datetime", lngDateTime);
                    contentValues.put("weight", mEntryWeight.convertToInternalMeasure().toStringForDB());
                    contentValues.put("fat", mEntryFat.divide(100).convertToInternalMeasure().toStringForDB());
                    contentValues.put("waist", mEntryWaist.convertToInternalMeasure().toStringForDB());
                    contentValues.put("note", mEntryNote);

                    // Update the values of the existing row.
                    Long retcode = mDbHelper.updateWeightEntry(contentValues, new Integer(1), lngDateTime);
                    if (retcode != -1)
                    {
                        checkReport();
                        Toast.makeText(this, R.string.ExistingEntryUpdated, Toast.LENGTH_LONG).show();
                        Tools.updateWidget2x1();
                        Intent intent = this.getIntent();
                        // Set the starting date for statistics recalculation
                        intent.putExtra(DATE_TO_START_RECALC, Tools.createUNIXTime(strTimeStamp));
                        this.setResult(RESULT_OK, intent);
                        finish();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.ExistingEntryNotUpdated, Toast.LENGTH_LONG).show();
                    }
                }
                else // Date has changed
                {
                    // Add new and delete old record
                    long lngNewEntryDateTime = Tools.createUNIXTime(strTimeStamp);
                    // Date or time changed: the record is moved by inserting a copy under the new
                    // datetime and deleting the row under mEntryDateTime.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("userid", new Integer(1));
                    contentValues.put("datetime", new Long(lngNewEntryDateTime));
                    contentValues.put("weight", mEntryWeight.convertToInternalMeasure().toStringForDB());
                    contentValues.put("fat", mEntryFat.divide(100).convertToInternalMeasure().toStringForDB());
                    contentValues.put("waist", mEntryWaist.convertToInternalMeasure().toStringForDB());
                    contentValues.put("note", mEntryNote);

                    // Insert the row; the old one goes only once the new one is in.
                    Long retcode = mDbHelper.insertEntry("weightentries", contentValues);
                    if (retcode != -1)
                    {
                        // The delete runs only after a successful insert, and its return value
                        // then decides success, so a failed delete also shows the not-updated
                        // toast.
                        retcode = mDbHelper.deleteWeightEntry(1, mEntryDateTime);
                    }
                    if (retcode != -1)
                    {
                        checkReport();
                        Toast.makeText(this, R.string.ExistingEntryUpdated, Toast.LENGTH_LONG).show();
                        Tools.updateWidget2x1();
                        // Recalculation starts at the earlier of the old and new datetimes, since
                        // the series changes at both: moving 1000 to 500 returns 500, and moving
                        // 500 to 1000 also returns 500.
                        Intent intent = this.getIntent();
                        // Set the starting date for statistics recalculation, the earlier date
                        if (mEntryDateTime < lngNewEntryDateTime)
                        {
                            intent.putExtra(DATE_TO_START_RECALC, mEntryDateTime);
                        }
                        else
                        {
                            intent.putExtra(DATE_TO_START_RECALC, lngNewEntryDateTime);
                        }
                        this.setResult(RESULT_OK, intent);
                        finish();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.ExistingEntryNotUpdated, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (view == btnCancelSaveEntry)
        {
            // Both modes cancel the same way. With REQUEST_CODE_MISSING, Cancel sets no result and
            // the activity stays open.
            if (mRequestCode == REQUEST_CODE_NEW_ENTRY)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
            else if (mRequestCode == REQUEST_CODE_EDIT_ENTRY)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Only a successful recognizer result is handled; a cancelled one leaves every field unchanged
     * and shows no message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_FOR_VOICE_RECOGNITION && resultCode == RESULT_OK)
        {
            ArrayList<String> matches = data.getStringArrayListExtra(
                                            RecognizerIntent.EXTRA_RESULTS);
            // Matches are tried in the order the recognizer returns them, at most the 7 requested,
            // and the first one made only of digits, commas and dots is used.
            for (int i = 0; i < matches.size(); i++)
            {
                // Remove any whitespace
                Pattern patWhitespaces = Pattern.compile("[ \t\n\f\r]");
                // Spaces, tabs and line breaks are removed first, so "72 5" becomes "725".
                String result = patWhitespaces.matcher(matches.get(i)).replaceAll("");

                // Only accept digits and decimal points
                Pattern patNonNumbers = Pattern.compile("[^0-9,.]");
                // find() looks for any other character, so a match that contains letters, such as
                // a spoken unit, is skipped.
                if (!patNonNumbers.matcher(result).find())
                {
                    String strLocalDecimalPoint = Tools.getLocaleDecimalPoint();
                    String strInvalidDecimalPoint;

                    // The separator that is not the locale's one is treated as invalid
                    if (strLocalDecimalPoint.contentEquals("."))
                    {
                        // The locale already uses ".", so any "," counts as a misplaced decimal
                        // point.
                        strInvalidDecimalPoint = ",";
                    }
                    else if (strLocalDecimalPoint.contentEquals(","))
                    {
                        strInvalidDecimalPoint = ".";
                    }
                    else // Any other decimal point
                    {
                        // For any other locale separator both "." and "," count as wrong, so the
                        // first of either becomes the locale's point.
                        strInvalidDecimalPoint = ".,";
                    }

                    // Change to the locale's decimal point
                    Pattern patChangeToLocalDecimalPoint = Pattern.compile("[" + strInvalidDecimalPoint + "]");
                    // The first wrong-kind separator becomes the locale's decimal point and any
                    // later ones are dropped. With "." as the locale point, "7,2,5" becomes
                    // "7.2,5" and then "7.25". Separators that already match the locale are not
                    // touched.
                    result = patChangeToLocalDecimalPoint.matcher(result).replaceFirst(strLocalDecimalPoint); // To be the decimal point
                    result = patChangeToLocalDecimalPoint.matcher(result).replaceAll(""); // And the only one

                    Toast.makeText(this, getString(R.string.PerceivedValue) + " " + result, Toast.LENGTH_LONG).show();
                    // The text goes into the field recorded before the recognizer started.
                    if (mValueToRecognize.equals("Weight"))
                    {
                        btnWeightEntry.setText(result);
                    }
                    else if (mValueToRecognize.equals("Fat"))
                    {
                        // Fat is parsed with a dot so BigDecimal accepts it, and it must lie
                        // strictly between 0 and 100. Values of 0 or 100 are rejected with a
                        // toast, and no later match is tried.
                        String strResultwithDot = result.replace(",", ".");
                        Double dblResult = new BigDecimal(strResultwithDot).doubleValue();
                        if (dblResult <= 0.0 ||
                                dblResult >= 100.0)
                        {
                            Toast.makeText(this, getString(R.string.InvalidFatValue), Toast.LENGTH_LONG).show();
                            return;
                        }
                        else
                        {
                            btnFatEntry.setText(result);
                        }
                    }
                    else if (mValueToRecognize.equals("Waist"))
                    {
                        btnWaistEntry.setText(result);
                    }
                    // The method returns after the first accepted match, so the no-value toast
                    // below shows only when no match qualifies.
                    return;
                }
            } // End SpeechRecognizer gave back a result
            Toast.makeText(this, getString(R.string.NoPerceivedValue), Toast.LENGTH_LONG).show();
        }
    }

    private void startVoiceRecognitionActivity(String strInstruction)
    {
        // Free-form language model with the given prompt, asking for up to 7 alternatives. The
        // result comes back through onActivityResult under REQUEST_CODE_FOR_VOICE_RECOGNITION.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, strInstruction);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 7);
        startActivityForResult(intent, REQUEST_CODE_FOR_VOICE_RECOGNITION);
    }

    /**
     * Counts all weight entries and sends the count to analytics on every tenth entry.
     */
    private void checkReport()
    {
        // Count the user's entries
        Cursor curWeightEntries = mDbHelper.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
        // The count covers the whole table after the write. This also runs after updates, which do
        // not change the count, so a table of 20 rows reports on every edit.
        long lngRows = curWeightEntries.getCount();
        curWeightEntries.close();

        // Track every 10 entries
        if ((lngRows % 10) == 0)
        {
            new User(this, mDbHelper);
            if (Utils.isWithingsActive(this))
            {
            }
            // Track number of entries
            GATracker.trackBasics(this, mGATracker, "Entries: " + Long.toString(lngRows));
        }
    }

    /**
     * Sets the visibility of each direct child only; the group itself keeps its own visibility.
     */
    private void setVisibility(ViewGroup view, int visibility)
    {
        int nOfViews = view.getChildCount();
        for (int i = 0; i < nOfViews; i++)
        {
            view.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * Returns the same tag that onClick passes to click tracking.
     */
    @Override
    protected String getTag()
    {
        return TAG;
    }
}
