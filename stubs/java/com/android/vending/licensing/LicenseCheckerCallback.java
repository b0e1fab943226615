// Stand-in for the License Verification Library's LicenseCheckerCallback (no registry serves it):
// the answers a licence check gives to the app.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

  void allow();

  void dontAllow();

  void applicationError(ApplicationErrorCode errorCode);

  /** Errors a check can report; the stand-in licence server reports none. */
  enum ApplicationErrorCode {
  }
}
