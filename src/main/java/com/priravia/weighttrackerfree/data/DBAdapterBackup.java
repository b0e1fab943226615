package com.priravia.weighttrackerfree.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the list of backup files in a separate SQLite file from the weight data, with one row per
 * backup file.
 */
public class DBAdapterBackup {
	private static final String TAG = "DBAdapterBackup";
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "i7WeightTrackerBackups.db";
	
	//next is backup table
	private static final String DATABASE_TABLE_BACKUPS = "backups";
	public static final String FIELD_BACKUP_TIMESTAMP = "backup_timestamp";
	public static final String FIELD_BACKUP_FILENAME = "backup_filename";
	public static final String FIELD_BACKUP_MD5 = "backup_md5";
    /**
     * IF NOT EXISTS lets this statement run on every open and on upgrade without failing. The
     * table has no key, so duplicate rows are accepted.
     */
    private static final String DATABASE_CREATE_BACKUPS =
    		  "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_BACKUPS+" ("+
    		  FIELD_BACKUP_TIMESTAMP   +" TEXT NOT NULL, "+
    		  FIELD_BACKUP_FILENAME    +" TEXT NOT NULL, "+
    		  FIELD_BACKUP_MD5         +" REAL NOT NULL "+
    		  ");";
	
    private final Context mCtx;
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL(DATABASE_CREATE_BACKUPS);
	    }
	    @Override
	    public void onOpen(SQLiteDatabase db) {
	        // Running the create again here means the table exists even in a file that was made
	        // without it.
	        db.execSQL(DATABASE_CREATE_BACKUPS);
	    }
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	//TODO: implement code for upgrading
	        onCreate(db);
	    }
	}

	private DatabaseHelper mDbHelperBackup;
	private SQLiteDatabase mDbBackup;
    
    
	public DBAdapterBackup(Context ctx) {
		this.mCtx=ctx;
	}
    
    /**
     * Open the DB. If that is not possible then try to create a new one.
     * If that is not possible throw an SQLException
     * 
     * @return this (self reference, allowing this to be chained in an
     *          initialisation call)
     * @throws SQLException if the DB could be neither opened nor created
     */
    public DBAdapterBackup open() throws SQLException {
        // open() must be called before any fetch, insert or close(), because both fields stay null
        // until then. getWritableDatabase may create or upgrade the file.
        mDbHelperBackup = new DatabaseHelper(mCtx);
        mDbBackup = mDbHelperBackup.getWritableDatabase();
        
        return this;
    }
    /**
     * Close the SQLite Database.  
     */
    public void close() {
    	mDbHelperBackup.close();
    }
    /**
     * Return a cursor with all Backup entries
     * @return Cursor     
     */
    public Cursor fetchAllBackups() {    	
    	// Rows are ordered by file name, not by timestamp.
    	Cursor mCursor = mDbBackup.query(DATABASE_TABLE_BACKUPS, new String[] {
    			FIELD_BACKUP_TIMESTAMP,
    			FIELD_BACKUP_FILENAME,
    			FIELD_BACKUP_MD5 	
                }, null, null, null, null, FIELD_BACKUP_FILENAME);
        return mCursor;
    }
    
	/**
	 * Return a cursor with all Backup entries with a given timestamp
	 * @param String timestamp
	 * @return Cursor     
	 */
	public Cursor fetchBackup(String timestamp) {    	
		// String.valueOf turns a null timestamp into the text "null", so a null argument only
		// matches rows stored with that text.
		Cursor mCursor = mDbBackup.query(DATABASE_TABLE_BACKUPS, new String[] {
				FIELD_BACKUP_TIMESTAMP,
				FIELD_BACKUP_FILENAME,
				FIELD_BACKUP_MD5 	
                }, FIELD_BACKUP_TIMESTAMP+" = ?", new String[] {String.valueOf(timestamp)}, null, null, FIELD_BACKUP_FILENAME);
        return mCursor;
    }
    
	/**
	 * Create a new Backup Entry in database. If backup entry is created successfully the
	 * new rowid is returned, else -1 is returned to indicate failure.
	 *
	 * @param String timestamp
	 * @param String Filename
	 * @param String MD5
	 * @return rowID
	 */
	
	public long createBackupEntry(String timestamp, String filename, String md5) {
		ContentValues dbContentValues = new ContentValues();
		dbContentValues.put(FIELD_BACKUP_TIMESTAMP, timestamp);
		dbContentValues.put(FIELD_BACKUP_FILENAME, filename);
		dbContentValues.put(FIELD_BACKUP_MD5, md5);
		// insert reports failure by returning -1 rather than throwing. A null argument violates a
		// NOT NULL column and gives -1.
		return mDbBackup.insert(DATABASE_TABLE_BACKUPS, null, dbContentValues);
	}

	public String getDatabaseName() {
		return DATABASE_NAME;
	}
}
