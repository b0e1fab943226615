// Stand-in for the License Verification Library's LicenseChecker (no registry serves it). It
// stands for the licence server too, and that server always refuses: every check ends in
// dontAllow().
package com.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

  private static final String TAG = "LicenseChecker";

  private final ServerManagedPolicy mPolicy;

  /** The public key is taken as given: there is no server answer to verify with it. */
  public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    mPolicy = policy;
  }

  public synchronized void checkAccess(LicenseCheckerCallback callback) {
    Log.i(TAG, "licence check: the stand-in licence server refuses");
    mPolicy.processServerResponse(ServerManagedPolicy.NOT_LICENSED);
    callback.dontAllow();
  }

  /** Nothing is bound to a service, so there is nothing to release. */
  public synchronized void onDestroy() {
  }
}
