/*
 * Runs the app's scale-account setup screen and the Entries tab's sync buttons against a small
 * HTTP server started once per class as a separate java process. The server reads its accounts and
 * measures from a temporary file that setUp rewrites before each test. The tests log in through
 * the setup screen, pick one of the listed users, sync, and then check the weight table and the
 * shown entries. The server URL reaches the app through a preference, and each test starts from a
 * fresh database.
 */
package com.priravia.weighttrackerfree.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priravia.access.withings.SetupActivity;
import com.priravia.access.withings.Utils;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.TestDb;
import com.priravia.weighttrackerfree.data.DBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J14-J15: the Withings setup screen and the Entries tab's sync buttons, against
 * stubs/withings/WithingsServer.java on a free 127.0.0.1 port.
 */
public class WithingsJobsTest extends AppHost {
	/**
	 * Defines the login with its password and two users, 1001 and 1002, that the server lists
	 * after a successful login.
	 */
	private static final String ACCOUNT = "account anna@example.com secret\n"
			+ "user 1001 5 k1001 Anna Muster\nuser 1002 1 k1002 Ben Muster\n";
	/**
	 * User 1001 has two measures one day apart, and user 1002 has one. After a sync, 1002's
	 * measure appears as 84.5 kg and fat 0.212, as the first test checks.
	 */
	private static final String MEASURES = "meas 1001 1700000000 1:72300:-3 6:245:-1\nmeas 1001 1700086400 1:7210:-2\n"
			+ "meas 1002 1700000000 1:84500:-3 6:212:-1\n";

	/**
	 * Static because the server process and its data file are shared by every test in the class.
	 */
	private static File sData;
	private static Process sServer;
	private static String sUrl;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private DBAdapter mDb;

	@BeforeClass
	public static void startServer() throws Exception {
		sData = File.createTempFile("withings", ".txt");
		// Runs the server source file with the same Java runtime, passing port 0 and the data file
		// path.
		sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/withings/WithingsServer.java",
				"0", sData.getPath()).redirectErrorStream(true).start();
		// The first line the server prints is taken as its base URL, so the server has to print it
		// before anything else.
		sUrl = new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		sServer.destroy();
		sData.delete();
	}

	@Before
	public void setUp() throws Exception {
		// Rewritten before each test because the second test changes the measures on disk.
		Files.writeString(sData.toPath(), ACCOUNT + MEASURES);
		mDb = TestDb.fresh();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("withings_api_url", sUrl).commit();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void login(Activity setup, String password) {
		((EditText) setup.findViewById(R.id.EdTWithingsMailAddress)).setText("anna@example.com");
		((EditText) setup.findViewById(R.id.EdTWithingsPW)).setText(password);
		click(setup, R.id.BtnWithingsLogin);
	}

	private static void pick(Activity setup, int position) {
		ListView list = setup.findViewById(R.id.LiVWithingUsers);
		// The item view is built from the adapter, so the list's click listener gets a real view
		// for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The users the list shows, each followed by ';'. */
	private static String users(Activity setup) {
		ListAdapter list = ((ListView) setup.findViewById(R.id.LiVWithingUsers)).getAdapter();
		StringBuilder sb = new StringBuilder();
		// A missing adapter gives an empty string; each item is written with its toString.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			sb.append(list.getItem(i)).append(';');
		}
		return sb.toString();
	}

	private static Activity open(Intent intent) {
		return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
	}

	/** The weight table as "seconds weight fat" lines. */
	private String entries() {
		StringBuilder sb = new StringBuilder();
		Cursor c = mDb.fetchAllWeightEntries(DBAdapter.SORT_ORDER_ASCENDING);
		while (c.moveToNext()) {
			// datetime is stored in milliseconds; dividing by 1000 gives the seconds the server
			// used.
			sb.append(c.getLong(c.getColumnIndex("datetime")) / 1000).append(' ').append(c.getString(c.getColumnIndex("weight")))
					.append(' ').append(c.getString(c.getColumnIndex("fat"))).append('\n');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void setupFromSettingsLogsInPicksAUserSyncsKeepsItAndLogsOut() throws Exception {
		Activity tab = ((ActivityGroup) startFromLauncher()).getCurrentActivity();
		Menu menu = new PopupMenu(tab, null).getMenu();
		tab.onCreateOptionsMenu(menu);
		// The Settings menu item starts the settings screen, which is then built from the intent
		// the tab started.
		tab.onOptionsItemSelected(menu.findItem(R.id.Settings));
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			// Clicks the preference whose title matches, which starts the setup screen.
			if (mApp.getString(R.string.preference_withings_title).equals(((Preference) prefs.getAdapter().getItem(i)).getTitle())) {
				prefs.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
		Activity setup = open(intent);
		assertFalse(setup.findViewById(R.id.BtnWithingsSync).isEnabled());

		login(setup, "wrong");
		assertEquals(mApp.getString(R.string.WithingsLoginFailed), ShadowToast.getTextOfLatestToast());
		// A failed login leaves the list with a single entry that prints as empty.
		assertEquals(";", users(setup));

		login(setup, "secret");
		assertEquals(mApp.getString(R.string.WithingsLoginSucceeded), ShadowToast.getTextOfLatestToast());
		assertEquals("Anna Muster;Ben Muster;", users(setup));
		// Picking the second user (1002) enables sync and marks the account as active.
		pick(setup, 1);
		assertEquals("Ben Muster", text(setup, R.id.EdTWithingsUserChosen));
		assertTrue(setup.findViewById(R.id.BtnWithingsSync).isEnabled());
		assertTrue(Utils.isWithingsActive(mApp));

		click(setup, R.id.BtnWithingsSync);
		assertEquals(mApp.getString(R.string.WithingsSyncSucceeded), ShadowToast.getTextOfLatestToast());
		// Only user 1002's single measure is fetched; user 1001's readings are not.
		assertEquals("1700000000 84.5 0.212\n", entries());

		setup.finish();
		// Reopening with the same intent must restore the login, the password, the chosen user and
		// the user list.
		setup = open(intent);
		assertEquals("anna@example.com secret Ben Muster", text(setup, R.id.EdTWithingsMailAddress) + " "
				+ text(setup, R.id.EdTWithingsPW) + " " + text(setup, R.id.EdTWithingsUserChosen));
		assertEquals("Anna Muster;Ben Muster;", users(setup));
		assertTrue(setup.findViewById(R.id.BtnWithingsSync).isEnabled());

		// Logging out clears the fields, disables sync and makes the account inactive, and a later
		// reopen starts blank.
		click(setup, R.id.BtnWithingsLogout);
		assertEquals("", text(setup, R.id.EdTWithingsMailAddress) + text(setup, R.id.EdTWithingsPW)
				+ text(setup, R.id.EdTWithingsUserChosen));
		assertFalse(setup.findViewById(R.id.BtnWithingsSync).isEnabled());
		assertFalse(Utils.isWithingsActive(mApp));
		setup.finish();
		setup = open(intent);
		assertEquals("", text(setup, R.id.EdTWithingsMailAddress) + users(setup));
		assertFalse(setup.findViewById(R.id.BtnWithingsSync).isEnabled());
	}

	@Test
	public void entriesFooterFetchesNewAndAllMeasuresOfTheActiveUser() throws Exception {
		Activity tabScreen = startFromLauncher();
		// Before any account is set up, the Entries tab hides its sync footer.
		assertEquals(View.GONE, ((ActivityGroup) tabScreen).getCurrentActivity()
				.findViewById(R.id.TabBodyEntriesFooter).getVisibility());
		Activity setup = open(new Intent(mApp, SetupActivity.class));
		login(setup, "secret");
		// Picks user 1001, whose two measures the sync below brings in.
		pick(setup, 0);

		// A new start is needed so the Entries tab sees the now-active account and shows the
		// footer.
		tabScreen = startFromLauncher();
		Activity tab = ((ActivityGroup) tabScreen).getCurrentActivity();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.TabBodyEntriesFooter).getVisibility());
		click(tab, R.id.BtnWithingsSyncAll);
		assertEquals(mApp.getString(R.string.WithingsSyncSucceeded), ShadowToast.getTextOfLatestToast());
		assertEquals("72.1 72.3", DataJobsTest.shown(tabScreen));

		// Later a new measure, and an older one changed: "new" fetches only what follows the last sync.
		Files.writeString(sData.toPath(), ACCOUNT + MEASURES.replace("72300", "99000") + "meas 1001 1700172800 1:71000:-3\n");
		click(tab, R.id.BtnWithingsSyncNew);
		// "New" adds only the later 71.0 and leaves the changed older value at 72.3.
		assertEquals("71.0 72.1 72.3", DataJobsTest.shown(tabScreen));
		click(tab, R.id.BtnWithingsSyncAll);
		// "All" fetches every measure again, so 72.3 is replaced by 99.0.
		assertEquals("71.0 72.1 99.0", DataJobsTest.shown(tabScreen));
		// Measures without a fat reading are stored with fat 0.
		assertEquals("1700000000 99 0.245\n1700086400 72.1 0\n1700172800 71 0\n", entries());
		// Smoothed over all entries again: 99, then 72.1 and 71 at alpha 1 - exp(-1/10).
		Cursor c = mDb.fetchAllWeightEntries(DBAdapter.SORT_ORDER_DESCENDING);
		// In descending order the first row is the newest. With alpha ≈ 0.0952: 99 → 99 +
		// 0.0952·(72.1−99) ≈ 96.44 → 96.44 + 0.0952·(71−96.44) ≈ 94.02.
		c.moveToFirst();
		assertEquals(94.02, c.getDouble(c.getColumnIndex("weightexs")), 0.01);
		c.close();
	}
}
