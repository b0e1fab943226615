/*
 * Gives the app a single shared SQLite database for weight entries, user profiles, benchmark
 * ranges, linked Withings accounts and app info. Each table's columns are declared once as a
 * static DBField list. Those lists drive both table creation and later column additions, and the
 * generic SELECT builder reads them too. getInstance builds the one DBAdapter, fills every list,
 * then opens the database through the nested DatabaseHelper. Opening creates, upgrades or cleans
 * tables as needed. All query, insert, update and delete methods then share the static mDb handle.
 * Callers must go through getInstance, because building the instance again would append every
 * field a second time.
 */
package com.priravia.weighttrackerfree.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.priravia.base.infotype.BigNumber;
import com.priravia.base.infotype.BigNumberAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Database Handling class
 * 
 */
public final class DBAdapter 
{	
    /**
     * Reads the older weightentries_v1 table directly, ordered oldest first. Its column list is
     * written out by hand rather than built from a field list, so it must be kept in step with
     * that table's actual columns.
     */
    public static final String DATABASE_SELECT_WEIGHTENTRIES_ASCENDING_V1 = "SELECT rowid, userid, datetime, weight, fat, waist, note FROM weightentries_v1 ORDER BY datetime ASC";
    
    /**
     * Older weight table name, kept public so code outside this class can read or copy rows from
     * it.
     */
    public final static String DATABASE_TABLE_WEIGHTENTRIES_V1	= "weightentries_v1";
    /**
     * Current weight table; DatabaseHelper.onCreate creates it and onUpgrade extends it from
     * alWeightEntries.
     */
    public final static String DATABASE_TABLE_WEIGHTENTRIES		= "weightentries";
    
    /**
     * User profile table; like the weight table, it is created and upgraded automatically by
     * DatabaseHelper.
     */
    private final static String DATABASE_TABLE_USER		= "user";
    
    /**
     * The three benchmark tables are dropped and rebuilt by their create*Table methods, so their
     * content is refilled by callers after each rebuild.
     */
    private final static String DATABASE_TABLE_BMI_BENCHMARKS	= "bmibenchmarks";
    private final static String DATABASE_TABLE_FAT_BENCHMARKS	= "fatbenchmarks";
    private final static String DATABASE_TABLE_WAIST_BENCHMARKS	= "waistbenchmarks";
    
    /**
     * Withings account table; created on demand by createWithingsUsersTable and cleared with
     * deleteWithingsUsersTable.
     */
    private final static String DATABASE_TABLE_WITHINGS_USERS	= "withingsusers";
    
    /**
     * App info table, read by fetchAppInfo and updated in place by updateAppInfo on rowid 1.
     */
    public final static String DATABASE_TABLE_APP_INFO			= "appinfo";
    
    /**
     * Dropped by DatabaseHelper.onOpen on every open; no code shown here creates it.
     */
    private final static String DATABASE_TABLE_BACKUPS			= "backups";

    public final static String FIELD_WITHINGS_USERID 	= "withings_userid";
    public final static String FIELD_WITHINGS_USERNAME 	= "withings_username";
    public final static String FIELD_WITHINGS_PUBLICKEY	= "withings_publickey";
    public final static String FIELD_WITHINGS_ISPUBLIC	= "withings_ispublic";
    public final static String FIELD_WITHINGS_ISACTIVE	= "withings_isactive";
    
    public final static String FIELD_FIRST_NAME	= "firstname";
    public final static String FIELD_FAMILY_NAME= "familyname";
    public final static String FIELD_SEX		= "sex";
    public final static String FIELD_BIRTHDAY	= "birthday";
    public final static String FIELD_HEIGHT		= "height";
    
    public final static String FIELD_TARGET_WEIGHT	= "targetweight";
    public final static String FIELD_TARGET_FAT		= "targetfat";
    public final static String FIELD_TARGET_WAIST	= "targetwaist";
    
    public final static String FIELD_BMI_CAT	= "bmi_cat";
    public final static String FIELD_BMI_FROM	= "bmi_from";
    public final static String FIELD_BMI_TO		= "bmi_to";
    public final static String FIELD_BMI_STRING_ID	= "bmi_string_id";
    
    public final static String FIELD_FAT_SEX		= "fat_sex";
    public final static String FIELD_FAT_AGE_FROM	= "fat_age_from";
    public final static String FIELD_FAT_AGE_TO		= "fat_age_to";
    public final static String FIELD_FAT_CAT		= "fat_cat";
    public final static String FIELD_FAT_FROM		= "fat_from";
    public final static String FIELD_FAT_TO			= "fat_to";
    public final static String FIELD_FAT_STRING_ID	= "fat_string_id";
    
    public final static String FIELD_WAIST_SEX		= "waist_sex";
    public final static String FIELD_WAIST_AGE_FROM	= "waist_age_from";
    public final static String FIELD_WAIST_AGE_TO	= "waist_age_to";
    public final static String FIELD_WAIST_CAT		= "waist_cat";
    public final static String FIELD_WAIST_FROM		= "waist_from";
    public final static String FIELD_WAIST_TO		= "waist_to";
    public final static String FIELD_WAIST_STRING_ID	= "waist_string_id";
    
    /**
     * Column aliases used by the statistics and range queries, so callers read results by these
     * names whatever field was aggregated.
     */
    public final static String FIELD_MIN_VALUE	= "Min_value";
    public final static String FIELD_MAX_VALUE	= "Max_value";
    public final static String FIELD_PERIOD		= "Period";
    
    /**
     * Differs from FIELD_NOTE only in case; SQLite column names are case-insensitive, so both
     * refer to the same column.
     */
    public final static String FIELD_NOTE_V1 		= "Note";
    
    public final static String FIELD_NOTE 			= "note";
    
    /**
     * Column name shared by the user and weight tables; a user's weight rows carry the same value.
     */
    public final static String KEY_USERID	= "userid"; 
    /**
     * SQLite's implicit row id, not declared in any field list; selectEntriesFromTable always puts
     * it first in its column list.
     */
    public final static String KEY_ROWID	= "rowid";

    public final static String KEY_WITHINGS_ID = "withings_id"; 

    /**
     * Entry timestamp stored as INTEGER; fetchPeriodicalRanges reads its first ten digits as Unix
     * seconds.
     */
    public final static String KEY_DATETIME	= "datetime"; 
    
    public final static String FIELD_BMI		= "bmi";
    public final static String FIELD_BMI_EXS	= "bmiexs";
    public final static String FIELD_WEIGHT		= "weight";
    public final static String FIELD_WEIGHT_EXS	= "weightexs";
    public final static String FIELD_FAT		= "fat";
    public final static String FIELD_FAT_EXS	= "fatexs";
    public final static String FIELD_WAIST		= "waist";
    public final static String FIELD_WAIST_EXS	= "waistexs";
    public final static String FIELD_WEIGHT_FAT		= "weightfat";
    public final static String FIELD_WEIGHT_NONFAT	= "weightnonfat";
    public final static String FIELD_ENERGY_BALANCE	= "energybalance";
    

    /**
     * Only column of the app info table.
     */
    public final static String FIELD_APP_BUILDTIME	= "app_buildtime";
    
    /**
     * Values for the intSortOrder argument of selectEntriesFromTable; any value other than
     * ASCENDING gives DESC whenever an ORDER BY clause is written.
     */
    public static final int SORT_ORDER_NONE 	= 0;    
    public static final int SORT_ORDER_ASCENDING 	= 1;
    public static final int SORT_ORDER_DESCENDING 	= 2;

    /**
     * DISTINCT_YES adds DISTINCT to the SELECT; any other value leaves it out.
     */
    public static final int DISTINCT_NO 	= 0;    
    public static final int DISTINCT_YES 	= 1;

    

    private static final String TAG = "DBAdapter";
    
    /**
     * File name the helper opens; getDatabaseName returns it to callers.
     */
    private static final String DATABASE_NAME = "i7WeightTracker.db";

    /**
     * Raising this makes the helper call onUpgrade on existing databases. onUpgrade only adds
     * missing columns to the weight and user tables.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Static so every caller shares one handle; reopen replaces it, so callers should not hold on
     * to the value from getDB across a reopen.
     */
    private static SQLiteDatabase mDb;
    
    /**
     * Owns the open connection; close and reopen go through it.
     */
    private DatabaseHelper mDbHelper;

    private final Context mContext;
    /**
     * Passed into every BigNumber built from a cursor value in this class.
     */
    private BigNumberAdapter mBNA;
    
    /**
     * Column definitions in table order. createTable, upgradeTable and selectEntriesFromTable all
     * follow this order, so adding an entry adds the column to new tables, to upgraded tables and
     * to every weight SELECT.
     */
    public static ArrayList<DBField> alWeightEntries = new ArrayList<DBField>();
    static ArrayList<DBField> alUser = new ArrayList<DBField>();
    static ArrayList<DBField> alBMIBenchmarks = new ArrayList<DBField>();
    static ArrayList<DBField> alFatBenchmarks = new ArrayList<DBField>();
    static ArrayList<DBField> alWaistBenchmarks = new ArrayList<DBField>();
    static ArrayList<DBField> alWithingsUsers = new ArrayList<DBField>();
    /**
     * Private, unlike the other lists, since only createAppInfoTable and fetchAppInfo use it.
     */
    private static ArrayList<DBField> alAppInfo = new ArrayList<DBField>();

    /**
     * Lazily created singleton, kept for the life of the process once getInstance has run.
     */
    private static DBAdapter mDBA;
    
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    private DBAdapter(Context ctx) 
    {
        this.mContext = ctx;
        // Built before any query so that BigNumber values read from cursors have an adapter to
        // use.
        this.mBNA = new BigNumberAdapter(this.mContext);
        
        // The field lists must be filled before open(), because getWritableDatabase may run
        // onCreate or onUpgrade, which read alWeightEntries and alUser. Opening first would create
        // tables with no columns.
        createMetaDataForAppInfo();        
        createMetaDataForBMIBenchmarks();
        createMetaDataForFatBenchmarks();
        createMetaDataForWaistBenchmarks();
        createMetaDataForWithingsUsers();
        createMetaDataForWeightEntries();
        createMetaDataForUser();
        
        // Opens, and if needed creates or upgrades, the database right away, so mDb is usable as
        // soon as getInstance returns.
        this.open();
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances, which would append
     * every field list twice. Only the context of the first call is kept; later contexts are
     * ignored.
     */
    public static synchronized DBAdapter getInstance(Context context) 
    {
        if (mDBA == null) 
        {
            mDBA = new DBAdapter(context);
        }
        
        return mDBA;
    }
        
    /**
     * Connects the static field lists to SQLiteOpenHelper's lifecycle: onCreate on a fresh file,
     * onUpgrade when the stored version is below DATABASE_VERSION, and onOpen on every open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// Only the weight and user tables are created here; the benchmark, Withings and app
        	// info tables wait until their public create methods are called.
        	createTable(db, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries);
        	createTable(db, DATABASE_TABLE_USER, alUser);
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
        	// Runs on every open, including each reopen, so the backups table never survives an
        	// open of the database.
        	deleteTable(db, DATABASE_TABLE_BACKUPS);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	// Adds any column present in the field lists but absent from the table. Existing rows
        	// and columns are kept, so the upgrade does not depend on oldVersion.
        	upgradeTable(db, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries);
        	upgradeTable(db, DATABASE_TABLE_USER, alUser);
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }    
    
    /**
     * Open the database, creating it if needed.
     * 
     * @throws SQLException if the database could be neither opened or created
     */
    private void open() throws SQLException 
    {
        // A new helper is made here and in reopen; getWritableDatabase then decides whether
        // onCreate or onUpgrade runs before onOpen.
        this.mDbHelper = new DatabaseHelper(this.mContext);
        mDb = this.mDbHelper.getWritableDatabase();
    }
 
    /**
     * Closes the current connection and opens a fresh one on the same file. This re-runs onOpen,
     * so the backups table is dropped again, and it replaces the shared mDb handle.
     */
    public void reopen() throws SQLException 
    {
        this.mDbHelper.close();
        this.mDbHelper = new DatabaseHelper(this.mContext);
        mDb = this.mDbHelper.getWritableDatabase();
    }

    @Override
    protected void finalize() throws Throwable 
    {
    	// Closing the helper also closes the database it opened, which is the one mDb refers to.
    	this.close();
    	super.finalize();
    }    
    
    private void close() 
    {
    	this.mDbHelper.close();
    }
    
    /**
     * Column definitions for the user table; height and the target values carry the BigNumber type
     * that matches their measure.
     */
    private void createMetaDataForUser()
    {
        alUser.add(new DBField(KEY_USERID,		"INTEGER",	BigNumber.TYPE_UNDEFINED, true, true, false));
       	alUser.add(new DBField(FIELD_FIRST_NAME,"TEXT", 	BigNumber.TYPE_UNDEFINED, false, false, false));
       	alUser.add(new DBField(FIELD_FAMILY_NAME,"TEXT",	BigNumber.TYPE_UNDEFINED, false, false, false));
       	alUser.add(new DBField(FIELD_SEX,		"TEXT", 	BigNumber.TYPE_UNDEFINED, false, false, false));
       	alUser.add(new DBField(FIELD_BIRTHDAY, "INTEGER",	BigNumber.TYPE_UNDEFINED, false, false, false));
       	alUser.add(new DBField(FIELD_HEIGHT,	"REAL", 	BigNumber.TYPE_HEIGHT, false, false, false));
       	alUser.add(new DBField(FIELD_TARGET_WEIGHT,"REAL", 	BigNumber.TYPE_WEIGHT, false, false, false));
       	alUser.add(new DBField(FIELD_TARGET_FAT,"REAL", 	BigNumber.TYPE_FAT, false, false, false));
       	alUser.add(new DBField(FIELD_TARGET_WAIST,"REAL", 	BigNumber.TYPE_BODYMEASURE, false, false, false));
    }
    
    /**
     * Column definitions for the single-column app info table.
     */
    private void createMetaDataForAppInfo()
    {
        alAppInfo.add(new DBField(FIELD_APP_BUILDTIME, 	"TEXT", BigNumber.TYPE_UNDEFINED, false, true, false));
    }
    
    /**
     * Column definitions for BMI ranges. Each row has a category, a from/to range and a string
     * resource id stored as INTEGER.
     */
    private void createMetaDataForBMIBenchmarks()
    {
    	alBMIBenchmarks.add(new DBField(FIELD_BMI_CAT,  	"TEXT", 		BigNumber.TYPE_UNDEFINED, false, true, false));
        alBMIBenchmarks.add(new DBField(FIELD_BMI_FROM,	"REAL", 		BigNumber.TYPE_BMI, false, true, false));
        alBMIBenchmarks.add(new DBField(FIELD_BMI_TO,  	"REAL", 		BigNumber.TYPE_BMI, false, true, false));
        alBMIBenchmarks.add(new DBField(FIELD_BMI_STRING_ID,  	"INTEGER", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    }
    
    /**
     * Column definitions for fat ranges. Each row is keyed by sex and an inclusive age span, as
     * queried by getFatThresholdFrom and fetchAllFatBenchmarks.
     */
    private void createMetaDataForFatBenchmarks()
    {
    	alFatBenchmarks.add(new DBField(FIELD_FAT_SEX,  	"TEXT", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alFatBenchmarks.add(new DBField(FIELD_FAT_AGE_FROM,  	"REAL", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alFatBenchmarks.add(new DBField(FIELD_FAT_AGE_TO,  	"REAL", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alFatBenchmarks.add(new DBField(FIELD_FAT_CAT,	"TEXT", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alFatBenchmarks.add(new DBField(FIELD_FAT_FROM,	"REAL",		BigNumber.TYPE_FAT, false, true, false));
    	alFatBenchmarks.add(new DBField(FIELD_FAT_TO,  	"REAL", 		BigNumber.TYPE_FAT, false, true, false));
    	alFatBenchmarks.add(new DBField(FIELD_FAT_STRING_ID,  	"INTEGER", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    }
    
    private void createMetaDataForWaistBenchmarks()
    {
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_SEX,  	"TEXT", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_AGE_FROM,  	"REAL", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_AGE_TO,  	"REAL", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_CAT,	"TEXT", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_FROM,	"REAL",		BigNumber.TYPE_BODYMEASURE, false, true, false));
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_TO,  	"REAL", 		BigNumber.TYPE_BODYMEASURE, false, true, false));
    	alWaistBenchmarks.add(new DBField(FIELD_WAIST_STRING_ID,  	"INTEGER", 		BigNumber.TYPE_UNDEFINED, false, true, false));
    }
 
    /**
     * Column definitions for Withings accounts. The active flag is TEXT holding "y" or "n", as
     * written by setWithingsUserEntryAsActive.
     */
    private void createMetaDataForWithingsUsers()
    {
        alWithingsUsers.add(new DBField(KEY_WITHINGS_ID, 		"INTEGER", BigNumber.TYPE_UNDEFINED, true, true, false));
        alWithingsUsers.add(new DBField(FIELD_WITHINGS_USERID, 	"INTEGER", BigNumber.TYPE_UNDEFINED, false, true, false));
        alWithingsUsers.add(new DBField(FIELD_WITHINGS_USERNAME,"TEXT", BigNumber.TYPE_UNDEFINED, false, true, false));
        alWithingsUsers.add(new DBField(FIELD_WITHINGS_PUBLICKEY,"TEXT", BigNumber.TYPE_UNDEFINED, false, true, false));
        alWithingsUsers.add(new DBField(FIELD_WITHINGS_ISPUBLIC,"INTEGER", BigNumber.TYPE_UNDEFINED, false, true, false));
        alWithingsUsers.add(new DBField(FIELD_WITHINGS_ISACTIVE, "TEXT", BigNumber.TYPE_UNDEFINED, false, false, false));
    }

    /**
     * Column definitions for weight entries. Each measured value has an EXS companion column of
     * the same BigNumber type; needsRecalc compares these pairs.
     */
    private void createMetaDataForWeightEntries()
    {
        alWeightEntries.add(new DBField(KEY_USERID,	"INTEGER",	BigNumber.TYPE_UNDEFINED, true, true, false));
        alWeightEntries.add(new DBField(KEY_DATETIME, "INTEGER",BigNumber.TYPE_UNDEFINED, true, true, false));
        alWeightEntries.add(new DBField(FIELD_WEIGHT,  	"REAL", BigNumber.TYPE_WEIGHT, false, false, true));
        alWeightEntries.add(new DBField(FIELD_WEIGHT_EXS,  	"REAL", BigNumber.TYPE_WEIGHT, false, false, false));
        alWeightEntries.add(new DBField(FIELD_BMI,  	"REAL", BigNumber.TYPE_BMI, false, false, false));
        alWeightEntries.add(new DBField(FIELD_BMI_EXS,  	"REAL", BigNumber.TYPE_BMI, false, false, false));
        alWeightEntries.add(new DBField(FIELD_ENERGY_BALANCE,  	"REAL", BigNumber.TYPE_ENERGY, false, false, false));
        alWeightEntries.add(new DBField(FIELD_FAT,  	"REAL", BigNumber.TYPE_FAT, false, false, true));
        alWeightEntries.add(new DBField(FIELD_FAT_EXS,  	"REAL", BigNumber.TYPE_FAT, false, false, false));
        alWeightEntries.add(new DBField(FIELD_WEIGHT_FAT,  	"REAL", BigNumber.TYPE_WEIGHT, false, false, true));
        alWeightEntries.add(new DBField(FIELD_WEIGHT_NONFAT,"REAL", BigNumber.TYPE_WEIGHT, false, false, false));
        alWeightEntries.add(new DBField(FIELD_WAIST,  	"REAL", BigNumber.TYPE_BODYMEASURE, false, false, true));
        alWeightEntries.add(new DBField(FIELD_WAIST_EXS,  	"REAL", BigNumber.TYPE_BODYMEASURE, false, false, false));
        alWeightEntries.add(new DBField(FIELD_NOTE,  	"TEXT", BigNumber.TYPE_UNDEFINED, false, false, false));        
    }
    
	/**
	 * IF NOT EXISTS in createTable makes repeated calls harmless, and existing app info rows are
	 * kept.
	 */
	public void createAppInfoTable()
	{
    	createTable(mDb, DATABASE_TABLE_APP_INFO, alAppInfo);		
	}

	/**
	 * Dropping first discards old rows and schema, so the table is rebuilt empty from the current
	 * field list. Callers must then insert the ranges again with insertBMIEntry.
	 */
	public void createBMIBenchmarkTable()
	{
    	deleteTable(mDb, DATABASE_TABLE_BMI_BENCHMARKS);
    	createTable(mDb, DATABASE_TABLE_BMI_BENCHMARKS, alBMIBenchmarks);		
	}

	/**
	 * Same drop-then-create rebuild as the BMI table; the rows are refilled with insertFatEntry.
	 */
	public void createFatBenchmarkTable()
	{
    	deleteTable(mDb, DATABASE_TABLE_FAT_BENCHMARKS);
    	createTable(mDb, DATABASE_TABLE_FAT_BENCHMARKS, alFatBenchmarks);		
	}

	/**
	 * Same drop-then-create rebuild; the rows are refilled with insertWaistEntry.
	 */
	public void createWaistBenchmarkTable()
	{
    	deleteTable(mDb, DATABASE_TABLE_WAIST_BENCHMARKS);
    	createTable(mDb, DATABASE_TABLE_WAIST_BENCHMARKS, alWaistBenchmarks);		
	}

	/**
	 * Creates the table only if absent, so existing accounts survive; use deleteWithingsUsersTable
	 * first for a clean table.
	 */
	public void createWithingsUsersTable()
	{
    	createTable(mDb, DATABASE_TABLE_WITHINGS_USERS, alWithingsUsers);		
	}

	/**
	 * Creates the weight table only if absent, for example after it was dropped elsewhere; an
	 * existing table is left untouched.
	 */
	public void createWeightEntriesTable()
	{
    	createTable(mDb, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries);		
	}

	
    /**
     * Builds one CREATE TABLE statement from a field list: each column with its type and optional
     * NOT NULL, then one PRIMARY KEY clause listing every key field in list order. Example: fields
     * a INTEGER (key, not null) and b TEXT give "CREATE TABLE IF NOT EXISTS t (a INTEGER NOT NULL,
     * b TEXT, PRIMARY KEY(a));".
     */
    private static void createTable(SQLiteDatabase db, String strTableName, ArrayList<DBField> alFields)
    {
    	// IF NOT EXISTS means a table that already exists keeps its old columns; new columns reach
    	// it only through upgradeTable.
    	String strSQLStatement = "CREATE TABLE IF NOT EXISTS " + strTableName + " (";
    	
    	// Decides after the first pass whether a PRIMARY KEY clause is needed at all, so tables
    	// without key fields get none.
    	boolean containsPrimaryKeys = false;
    	
    	int nOfFields = alFields.size();
    	boolean firstFieldProcessed = false;

    	for (int i = 0; i < nOfFields; i++) 
    	{
        	DBField dbf = alFields.get(i);
        	
        	// Writes a separator before every column except the first, so the list has no leading
        	// or trailing comma.
        	if (firstFieldProcessed)
        	{
        		strSQLStatement += ", ";
        	}
        	else
        	{
        		firstFieldProcessed = true;
        	}
        	
        	strSQLStatement += dbf.fieldName + " " + dbf.fieldType;
        	
        	// Only NOT NULL is emitted per column; keys are gathered into the composite clause
        	// below rather than marked on the column.
        	if (dbf.notNull)
        	{
            	strSQLStatement += " NOT NULL";
        	}
        	
        	if (dbf.isKey)
        	{
        		containsPrimaryKeys = true;
        	}
        }

		// Listing several key fields in one clause gives a composite key, so two rows may share
		// one key column as long as the combination differs.
		if (containsPrimaryKeys)
		{
	        firstFieldProcessed = false;
        	// The flag is reset so the second loop puts its commas only between key names.
        	strSQLStatement += ", ";

        	strSQLStatement += "PRIMARY KEY(";

        	for (int i = 0; i < nOfFields; i++) 
        	{
	        	DBField dbf = alFields.get(i);
	        	if (dbf.isKey)
	        	{
	        		if (firstFieldProcessed)
	        		{
	        			strSQLStatement += ", ";
	        		}
	        		else
	        		{
	        			firstFieldProcessed = true;
	        		}
	        		
	        		strSQLStatement += dbf.fieldName;
	        	}
        	}
        	
        	strSQLStatement += ")";
		}
		
       	// Closes the column list. An empty field list would leave "()", which SQLite rejects when
       	// execSQL runs.
       	strSQLStatement += ");";
       	
       	db.execSQL(strSQLStatement);
  }

    /**
     * Adds each field from the list that the live table lacks, using ALTER TABLE ADD COLUMN. It
     * never drops, renames or retypes columns. Example: if the table has userid and datetime and
     * the list also has weight REAL, only "ALTER Table ... ADD COLUMN weight REAL " is run.
     */
    private static void upgradeTable(SQLiteDatabase db, String strTableName, ArrayList<DBField> alFields)
    {
		Cursor curPragmaWeightEntries = db.rawQuery("pragma table_info (" + strTableName + ")", null);
		int nOfFields = alFields.size();

		// check for all fields if there is a field in db
		// if not, we need to add this to the table
		for (int i = 0; i < nOfFields; i++) 
		{
        	DBField dbf = alFields.get(i);
        	String strFieldToBeChecked = dbf.fieldName; 
        	Boolean fieldFound = false;
        	// The cursor is rewound for each field, so every list entry is checked against all
        	// table columns.
        	curPragmaWeightEntries.moveToFirst();
        	for (int j = 0; j < curPragmaWeightEntries.getCount(); j++)
        	{
        		String strFieldNameInTable = curPragmaWeightEntries.getString(curPragmaWeightEntries.getColumnIndex("name"));
        		// contentEquals is an exact, case-sensitive match, so a column whose name differs
        		// only in case is treated as missing.
        		if (strFieldNameInTable.contentEquals(strFieldToBeChecked) == true) fieldFound = true;   
        		curPragmaWeightEntries.moveToNext();
        	}
        	if (fieldFound == false) 
        	{
        		// The NOT NULL flag from the field list is copied into the added column.
        		if (dbf.notNull)
            	{
            		db.execSQL("ALTER Table " + strTableName + " ADD COLUMN " + dbf.fieldName + " " + dbf.fieldType + " NOT NULL");    
            		Log.w(TAG, "Table " + strTableName + " with new field " + dbf.fieldName + " Type: " + dbf.fieldType + " NOT NULL");
            	}
        		else
        		{
            		db.execSQL("ALTER Table " + strTableName + " ADD COLUMN " + dbf.fieldName + " " + dbf.fieldType + " ");    
            		Log.w(TAG, "Table " + strTableName + " with new field " + dbf.fieldName + " Type: " + dbf.fieldType);
        		}
        	}
		}
		// Closed only after all fields are checked, because the same cursor is rescanned for each
		// one.
		curPragmaWeightEntries.close();
	}

    /**
     * IF EXISTS makes dropping a table that is not there a no-op rather than an error.
     */
    private static void deleteTable(SQLiteDatabase db, String strTableName)
    {
       	String strSQLStatement = "DROP TABLE IF EXISTS " + strTableName;
       	db.execSQL(strSQLStatement);
    }
    
    /**
     * Builds a SELECT of rowid plus every listed column, with optional DISTINCT, WHERE and ORDER
     * BY. Example for fetchAllWithingsUser: "SELECT rowid, withings_id, withings_userid,
     * withings_username, withings_publickey, withings_ispublic, withings_isactive FROM
     * withingsusers ORDER BY rowid ASC".
     */
    private String selectEntriesFromTable(int intDistinct, String strTableName, ArrayList<DBField> alFields, String strWhere, int intSortOrder, String... strOrderByField)    {
    	String strSQLStatement = "SELECT ";
    	
    	if (intDistinct == DBAdapter.DISTINCT_YES) strSQLStatement += "DISTINCT ";
       	// rowid is always the first column, so cursors from this builder can be read by KEY_ROWID.
       	strSQLStatement += KEY_ROWID + ", ";
    	
    	int nOfFields = alFields.size();
    	for (int i = 0; i < nOfFields; i++) 
    	{
        	DBField dbf = alFields.get(i);
            strSQLStatement += dbf.fieldName;
            
            // The last column gets a space instead of a comma, so the FROM clause follows
            // directly.
            if ((i+1) == nOfFields)
            {
        	   strSQLStatement += " ";
            }
            else
            {
        	   strSQLStatement += ", ";
            }
        }
        	
       	strSQLStatement += "FROM " + strTableName + " ";
       	
    	// strWhere is pasted in as written; callers that use "?" must pass matching arguments to
    	// rawQuery.
    	if (strWhere != null) strSQLStatement += "WHERE " + strWhere + " ";
  
    	// a single empty order field means: no ORDER BY clause
    	if (strOrderByField.length == 1 && strOrderByField[0]=="")
    	{
        		
    	}
    	else
    	{
        	// Every given field is listed, and the single ASC or DESC at the end applies only to
        	// the last one; earlier fields sort ascending by SQLite's default.
        	strSQLStatement += "ORDER BY ";        	
        	
        	for (int i = 0; i < strOrderByField.length; i++) 
        	{
        		strSQLStatement += strOrderByField[i];
        		
                if ((i+1) == strOrderByField.length)
                {
             	   strSQLStatement += " ";
                }
                else
                {
             	   strSQLStatement += ", ";
                }
        	}

    		// Only SORT_ORDER_ASCENDING yields ASC; SORT_ORDER_NONE together with a real order
    		// field produces DESC.
    		if (intSortOrder == DBAdapter.SORT_ORDER_ASCENDING)
    		{
    	       	strSQLStatement += "ASC";
    		}
    		else
    		{
    	       	strSQLStatement += "DESC";
    		}
    	}
    	
    	return strSQLStatement;
    }
    
    /**
     * Drops the table entirely; createWithingsUsersTable has to run before the next insert.
     */
    public void deleteWithingsUsersTable()
    {
    	deleteTable(mDb, DATABASE_TABLE_WITHINGS_USERS);
    }

    /**
     * Insert a BMI benchmark row.
     * 
     * @return rowId or -1 if failed
     */
    public long insertBMIEntry(String cat, BigDecimal from, BigDecimal to, int resId) 
    {
        // BigDecimal bounds are stored as doubles in REAL columns. A null bound throws before
        // anything is inserted, and insert returns -1 on a database failure.
        ContentValues initialValues = new ContentValues();
        initialValues.put(FIELD_BMI_CAT, cat);
        initialValues.put(FIELD_BMI_FROM, from.doubleValue());
        initialValues.put(FIELD_BMI_TO, to.doubleValue());
        initialValues.put(FIELD_BMI_STRING_ID, resId);

        return mDb.insert(DATABASE_TABLE_BMI_BENCHMARKS, null, initialValues);
    }
    
    /**
     * Same pattern as insertBMIEntry, with sex and the inclusive age span stored alongside the
     * category range.
     */
    public long insertFatEntry(String sex, BigDecimal ageFrom, BigDecimal ageTo, String cat, BigDecimal from, BigDecimal to, int resId) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FIELD_FAT_SEX, sex);
        initialValues.put(FIELD_FAT_AGE_FROM, ageFrom.doubleValue());
        initialValues.put(FIELD_FAT_AGE_TO, ageTo.doubleValue());
        initialValues.put(FIELD_FAT_CAT, cat);
        initialValues.put(FIELD_FAT_FROM, from.doubleValue());
        initialValues.put(FIELD_FAT_TO, to.doubleValue());
        initialValues.put(FIELD_FAT_STRING_ID, resId);

        return mDb.insert(DATABASE_TABLE_FAT_BENCHMARKS, null, initialValues);
    }

    /**
     * Mirrors insertFatEntry for waist ranges; ages and bounds become doubles in REAL columns.
     */
    public long insertWaistEntry(String sex, BigDecimal ageFrom, BigDecimal ageTo, String cat, BigDecimal from, BigDecimal to, int resId) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FIELD_WAIST_SEX, sex);
        initialValues.put(FIELD_WAIST_AGE_FROM, ageFrom.doubleValue());
        initialValues.put(FIELD_WAIST_AGE_TO, ageTo.doubleValue());
        initialValues.put(FIELD_WAIST_CAT, cat);
        initialValues.put(FIELD_WAIST_FROM, from.doubleValue());
        initialValues.put(FIELD_WAIST_TO, to.doubleValue());
        initialValues.put(FIELD_WAIST_STRING_ID, resId);

        return mDb.insert(DATABASE_TABLE_WAIST_BENCHMARKS, null, initialValues);
    }

    /**
     * Generic insert for any table name; used by insertOrupdateWeightEntry and open to callers
     * with their own ContentValues.
     */
    public long insertEntry(String strTable, ContentValues contentValues) 
    {
    	return mDb.insert(strTable, null, contentValues);
    }
    
    /**
     * Stores one Withings account. The flag strings are stored as given;
     * setWithingsUserEntryAsActive later writes "y" or "n".
     */
    public long insertWithingsUserEntry(long id, Long userid, String name, String publicKey, Integer isPublic, String isActive) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WITHINGS_ID, id);
        initialValues.put(FIELD_WITHINGS_USERID, userid);
        initialValues.put(FIELD_WITHINGS_USERNAME, name);
        initialValues.put(FIELD_WITHINGS_PUBLICKEY, publicKey);
        initialValues.put(FIELD_WITHINGS_ISPUBLIC, isPublic);
        initialValues.put(FIELD_WITHINGS_ISACTIVE, isActive);
        
        return mDb.insert(DATABASE_TABLE_WITHINGS_USERS, null, initialValues);
    }

    /**
     * Numeric values are put as BigDecimal strings; the REAL affinity of those columns makes
     * SQLite store numeric text such as "180.5" as the number 180.5.
     */
    public long insertUser(Integer userid, String firstname, String familyname, String sex, Long birthday, BigDecimal height, BigDecimal targetweight, BigDecimal targetfat, BigDecimal targetwaist) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USERID, userid);
        initialValues.put(FIELD_FIRST_NAME, firstname);
        initialValues.put(FIELD_FAMILY_NAME, familyname);
        initialValues.put(FIELD_SEX, sex);
        initialValues.put(FIELD_BIRTHDAY, birthday);
        initialValues.put(FIELD_HEIGHT, height.toString());
        initialValues.put(FIELD_TARGET_WEIGHT, targetweight.toString());
        initialValues.put(FIELD_TARGET_FAT, targetfat.toString());
        initialValues.put(FIELD_TARGET_WAIST, targetwaist.toString());

        return mDb.insert(DATABASE_TABLE_USER, null, initialValues);
    }
    
    /**
     * Delete the weight entry with the given rowId
     * 
     * @param rowId id of entry to delete
     * @return 1 if deleted, -1 otherwise
     */
    public long deleteWeightEntry(Long rowId) 
    {
    	// Bound as a string argument; SQLite compares it with rowid as a number.
    	long lngUpdatedRows = mDb.delete(DATABASE_TABLE_WEIGHTENTRIES, "rowid=?", new String[]{rowId.toString()});
    	
    	// delete can return 0 affected rows, so we don't want to confuse the caller 
    	// > the intended result of just one deleted row 
    	if (lngUpdatedRows != 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }
    
    public boolean deleteUser(long rowId) 
    {
        // Unlike the weight deletes, this one returns true when at least one row was removed, so
        // more than one counts as success.
        return mDb.delete(DATABASE_TABLE_USER, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Delete the weight entry with the given user id and datetime
     * 
     * @return 1 if deleted, -1 otherwise
     */
    public long deleteWeightEntry(Integer userid, Long datetime) 
    {
    	// Matches both parts of the entry's identity, so only that user's reading at that exact
    	// timestamp is removed.
    	long lngUpdatedRows = mDb.delete(DATABASE_TABLE_WEIGHTENTRIES, "userid=? AND datetime=?", new String[]{userid.toString(), datetime.toString()});
    	
    	// delete can return 0 affected rows, so we don't want to confuse the caller 
    	// > the intended result of just one deleted row 
    	if (lngUpdatedRows != 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }
    
    /**
     * Delete the weight entry with the given user id and datetime
     * 
     * @return 1 if deleted, -1 otherwise
     */
    public long deleteWeightEntry(Integer userid, Long datetime, int page) 
    {
    	// Runs the same delete as the two-argument overload; page does not enter the query.
    	long lngUpdatedRows = mDb.delete(DATABASE_TABLE_WEIGHTENTRIES, "userid=? AND datetime=?", new String[]{userid.toString(), datetime.toString()});
    	
    	// delete can return 0 affected rows, so we don't want to confuse the caller 
    	// > the intended result of just one deleted row 
    	if (lngUpdatedRows != 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }
    
    /**
     * Deletes every user row with this userid, not one by row id as deleteUser does.
     */
    public boolean deleteuser(Integer userid)
    {
    	return mDb.delete(DATABASE_TABLE_USER, KEY_USERID + "=" + userid, null) > 0;
    }
    
    /**
     * Any count other than one, including several removed rows, is reported as -1.
     */
    public long deleteWithingsUserEntry(Long id) 
    {
    	long lngUpdatedRows = mDb.delete(DATABASE_TABLE_WITHINGS_USERS, "withings_id=?", new String[]{id.toString()});

    	// delete can return 0 affected rows, so we don't want to confuse the caller 
    	// > the intended result of just one deleted row 
    	if (lngUpdatedRows != 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }

    /**
     * Return a Cursor over all weight entries, ordered by datetime
     * 
     * @return Cursor over all weight entries
     */
    public Cursor fetchAllWeightEntries(int intSortOrder) 
    {
    	// No WHERE clause, so every user's entries are returned; intSortOrder sets the direction
    	// on datetime.
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries, null, intSortOrder, KEY_DATETIME);
       	return mDb.rawQuery(strSQLStatement, null);
    }
   
    /**
     * Inclusive lower bound: with lngTimeStamp 1000, an entry at 1000 is included; the LT variant
     * below would leave it out.
     */
    public Cursor fetchAllWeightEntriesGETimeStamp(int intSortOrder, long lngTimeStamp) 
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries, KEY_DATETIME + " >= ?", intSortOrder, KEY_DATETIME);
       	return mDb.rawQuery(strSQLStatement, new String[]{Long.toString(lngTimeStamp)});
    }

    /**
     * Strict upper bound, so the entry at exactly lngTimeStamp is excluded.
     */
    public Cursor fetchAllWeightEntriesLTTimeStamp(int intSortOrder, long lngTimeStamp) 
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries, KEY_DATETIME + " < ?", intSortOrder, KEY_DATETIME);
       	return mDb.rawQuery(strSQLStatement, new String[]{Long.toString(lngTimeStamp)});
    }

    /**
     * Inclusive upper bound; with lngTimeStamp 1000, an entry at 1000 is kept.
     */
    public Cursor fetchAllWeightEntriesLETimeStamp(int intSortOrder, long lngTimeStamp) 
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries, KEY_DATETIME + " <= ?", intSortOrder, KEY_DATETIME);
       	return mDb.rawQuery(strSQLStatement, new String[]{Long.toString(lngTimeStamp)});
    }

    /**
     * strNonZeroField is pasted in as a column name. Rows where it is NULL, zero or negative are
     * left out, since NULL > 0 is not true.
     */
    public Cursor fetchAllWeightEntriesNonZero(int intSortOrder, String strNonZeroField) 
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries, strNonZeroField +" > 0", intSortOrder, KEY_DATETIME);
       	return mDb.rawQuery(strSQLStatement, null);
    }

    /**
     * Returns all accounts in insertion order of rowid.
     */
    public Cursor fetchAllWithingsUser() 
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WITHINGS_USERS, alWithingsUsers, null, SORT_ORDER_ASCENDING, KEY_ROWID);
       	return mDb.rawQuery(strSQLStatement, null);
    }

    /**
     * Passing "" as the only order field suppresses ORDER BY, and DISTINCT folds identical app
     * info rows.
     */
    public Cursor fetchAppInfo() 
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_YES, DATABASE_TABLE_APP_INFO, alAppInfo, null, SORT_ORDER_NONE, "");
       	return mDb.rawQuery(strSQLStatement, null);
    }

    /**
     * Ordered by bmi_from so categories come back from the lowest range upward.
     */
    public Cursor fetchAllBMIBenchmarks()
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_BMI_BENCHMARKS, alBMIBenchmarks, null, SORT_ORDER_ASCENDING, FIELD_BMI_FROM);
       	return mDb.rawQuery(strSQLStatement, null);
    }

    public BigNumber getBMIThresholdFrom(String strKey)
    {
    	// Sorted by bmi_from, so with several rows for one category the first row holds the
    	// smallest lower bound.
    	Cursor cur = mDb.query(DATABASE_TABLE_BMI_BENCHMARKS, new String[] {FIELD_BMI_FROM}, FIELD_BMI_CAT + " = ?", new String[] {strKey}, null, null, FIELD_BMI_FROM); 
    	BigNumber bn;
    	if (cur.getCount() > 0)
    	{
    		cur.moveToFirst();
    		int idxBMIFrom = cur.getColumnIndex(FIELD_BMI_FROM);
    		bn = new BigNumber(cur.getDouble(idxBMIFrom), BigNumber.TYPE_BMI, mBNA);
    	}
    	else
    	{
    		// When no category matches, a zero value is returned rather than null, so callers
    		// always get a BigNumber.
    		bn = new BigNumber(new Double(0.0), BigNumber.TYPE_BMI, mBNA);
    	}
    	cur.close();
    	cur.deactivate();
    	
    	
    	return bn;    	
    }
    
    public BigNumber getFatThresholdFrom(String strKey, String strGender, String strAge)
    {
    	// strAge is bound as text. The REAL affinity of the age columns makes SQLite compare it as
    	// a number, so "35" matches a row spanning 30 to 39. Both ends are inclusive, so at an age
    	// of 39 rows 30–39 and 39–49 both match, and the smaller fat_from wins.
    	Cursor cur = mDb.query(DATABASE_TABLE_FAT_BENCHMARKS, new String[] {FIELD_FAT_FROM}, FIELD_FAT_CAT + " = ? AND " + FIELD_FAT_AGE_FROM + " <= ? AND " + FIELD_FAT_AGE_TO + " >= ? AND " + FIELD_FAT_SEX + " = ?", new String[] {strKey, strAge, strAge, strGender}, null, null, FIELD_FAT_FROM); 
    	BigNumber bn;
    	if (cur.getCount() > 0)
    	{
    		cur.moveToFirst();
    		int idxFatFrom = cur.getColumnIndex(FIELD_FAT_FROM);
    		bn = new BigNumber(cur.getDouble(idxFatFrom), BigNumber.TYPE_BMI, mBNA);
    	}
    	else
    	{
    		bn = new BigNumber(new Double(0.0), BigNumber.TYPE_BMI, mBNA);
    	}
    	cur.close();
    	cur.deactivate();
    	
    	return bn;    	
    }
    
    /**
     * Arguments follow the same order as in getFatThresholdFrom. The smallest waist_from of the
     * matching rows is returned, or 0.0 if none match.
     */
    public BigNumber getWaistThresholdFrom(String strKey, String strGender, String strAge)
    {
    	// Same filter as getFatThresholdFrom against the waist table; the four arguments bind in
    	// the order category, age, age, sex.
    	Cursor cur = mDb.query(DATABASE_TABLE_WAIST_BENCHMARKS, new String[] {FIELD_WAIST_FROM}, FIELD_WAIST_CAT + " = ? AND " + FIELD_WAIST_AGE_FROM + " <= ? AND " + FIELD_WAIST_AGE_TO + " >= ? AND " + FIELD_WAIST_SEX + " = ?", new String[] {strKey, strAge, strAge, strGender}, null, null, FIELD_WAIST_FROM); 
    	
    	// Preset to zero, so an empty result returns it unchanged; moveToFirst is false when no
    	// row matched.
    	BigNumber bn = new BigNumber(new Double(0.0), BigNumber.TYPE_BMI, mBNA);
    	if (cur.moveToFirst())
    	{
    		int idxWaistFrom = cur.getColumnIndex(FIELD_WAIST_FROM);
    		bn = new BigNumber(cur.getDouble(idxWaistFrom), BigNumber.TYPE_BMI, mBNA); 
    	}
    	cur.close();
    	cur.deactivate();
    	
    	return bn;    	
    }

    /**
     * The age is concatenated into the SQL while sex is bound, so rawQuery gets exactly one
     * argument.
     */
    public Cursor fetchAllFatBenchmarks(Integer intAge, String strSex)
    {
    	String strWhereStatement = FIELD_FAT_AGE_FROM + " <= " + intAge.toString() + " AND " + FIELD_FAT_AGE_TO + " >= " + intAge.toString() + " AND " + FIELD_FAT_SEX + " = ?";
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_FAT_BENCHMARKS, alFatBenchmarks, strWhereStatement, SORT_ORDER_ASCENDING, FIELD_FAT_FROM);
       	return mDb.rawQuery(strSQLStatement, new String[] {strSex});
    }

    /**
     * Same filter as fetchAllFatBenchmarks, applied to the waist table and ordered by waist_from.
     */
    public Cursor fetchAllWaistBenchmarks(Integer intAge, String strSex)
    {
    	String strWhereStatement = FIELD_WAIST_AGE_FROM + " <= " + intAge.toString() + " AND " + FIELD_WAIST_AGE_TO + " >= " + intAge.toString() + " AND " + FIELD_WAIST_SEX + " = ?";
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_WAIST_BENCHMARKS, alWaistBenchmarks, strWhereStatement, SORT_ORDER_ASCENDING, FIELD_WAIST_FROM);
       	return mDb.rawQuery(strSQLStatement, new String[] {strSex});
    }

    /**
     * Every user row, ordered by userid.
     */
    public Cursor fetchAllUserEntries()
    {
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_NO, DATABASE_TABLE_USER, alUser, null, SORT_ORDER_ASCENDING, KEY_USERID);
       	return mDb.rawQuery(strSQLStatement, null);
    }

    /**
     * Two steps: find the largest non-empty value of strField, then return every entry whose value
     * equals it, with datetime and the fat split. Several entries with the same maximum all come
     * back.
     */
    public Cursor fetchStatisticsMaxValue(String strField)
    {
    	Cursor curMax = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"max(" + strField + ") as " + FIELD_MAX_VALUE}, strField + " <> '' ", null, null, null, null);
        curMax.moveToFirst();
        // An aggregate without GROUP BY always yields one row, so moveToFirst lands on it.
        Double dblMaxValue = curMax.getDouble(curMax.getColumnIndex(FIELD_MAX_VALUE));
    	curMax.close();
	            	
    	// The maximum is matched through its Double text form, e.g. 82.5 becomes "strField =
    	// 82.5"; the value column is aliased Max_value for callers.
    	return mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {KEY_DATETIME, strField + " as " + FIELD_MAX_VALUE, FIELD_WEIGHT_FAT, FIELD_WEIGHT_NONFAT}, strField + " = " + dblMaxValue.toString(), null,  null,  null, null);
    }
    
    /**
     * Largest value of strField within the inclusive datetime range [lngFrom, lngTo], ignoring
     * empty strings and zeros.
     */
    public double fetchStatisticsMaxValue(String strField, Long lngFrom, Long lngTo)
    {
    	double d;    	
    	// The bound '' and '0' get the column's numeric affinity, so "<> '0'" also excludes 0.0
    	// readings from the maximum.
    	Cursor curMax = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"max(" + strField + ") as " + FIELD_MAX_VALUE}, strField + " <>? AND " + strField + " <>? AND " + KEY_DATETIME + ">=? AND " + KEY_DATETIME + "<=?", new String[] {"", "0", lngFrom.toString(), lngTo.toString()}, null, null, null);
        curMax.moveToFirst();
        // -1 is returned only when the cursor holds no row.
        if (curMax.getCount() > 0)
        {
            d = curMax.getDouble(curMax.getColumnIndex(FIELD_MAX_VALUE));
            curMax.close();
        }
        else
        {
        	curMax.close();
        	d = -1;
        }
        
    	return d;
    }
    
    /**
     * Counterpart of the ranged maximum, with the same filters. Excluding zeros matters more here,
     * since a stored zero would otherwise always be the minimum.
     */
    public double fetchStatisticsMinValue(String strField, Long lngFrom, Long lngTo)
    {
    	double d;
    	Cursor curMin = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"min(" + strField + ") as " + FIELD_MIN_VALUE}, strField + " <>? AND " + strField + " <>? AND " + KEY_DATETIME + ">=? AND " + KEY_DATETIME + "<=?", new String[] {"", "0", lngFrom.toString(), lngTo.toString()}, null, null, null);
        curMin.moveToFirst();
        if (curMin.getCount() > 0)
        {
            d = curMin.getDouble(curMin.getColumnIndex(FIELD_MIN_VALUE));
            curMin.close();
        }
        else
        {
        	curMin.close();
        	d = -1;
        }
    	
        return d;
    }

    /**
     * Unlike the ranged variant, this filter is "> 0", so negative values are excluded as well as
     * zeros and NULLs. The second query then returns every entry equal to that minimum.
     */
    public Cursor fetchStatisticsMinValue(String strField)
    {
    	Cursor curMin = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"min(" + strField + ") as " + FIELD_MIN_VALUE}, strField + " > 0", null, null, null, null);
        curMin.moveToFirst();
        Double dblMinValue = curMin.getDouble(curMin.getColumnIndex(FIELD_MIN_VALUE));
    	curMin.close();
    	
    	return mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {KEY_DATETIME, strField + " as " + FIELD_MIN_VALUE, FIELD_WEIGHT_FAT, FIELD_WEIGHT_NONFAT}, strField + " = " + dblMinValue.toString(), null,  null,  null, null);
    }
    
    /**
     * Groups entries into periods by formatting their datetime and returns the max and min of
     * strField for each period. Only "Yearly", "Monthly", "Weekly" and "Daily" are recognised; any
     * other string returns null.
     */
    public Cursor fetchPeriodicalRanges(String strPeriod, String strField)
    {
    	Cursor cursor = null;
    	
    	if (strPeriod.equals("Yearly"))
    	{
        	// substr keeps the first ten digits of datetime, which 'unixepoch' reads as seconds;
        	// for example 1400000000123 becomes 1400000000. Grouping is on the Period alias, and
        	// only positive values of strField count.
        	cursor = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"max(" + strField + ") as " + FIELD_MAX_VALUE, "min(" + strField + ") as " + FIELD_MIN_VALUE, "strftime('%Y', substr(datetime,1,10), 'unixepoch', 'localtime') as " + FIELD_PERIOD}, strField + " > 0", null, FIELD_PERIOD, null, KEY_DATETIME);
    	}
    	else if (strPeriod.equals("Monthly"))
    	{
    		cursor = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"max(" + strField + ") as " + FIELD_MAX_VALUE, "min(" + strField + ") as " + FIELD_MIN_VALUE, "strftime('%Y-%m', substr(datetime,1,10), 'unixepoch', 'localtime') as " + FIELD_PERIOD}, strField + " > 0", null, FIELD_PERIOD, null, KEY_DATETIME);    		
    	}
    	else if (strPeriod.equals("Weekly"))
    	{
    		// %W numbers weeks from Monday within the year, so a week that spans New Year falls
    		// into two groups.
    		cursor = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"max(" + strField + ") as " + FIELD_MAX_VALUE, "min(" + strField + ") as " + FIELD_MIN_VALUE, "strftime('%Y-%W', substr(datetime,1,10), 'unixepoch', 'localtime') as " + FIELD_PERIOD}, strField + " > 0", null, FIELD_PERIOD, null, KEY_DATETIME);    		
    	}
    	else if (strPeriod.equals("Daily"))
    	{
    		// %j is the day of the year, so together with %Y each calendar day is its own group.
    		cursor = mDb.query(DATABASE_TABLE_WEIGHTENTRIES, new String[] {"max(" + strField + ") as " + FIELD_MAX_VALUE, "min(" + strField + ") as " + FIELD_MIN_VALUE, "strftime('%Y-%j', substr(datetime,1,10), 'unixepoch', 'localtime') as " + FIELD_PERIOD}, strField + " > 0", null, FIELD_PERIOD, null, KEY_DATETIME);    		
    	}
    	
    	return cursor;
    }
    
    /**
     * Return a Cursor positioned at the weight entry that matches the given user id and datetime
     * 
     * @return Cursor positioned to matching entry, if found
     * @throws SQLException if entry could not be found/retrieved
     */
    public Cursor fetchWeightEntry(Integer userId, Long datetime) throws SQLException 
    {
    	// The userid and datetime values are concatenated into the WHERE clause, and "" suppresses
    	// ORDER BY. At most one row is expected per user and timestamp.
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_YES, DATABASE_TABLE_WEIGHTENTRIES, alWeightEntries, KEY_USERID + "=" + userId + " AND " + KEY_DATETIME + "=" + datetime, SORT_ORDER_NONE, "");
    	Cursor mCursor = mDb.rawQuery(strSQLStatement, null);

        // After moveToFirst, an empty result leaves the cursor past the end with count 0;
        // insertOrupdateWeightEntry relies on that count.
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }

    
    /**
     * Return a Cursor positioned at the user entry that matches the given user id
     * 
     * @return Cursor positioned to matching entry, if found
     * @throws SQLException if entry could not be found/retrieved
     */
    public Cursor fetchUserEntry(Long userId) throws SQLException 
    {
    	// userId is concatenated into the WHERE clause, and DISTINCT folds duplicate rows for the
    	// same user.
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_YES, DATABASE_TABLE_USER, alUser, KEY_USERID + "=" + userId.toString(), SORT_ORDER_NONE, "");
    	Cursor mCursor = mDb.rawQuery(strSQLStatement, null);
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
    	return mCursor;
    }
    

    /**
     * Update the build time stored in the app info row.
     * 
     * @param ts build time to store
     * @return true if the app info was successfully updated, false otherwise
     */
    public boolean updateAppInfo(String ts) 
    {
        // Only the build time changes; no other column of the app info row is touched.
        ContentValues args = new ContentValues();
        args.put(FIELD_APP_BUILDTIME, ts);

        // Only rowid 1 is targeted. If the table is empty nothing changes and false is returned,
        // so a row must first be added through insertEntry.
        return mDb.update(DATABASE_TABLE_APP_INFO, args, KEY_ROWID + "=" + 1, null) > 0;
    
    }

    
    /**
     * Update the user entry with the given rowId using the details provided.
     * 
     * @return true if the user was successfully updated, false otherwise
     */
    public boolean updateUserEntry(long rowId, Integer userid, String firstname, String familyname, String sex, Long birthday, BigNumber height, BigNumber targetweight, BigNumber targetfat, BigNumber targetwaist) 
    {
        // Selects the row by rowid, and the new userid is written too, so this can move a profile
        // to a different user id. Values are formatted with toString; the userid overload below
        // uses toStringForDB.
        ContentValues args = new ContentValues();
        args.put(KEY_USERID, userid);
        args.put(FIELD_FIRST_NAME, firstname);
        args.put(FIELD_FAMILY_NAME, familyname);
        args.put(FIELD_SEX, sex);
        args.put(FIELD_BIRTHDAY, birthday);
        args.put(FIELD_HEIGHT, height.toString());
        args.put(FIELD_TARGET_WEIGHT, targetweight.toString());
        args.put(FIELD_TARGET_FAT, targetfat.toString());
        args.put(FIELD_TARGET_WAIST, targetwaist.toString());

        // Returns true when at least one row changed; a rowid with no row gives false.
        return mDb.update(DATABASE_TABLE_USER, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    

    /**
     * Method insertOrupdateWeightEntry for inserting new entries and updating existing ones.
     * 
     * @param contentValues ContentValues
     * @return long row id of an inserted entry, 1 for an updated entry, -1 on failure
     */
    public long insertOrupdateWeightEntry(ContentValues contentValues)
    {
    	// Upsert keyed on userid and datetime, both of which must be present in contentValues. One
    	// existing row is updated, none leads to an insert, and several matches change nothing and
    	// return -1.
    	Cursor cur;
    	long rc;
    	
   		Integer intUserID = contentValues.getAsInteger(KEY_USERID);
   		Long lngDateTime = contentValues.getAsLong(KEY_DATETIME);
    	// The lookup runs outside a transaction; callers can wrap it with beginTransaction so no
    	// other write slips in between the check and the write.
    	cur = fetchWeightEntry(intUserID, lngDateTime);
    	
    	if (cur.getCount() == 1)
    	{
    		rc = updateWeightEntry(contentValues, intUserID, lngDateTime);
    	}
    	else if (cur.getCount() == 0)
    	{
    		// insert returns the new row id, so a first insert into an empty table also returns 1,
    		// the same value an update returns.
    		rc = insertEntry(DATABASE_TABLE_WEIGHTENTRIES, contentValues);
    	}
    	else
    	{
    		rc = -1;
    	}
    	
    	cur.close();
    	
    	return rc;
    }
    
    /**
     * Update the weight entry using the details provided.
     * 
     * @return 1 if the entry was successfully updated, -1 otherwise
     */
    public long updateWeightEntry(ContentValues contentValues, Integer intUserId, Long lngDateTime) 
    {
    	// Every key in contentValues is written, including userid and datetime, so the entry can
    	// be moved to another identity if those values differ.
    	long lngUpdatedRows = mDb.update(DATABASE_TABLE_WEIGHTENTRIES, contentValues, KEY_USERID + "=? AND " + KEY_DATETIME + "=?", new String[]{intUserId.toString(), lngDateTime.toString()});
    	
    	// Execute SQL statement can return 0 affected rows in some cases, so we don't want to confuse the caller 
    	// > the intended result of just one updated row 
    	if (lngUpdatedRows != 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }
    

    /**
     * Update the user entry with the given user id using the details provided.
     * 
     * @return true if the user was successfully updated, false otherwise
     */
    public boolean updateUserEntry(Integer userid, String firstname, String familyname, String sex, Long birthday, BigNumber height, BigNumber targetweight, BigNumber targetfat, BigNumber targetwaist) 
    {
        // Matches on userid and rewrites it with the same value. Numbers are formatted with
        // toStringForDB, unlike the rowid overload.
        ContentValues args = new ContentValues();
        args.put(KEY_USERID, userid);
        args.put(FIELD_FIRST_NAME, firstname);
        args.put(FIELD_FAMILY_NAME, familyname);
        args.put(FIELD_SEX, sex);
        args.put(FIELD_BIRTHDAY, birthday);
        args.put(FIELD_HEIGHT, height.toStringForDB());
        args.put(FIELD_TARGET_WEIGHT, targetweight.toStringForDB());
        args.put(FIELD_TARGET_FAT, targetfat.toStringForDB());
        args.put(FIELD_TARGET_WAIST, targetwaist.toStringForDB());

        // True if at least one row for this userid changed.
        return mDb.update(DATABASE_TABLE_USER, args, KEY_USERID + "=" + userid, null) > 0;
    }

    public long updateWithingsUserEntry(Long id, Long userid, String username, String publicKey, Integer isPublic, String isActive) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_WITHINGS_ID, id);
        args.put(FIELD_WITHINGS_USERID, userid);
        args.put(FIELD_WITHINGS_USERNAME, username);
        args.put(FIELD_WITHINGS_PUBLICKEY, publicKey);
        args.put(FIELD_WITHINGS_ISPUBLIC, isPublic);
        args.put(FIELD_WITHINGS_ISACTIVE, isActive);

    	// KEY_WITHINGS_ID is in args as well, so the row keeps the id it was selected by.
    	long lngUpdatedRows = mDb.update(DATABASE_TABLE_WITHINGS_USERS, args, KEY_WITHINGS_ID + "=?", new String[]{id.toString()});

        // Execute SQL statement can return 0 affected rows in some cases, so we don't want to confuse the caller 
    	// > the intended result of just one updated row 
    	if (lngUpdatedRows != 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }
    
    /**
     * Marks one account "y" and every other account "n". The two updates share one ContentValues
     * object, so the second put replaces "n" with "y" before the second update runs.
     */
    public long setWithingsUserEntryAsActive(Long id)
    {
    	ContentValues args = new ContentValues();
    	long lngUpdatedInactive;
    	long lngUpdatedActive;
    	
        args.put(FIELD_WITHINGS_ISACTIVE, "n");
        lngUpdatedInactive = mDb.update(DATABASE_TABLE_WITHINGS_USERS, args, KEY_WITHINGS_ID + " <> ?", new String[]{id.toString()});

        args.put(FIELD_WITHINGS_ISACTIVE, "y");
        lngUpdatedActive = mDb.update(DATABASE_TABLE_WITHINGS_USERS, args, KEY_WITHINGS_ID + " = ?", new String[]{id.toString()});

        
        // Sum of both counts. With three accounts and an existing id this is 2 + 1 = 3; an unknown
        // id still gives 3 through the first update alone, so -1 appears only when the table is
        // empty.
        long lngUpdatedRows = lngUpdatedInactive + lngUpdatedActive;
        // no updated row at all is reported as -1
    	if (lngUpdatedRows < 1) lngUpdatedRows = -1;
    	
    	return lngUpdatedRows;
    }
    
    public Cursor fetchActiveWithingsUser() 
    {
    	// Matches the "y" flag set by setWithingsUserEntryAsActive; DISTINCT folds duplicate rows
    	// if the flag was set on identical entries.
    	String strSQLStatement = selectEntriesFromTable(DISTINCT_YES, DATABASE_TABLE_WITHINGS_USERS, alWithingsUsers, FIELD_WITHINGS_ISACTIVE + " = 'y'", SORT_ORDER_ASCENDING, KEY_WITHINGS_ID);
       	return mDb.rawQuery(strSQLStatement, null);
    }

    /**
     * Returns the file name only, not a full path.
     */
    public String getDatabaseName()
    {
    	return DATABASE_NAME;
    }
    
    /**
     * A null activity is allowed and skips the managing call, so the same code serves callers
     * without an Activity.
     */
    private void specialStartManagingCursor(Activity activity, Cursor cursor)
    {
 		if (activity != null)
 		{
 			activity.startManagingCursor(cursor);
 		}
    }   
    
    /**
     * Without an activity the cursor is still closed, so callers must not use it afterwards.
     */
    private void specialStopManagingCursor(Activity activity, Cursor cursor)
    {
 		if (activity != null)
 		{
 			activity.stopManagingCursor(cursor);
 		}
 		// Closing happens in every case, after managing has stopped.
 		cursor.close();
    }   
    
    /**
     * getWeightEntriesDBVersion. Detects the table version by the presence of the weightexs column.
     * 
     * @return int DB version between 1 or 2
     */
    public int getWeightEntriesDBVersion()
    {
    	// Version 1 is the default and is kept when the table has no columns or lacks the marker
    	// column.
    	int intVersion = 1;
    	
    	// Inspects the live schema rather than DATABASE_VERSION, so it tells whether onUpgrade has
    	// already added the EXS columns.
    	Cursor curPragmaWeightEntries = mDb.rawQuery("pragma table_info (weightentries)", null);
    	curPragmaWeightEntries.moveToFirst();
    	
    	for (int i = 0; i < curPragmaWeightEntries.getCount(); i++)
    	{
    		String strFieldNameInTable = curPragmaWeightEntries.getString(curPragmaWeightEntries.getColumnIndex("name"));
    		// The literal matches FIELD_WEIGHT_EXS; finding it anywhere in the column list makes
    		// the result 2.
    		if (strFieldNameInTable.equals("weightexs")) intVersion = 2;
    		
    		curPragmaWeightEntries.moveToNext();
    	}

    	curPragmaWeightEntries.close();
    	
    	return intVersion;    	
    }    
    	
    
    /**
     * needsRecalc. Checks the first weight entry for measured values whose smoothed values are still missing.
     * 
     * @return boolean true if a recalculation is needed
     */
    public boolean needsRecalc()
    {
    	// Only the oldest entry is inspected, since the weight entries are fetched in ascending
    	// datetime order. An empty table returns false.
    	boolean blNeedsRecalc = false;

    	// Fetches every entry just to read its first row, so the cost grows with the table size.
    	Cursor curWeightEntries = fetchAllWeightEntries(SORT_ORDER_ASCENDING);
       	if (curWeightEntries.getCount() == 0)
       	{
       		curWeightEntries.close();
       		return blNeedsRecalc;       		
       	}

       	// Column indices come from the generic SELECT, whose columns follow alWeightEntries after
       	// rowid.
       	curWeightEntries.moveToFirst();
       	int weightIdx = curWeightEntries.getColumnIndex(DBAdapter.FIELD_WEIGHT); 
   		int weightExSIdx = curWeightEntries.getColumnIndex(DBAdapter.FIELD_WEIGHT_EXS);        
   		int fatIdx = curWeightEntries.getColumnIndex(DBAdapter.FIELD_FAT);   		
   		int fatExSIdx = curWeightEntries.getColumnIndex(DBAdapter.FIELD_FAT_EXS);
   		int waistIdx = curWeightEntries.getColumnIndex(DBAdapter.FIELD_WAIST);   		
   		int waistExSIdx = curWeightEntries.getColumnIndex(DBAdapter.FIELD_WAIST_EXS);
   		
   		// The unit types match the ones given for weight, fat and waist in
   		// createMetaDataForWeightEntries.
   		BigNumber bnWeight = new BigNumber(curWeightEntries.getDouble(weightIdx), BigNumber.TYPE_WEIGHT, mBNA);
   		BigNumber bnWeightExS = new BigNumber(curWeightEntries.getDouble(weightExSIdx), BigNumber.TYPE_WEIGHT, mBNA);
   		BigNumber bnFat = new BigNumber(curWeightEntries.getDouble(fatIdx), BigNumber.TYPE_FAT, mBNA);
   		BigNumber bnFatExS = new BigNumber(curWeightEntries.getDouble(fatExSIdx), BigNumber.TYPE_FAT, mBNA);
   		BigNumber bnWaist = new BigNumber(curWeightEntries.getDouble(waistIdx), BigNumber.TYPE_BODYMEASURE, mBNA);
   		BigNumber bnWaistExS = new BigNumber(curWeightEntries.getDouble(waistExSIdx), BigNumber.TYPE_BODYMEASURE, mBNA);

   		// Example: weight 80.0 with weightexs 0.0 sets the flag; if weight is 0.0, an empty
   		// weightexs does not. The three checks are independent, so any one of them is enough.
   		if (bnWeight.greater(0.0) && bnWeightExS.sameAmount(0.0)) blNeedsRecalc = true;
    	if (bnFat.greater(0.0) && bnFatExS.sameAmount(0.0)) blNeedsRecalc = true;
   		if (bnWaist.greater(0.0) && bnWaistExS.sameAmount(0.0)) blNeedsRecalc = true;
    	
       	curWeightEntries.close();
    	
	   	return blNeedsRecalc;    	
    }

    /**
     * Transactions wrap the shared mDb. Pair begin with endTransaction in a finally block; without
     * setTransactionSuccessful before the end, all the writes are rolled back.
     */
    public void beginTransaction()
    {
 		mDb.beginTransaction();
    }

    /**
     * Marks the current transaction to commit at the next endTransaction; no more database work
     * should run after this call in that transaction.
     */
    public void setTransactionSuccessful()
    {
 		mDb.setTransactionSuccessful();
    }

    /**
     * Commits or rolls back depending on whether setTransactionSuccessful was called since
     * beginTransaction.
     */
    public void endTransaction()
    {
 		mDb.endTransaction();
    }
    
    /**
     * Gives direct access to the shared handle; after reopen this returns the new connection, so a
     * stored reference may be stale.
     */
    public SQLiteDatabase getDB()
    {
    	return mDb;
    }
}
