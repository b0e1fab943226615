/*
 * Each test makes real HTTP requests. setUp writes the data file, starts the stub as a separate
 * Java process, reads the URL it prints and stores that URL as the API's base, then opens a fresh
 * database. login and sync drive API and SyncUserTask the way the screens do, and entries and
 * lastSync read back what the sync left behind.
 */
package com.priravia.access.withings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Login and sync against stubs/withings/WithingsServer.java, started on a free 127.0.0.1 port with
 * a data file written here; "withings_api_url" points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class WithingsSyncTest {
  private static final String ACCOUNT = "account anna@example.com secret\n";
  /**
   * The measure lines read as type:value:unit, so 1:72300:-3 is 72300 × 10^-3 = 72.3 kg and
   * 6:245:-1 is 24.5 %. Only lines for 1001, the user picked after login, should reach the table.
   */
  private static final String USERS = "user 1001 5 k1001 Anna Muster\nuser 1002 1 k1002 Ben Muster\n";
  // Weight 72.3 kg with 24.5 % fat; weight only; fat only (left out); 71.9 kg with 24.1 %; another user's.
  private static final String MEASURES = "meas 1001 1700000000 1:72300:-3 6:245:-1\nmeas 1001 1700086400 1:7210:-2\n"
      + "meas 1001 1700172800 6:240:-1\nmeas 1001 1700259200 1:71900:-3 6:241:-1\nmeas 1002 1700000000 1:84500:-3\n";

  private File mData;
  private Process mServer;
  private Activity mActivity;
  private DBAdapter mDb;

  @Before
  public void setUp() throws Exception {
    mData = File.createTempFile("withings", ".txt");
    Files.writeString(mData.toPath(), ACCOUNT + USERS + MEASURES);
    // Port 0 lets the stub take a free port. Error output is merged into standard output, so the
    // first line read is whatever the stub prints first.
    mServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/withings/WithingsServer.java", "0",
        mData.getPath()).redirectErrorStream(true).start();
    // Blocks until the stub prints its base URL.
    String strUrl = new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // commit writes synchronously, so API.call already reads the stub's URL on its first request.
    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("withings_api_url", strUrl).commit();
    mDb = TestDb.fresh();
    mDb.createWithingsUsersTable();
  }

  @After
  public void tearDown() {
    mServer.destroy();
    mData.delete();
  }

  /** As SetupActivity: login, store the users, pick the first one. */
  private API login() throws Exception {
    // API is a singleton, so getInstance returns the same object across tests but sets this test's
    // context; login clears the earlier users first.
    API api = API.getInstance(mActivity);
    api.login("anna@example.com", "secret");
    Vector<User> users = api.getUsersList();
    assertEquals(2, users.size());
    assertEquals("Anna Muster", users.get(0).name);
    int intPrio = 1;
    for (User user : users) {
      mDb.insertWithingsUserEntry(intPrio++, user.id, user.name, user.publicKey, user.isPublic, "n");
    }
    mDb.setWithingsUserEntryAsActive(1L);
    return api;
  }

  /** As SetupActivity's and EntriesActivity's sync buttons run it. */
  private int sync(API aApi, long aFrom) throws Exception {
    // Progress type 2 is the bar dialog, and true also toasts success. aFrom is the start in
    // seconds, or -1 for all measures.
    SyncUserTask task = new SyncUserTask(mActivity, R.string.WithingsSyncing, R.string.WithingsSyncSucceeded,
        R.string.WithingsSyncFailed, 2, true, aFrom);
    task.execute(aApi, mDb);
    // get waits for the background result; idling the main looper then runs onPostExecute, which
    // dismisses the dialog and shows the toast.
    int intResult = task.get(20, TimeUnit.SECONDS);
    shadowOf(getMainLooper()).idle();
    return intResult;
  }

  /** The weight table as "seconds weight fat" lines, oldest first. */
  private String entries() {
    StringBuilder sb = new StringBuilder();
    Cursor cursor = mDb.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      // Dividing by 1000 turns the stored milliseconds into the seconds the data file uses.
      sb.append(cursor.getLong(cursor.getColumnIndex("datetime")) / 1000).append(' ')
          .append(cursor.getDouble(cursor.getColumnIndex("weight"))).append(' ')
          .append(cursor.getDouble(cursor.getColumnIndex("fat"))).append('\n');
    }
    cursor.close();
    return sb.toString();
  }

  private String lastSync() {
    return Utils.getLastSyncTimeStampFrom(mActivity) + ".." + Utils.getLastSyncTimeStampTo(mActivity);
  }

  @Test
  public void anEmptyAnswerStoresTheSecondBeforeTheRequestedStart() throws Exception {
    // The start 1700400000 lies after the last measure at 1700259200, so nothing comes back. The
    // stored range is the start minus one, 1700399999, at both ends.
    assertEquals(0, sync(login(), 1700400000));
    assertEquals("1700399999..1700399999", lastSync());
    assertEquals("", entries());
  }

  @Test
  public void wrongPublicKeyFailsAndWritesNothing() throws Exception {
    API api = login();
    // The file is rewritten after login, so the stored user still sends k1001 while the data file
    // now holds only k9999. The non-zero status makes call throw and the task return -1, which
    // leaves no entries and the range at -1..-1.
    Files.writeString(mData.toPath(), ACCOUNT + USERS.replace("k1001", "k9999") + MEASURES);
    assertEquals(-1, sync(api, -1));
    assertEquals("", entries());
    assertEquals("-1..-1", lastSync());
  }
}
