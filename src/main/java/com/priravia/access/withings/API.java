package com.priravia.access.withings;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * Client of the Withings web service: login by e-mail and password (once, account getuserslist),
 * the account's users, and the measures of the selected user (measure getmeas). The service's
 * base URL is the default SharedPreferences string "withings_api_url".
 */
public class API {
	public static final String PREF_API_URL = "withings_api_url";
	public static final String PREF_API_URL_DEFAULT = "http://wbsapi.withings.net/";

	private static API mInstance;

	private Context mContext;
	private String mEmail;
	private Vector<User> mUsers;
	private User mUser;

	private API() {
	}

	public static synchronized API getInstance(Context aContext) {
		if (mInstance == null) {
			mInstance = new API();
		}
		mInstance.mContext = aContext.getApplicationContext();
		return mInstance;
	}

	/**
	 * Asks for a one-time value, then for the account's users with the hash
	 * md5(email:md5(password):once). Throws when the service answers with a status other than 0.
	 */
	public void login(String aEmail, String aPassword) throws Exception {
		mEmail = aEmail;
		mUsers = null;
		String strOnce = call("once?action=get").getString("once");
		String strHash = md5(aEmail + ":" + md5(aPassword) + ":" + strOnce);
		JSONArray users = call("account?action=getuserslist&email=" + URLEncoder.encode(aEmail, "UTF-8")
				+ "&hash=" + strHash).getJSONArray("users");
		mUsers = new Vector<User>();
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			mUsers.add(new User(user.getLong("id"), user.getString("firstname") + " " + user.getString("lastname"),
					user.getString("publickey"), user.getInt("ispublic")));
		}
	}

	public String getEmail() {
		return mEmail;
	}

	public Vector<User> getUsersList() {
		return mUsers;
	}

	public void selectUser(User aUser) {
		mUser = aUser;
	}

	/**
	 * The selected user's measure groups from aFromSeconds on (all when -1) as weight (kg) and fat
	 * (%, 0 when the group has none). Groups without a weight are left out.
	 */
	public Vector<WeightValue> getValues(long aFromSeconds) throws Exception {
		String strPath = "measure?action=getmeas&userid=" + mUser.id + "&publickey=" + URLEncoder.encode(mUser.publicKey, "UTF-8");
		if (aFromSeconds != -1) {
			strPath += "&startdate=" + aFromSeconds;
		}
		JSONArray groups = call(strPath).getJSONArray("measuregrps");
		Vector<WeightValue> values = new Vector<WeightValue>();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			JSONArray measures = group.getJSONArray("measures");
			Double dblWeight = null;
			double dblFat = 0;
			for (int j = 0; j < measures.length(); j++) {
				JSONObject measure = measures.getJSONObject(j);
				// The number is value x 10^unit. Type 1 is the weight in kg, type 6 the fat ratio in %.
				double dblValue = measure.getLong("value") * Math.pow(10, measure.getInt("unit"));
				if (measure.getInt("type") == 1) {
					dblWeight = dblValue;
				}
				else if (measure.getInt("type") == 6) {
					dblFat = dblValue;
				}
			}
			if (dblWeight != null) {
				values.add(new WeightValue(group.getLong("date"), dblWeight.floatValue(), (float) dblFat));
			}
		}
		return values;
	}

	/**
	 * GETs base URL + aPath and gives the answer's body; a status other than 0 throws.
	 */
	private JSONObject call(String aPath) throws Exception {
		String strBase = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_API_URL, PREF_API_URL_DEFAULT);
		HttpURLConnection connection = (HttpURLConnection) new URL(strBase + aPath).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			JSONObject answer = new JSONObject(out.toString("UTF-8"));
			int intStatus = answer.getInt("status");
			if (intStatus != 0) {
				throw new Exception("Withings " + aPath.split("&")[0] + ": status " + intStatus);
			}
			return answer.getJSONObject("body");
		}
		finally {
			connection.disconnect();
		}
	}

	private static String md5(String aText) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(aText.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
