// Stand-in for the License Verification Library's PreferenceObfuscator (no registry serves it):
// SharedPreferences whose string values are stored encrypted by an AESObfuscator.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

  private final SharedPreferences mPreferences;
  private final AESObfuscator mObfuscator;
  private SharedPreferences.Editor mEditor;

  public PreferenceObfuscator(SharedPreferences preferences, AESObfuscator obfuscator) {
    mPreferences = preferences;
    mObfuscator = obfuscator;
  }

  /** Kept in an editor until commit(). */
  public void putString(String key, String value) {
    if (mEditor == null) {
      mEditor = mPreferences.edit();
    }
    mEditor.putString(key, mObfuscator.obfuscate(value, key));
  }

  /** defValue when the key is missing or its value can't be read back. */
  public String getString(String key, String defValue) {
    String stored = mPreferences.getString(key, null);
    String value = stored == null ? null : mObfuscator.unobfuscate(stored, key);
    return value == null ? defValue : value;
  }

  public void commit() {
    if (mEditor != null) {
      mEditor.commit();
      mEditor = null;
    }
  }
}
