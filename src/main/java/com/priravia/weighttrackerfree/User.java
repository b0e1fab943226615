/*
 * Holds the single user profile stored under id 1 and carries it between memory and DBAdapter.
 * Both full constructors fetch row 1, insert a default row (empty names, sex F, birthday 0, height
 * 170, zero targets) when it is missing, and then load every column into fields, wrapping numbers
 * in BigNumber with their unit type. saveUser updates row 1 from form values and converts each
 * BigNumber back to the internal measure. The setters change only the in-memory fields; nothing
 * reaches the database until saveUser runs.
 */
package com.priravia.weighttrackerfree;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class User {

    private DBAdapter mDbHelper = null;
    private Context mContext = null;
    /**
     * Stays null when the object is built from a plain Context.
     */
    private Activity activity = null;
    private BigNumberAdapter mBNA = null;

    /**
     * Column indexes are looked up once during construction and are only valid for the cursor of
     * that query.
     */
    private int idxUserId;
    private int idxFirstName;
    private int idxFamilyName;
    private int idxSex;
    private int idxBirthday;
    private int idxHeight;
    private int idxTargetWeight;
    private int idxTargetFat;
    private int idxTargetWaist;

    private Long lngUserId;
    private String strFirstName;
    private String strFamilyName;
    private String strSex;
    private Date datBirthday;
    private BigNumber bnHeight;
    private BigNumber bnTargetWeight;
    private BigNumber bnTargetFat;
    private BigNumber bnTargetWaist;

    /**
     * Leaves every field null; getAge and getTargetFat need datBirthday and bnTargetFat to be set
     * before they are called.
     */
    public User() {

    }

    /**
     * Takes the application context from the Activity for the BigNumberAdapter used by every
     * loaded number.
     */
    public User(Activity activity, DBAdapter dbHelper) {

        this.activity = activity;

        mDbHelper = dbHelper;

        mContext = this.activity.getApplicationContext();
        mBNA = new BigNumberAdapter(mContext);

        // The profile always lives in row 1, both for reading and for saveUser's update.
        Cursor userCursor = mDbHelper.fetchUserEntry(1L);
        userCursor.moveToFirst();
        if (userCursor.getCount() == 0) {

            userCursor.close();

            // No user stored yet: create a default one
            mDbHelper.insertUser (1, "", "", "F", (long) 0, new BigDecimal(170), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));

            // Queries again after the insert so the cursor actually holds the new default row.
            userCursor = mDbHelper.fetchUserEntry(1L);

            userCursor.moveToFirst();
        }

        idxUserId = userCursor.getColumnIndex( "userid" );
        idxFirstName = userCursor.getColumnIndex( "firstname" );
        idxFamilyName = userCursor.getColumnIndex( "familyname" );
        idxSex = userCursor.getColumnIndex( "sex" );
        idxBirthday = userCursor.getColumnIndex( "birthday" );
        idxHeight = userCursor.getColumnIndex( "height" );
        idxTargetWeight = userCursor.getColumnIndex( "targetweight" );
        idxTargetFat = userCursor.getColumnIndex( "targetfat" );
        idxTargetWaist = userCursor.getColumnIndex( "targetwaist" );

        lngUserId = userCursor.getLong( idxUserId );
        strFirstName = userCursor.getString( idxFirstName );
        strFamilyName = userCursor.getString( idxFamilyName );
        strSex = userCursor.getString( idxSex );
        // Birthday is stored as epoch milliseconds, so the default 0 maps to the epoch start.
        datBirthday = new Date( userCursor.getLong( idxBirthday ) );
        // Each number gets its unit type so BigNumber can convert it for display and back for
        // storage.
        bnHeight = new BigNumber( userCursor.getDouble( idxHeight ), BigNumber.TYPE_HEIGHT, mBNA );
        bnTargetWeight = new BigNumber( userCursor.getDouble( idxTargetWeight ), BigNumber.TYPE_WEIGHT, mBNA );
        bnTargetFat = new BigNumber( userCursor.getDouble( idxTargetFat ), BigNumber.TYPE_FAT, mBNA );
        bnTargetWaist = new BigNumber( userCursor.getDouble( idxTargetWaist ), BigNumber.TYPE_BODYMEASURE, mBNA );

        userCursor.close();

    }

    /**
     * Same load as the Activity constructor, but it uses the given context directly and leaves
     * activity null.
     */
    public User(Context context, DBAdapter dbHelper) {

        activity = null;

        mDbHelper = dbHelper;

        mContext = context;

        Cursor userCursor = mDbHelper.fetchUserEntry(1L);
        mBNA = new BigNumberAdapter(mContext);

        userCursor.moveToFirst();
        if (userCursor.getCount() == 0) {

            userCursor.close();

            // No user stored yet: create a default one
            mDbHelper.insertUser (1, "", "", "F", (long) 0, new BigDecimal(170), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));

            userCursor = mDbHelper.fetchUserEntry(1L);

            userCursor.moveToFirst();
        }

        idxUserId = userCursor.getColumnIndex( "userid" );
        idxFirstName = userCursor.getColumnIndex( "firstname" );
        idxFamilyName = userCursor.getColumnIndex( "familyname" );
        idxSex = userCursor.getColumnIndex( "sex" );
        idxBirthday = userCursor.getColumnIndex( "birthday" );
        idxHeight = userCursor.getColumnIndex( "height" );
        idxTargetWeight = userCursor.getColumnIndex( "targetweight" );
        idxTargetFat = userCursor.getColumnIndex( "targetfat" );
        idxTargetWaist = userCursor.getColumnIndex( "targetwaist" );

        lngUserId = userCursor.getLong( idxUserId );
        strFirstName = userCursor.getString( idxFirstName );
        strFamilyName = userCursor.getString( idxFamilyName );
        strSex = userCursor.getString( idxSex );
        datBirthday = new Date( userCursor.getLong( idxBirthday ) );
        bnHeight = new BigNumber( userCursor.getDouble( idxHeight ), BigNumber.TYPE_HEIGHT, mBNA );
        bnTargetWeight = new BigNumber( userCursor.getDouble( idxTargetWeight ), BigNumber.TYPE_WEIGHT, mBNA );
        bnTargetFat = new BigNumber( userCursor.getDouble( idxTargetFat ), BigNumber.TYPE_FAT, mBNA );
        bnTargetWaist = new BigNumber( userCursor.getDouble( idxTargetWaist ), BigNumber.TYPE_BODYMEASURE, mBNA );

        userCursor.close();

    }


    /**
     * Returns the result of updateUserEntry. The cursor opened here is only moved and closed; none
     * of its values are read.
     */
    public boolean saveUser (Activity activity, String strFirstName, String strFamilyName, Boolean bolIsFemale, Boolean bolIsMale, String strBirthday, BigNumber bnHeight, BigNumber bnTargetWeight, BigNumber bnTargetFat, BigNumber bnTargetWaist) {

        boolean retcode = false;

        Cursor userCursor = mDbHelper.fetchUserEntry(1L);

        this.activity = activity;

        userCursor.moveToFirst();

        this.strFirstName = strFirstName;
        this.strFamilyName = strFamilyName;

        // If both flags are true, M wins because it is checked last; if neither is true, sex is
        // saved as an empty string.
        strSex = "";
        if (bolIsFemale) {
            this.strSex = "F";
        }
        if (bolIsMale){
            this.strSex = "M";
        }

        // The birthday text is parsed into epoch milliseconds, which are both kept as a Date and
        // written to the database.
        Long lngBirthday = Tools.createUNIXDate(strBirthday);

        this.datBirthday = new Date ( lngBirthday );

        // The fields keep copies made with the BigNumber copy constructor, while the database
        // values come from converting the arguments.
        this.bnHeight = new BigNumber(bnHeight);
        this.bnTargetWeight = new BigNumber(bnTargetWeight);
        this.bnTargetFat = new BigNumber(bnTargetFat);
        this.bnTargetWaist = new BigNumber(bnTargetWaist);

        // Every number is written in the internal measure, the same form the constructors read
        // back through BigNumber.
        retcode = mDbHelper.updateUserEntry(
                1,
                this.strFirstName,
                this.strFamilyName,
                this.strSex,
                lngBirthday,
                bnHeight.convertToInternalMeasure(),
                bnTargetWeight.convertToInternalMeasure(),
                bnTargetFat.convertToInternalMeasure(),
                this.bnTargetWaist.convertToInternalMeasure());

        userCursor.close();

        return retcode;

    }

    public DBAdapter getmDbHelper() {
        return mDbHelper;
    }

    public void setmDbHelper(DBAdapter mDbHelper) {
        this.mDbHelper = mDbHelper;
    }

    public Long getUserId() {
        return lngUserId;
    }

    public void setUserId(Long lngUserId) {
        this.lngUserId = lngUserId;
    }

    public String getFirstName() {
        return strFirstName;
    }

    public void setFirstName(String strFirstName) {
        this.strFirstName = strFirstName;
    }

    public String getFamilyName() {
        return strFamilyName;
    }

    public void setFamilyName(String strFamilyName) {
        this.strFamilyName = strFamilyName;
    }

    public String getSex() {
        return strSex;
    }

    public void setSex(String strSex) {
        this.strSex = strSex;
    }

    public Date getBirthday() {
        return datBirthday;
    }

    public void setBirthday(java.util.Date datBirthday) {
        this.datBirthday = datBirthday;
    }

    public BigNumber getHeight() {
        return bnHeight;
    }

    public void setHeight(BigNumber bnHeight) {
        this.bnHeight = bnHeight;
    }

    public BigNumber getTargetWeight() {
        return bnTargetWeight;
    }

    public void setTargetWeight(BigNumber bnTargetWeight) {
        this.bnTargetWeight = bnTargetWeight;
    }

    public BigNumber getTargetFat() {
        // Returns the stored fat target divided by 100, while setTargetFat stores its argument
        // unscaled.
        return bnTargetFat.divide(100);
    }

    public void setTargetFat(BigNumber bnTargetFat) {
        this.bnTargetFat = bnTargetFat;
    }

    public BigNumber getTargetWaist() {
        return bnTargetWaist;
    }

    public void setTargetWaist(BigNumber bnTargetWaist) {
        this.bnTargetWaist = bnTargetWaist;
    }

    public int getAge(){
        int age;
        Calendar dob = Calendar.getInstance();
        // Uses the default time zone of Calendar.getInstance for both dates.
        dob.setTime(datBirthday);
        Calendar today = Calendar.getInstance();
        age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Subtracts a year when this year's birthday is still to come, e.g. born on 10 April 1990
        // and today 19 February 2020 gives 29.
        dob.set(Calendar.YEAR, today.get(Calendar.YEAR));
        // On the birthday itself the comparison includes time of day, so the result depends on the
        // time stored in datBirthday.
        if(today.before(dob)){
            age--;
        }
        return age;
    }

}
