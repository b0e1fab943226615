package com.priravia.weighttrackerfree;

import android.content.ContentValues;

import com.priravia.weighttrackerfree.data.DBAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/** A fresh database for each test, and entries as the entry screen stores them. */
public class TestDb {

  /** Noon UTC of 2011-03-02: noon keeps each day offset in its day in any time zone. */
  public static final long DAY0 = 1299067200000L;
  public static final long DAY = 86400000L;

  /**
   * DBAdapter and Statistics keep one instance per class loader (and DBAdapter's constructor
   * appends to static column lists), while Robolectric gives each test a fresh app: drop them.
   */
  public static DBAdapter fresh() throws Exception {
    for (Class<?> c : new Class<?>[] {DBAdapter.class, Statistics.class}) {
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers())) continue;
        f.setAccessible(true);
        if (f.getType() == ArrayList.class) ((ArrayList<?>) f.get(null)).clear();
        if (f.getType() == c) f.set(null, null);
      }
    }
    return DBAdapter.getInstance(RuntimeEnvironment.getApplication());
  }

  /** Inserts user 1's entry on the given day after DAY0 with column/value pairs. */
  public static void entry(DBAdapter db, int day, Object... colValues) {
    entry(db, DAY0 + day * DAY, colValues);
  }

  public static void entry(DBAdapter db, long datetime, Object... colValues) {
    ContentValues cv = new ContentValues();
    cv.put(DBAdapter.KEY_USERID, 1);
    cv.put(DBAdapter.KEY_DATETIME, datetime);
    for (int i = 0; i < colValues.length; i += 2) cv.put((String) colValues[i], colValues[i + 1].toString());
    db.insertEntry(DBAdapter.DATABASE_TABLE_WEIGHTENTRIES, cv);
  }
}
