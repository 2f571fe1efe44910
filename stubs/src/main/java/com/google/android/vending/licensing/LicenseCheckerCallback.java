/*
 * Stand-in for the licence library's callback type (no registry serves the library). Only the
 * members that the app calls. See LicenseChecker: the stand-in licence server always refuses.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int ERROR_INVALID_PACKAGE_NAME = 1;
    int ERROR_NON_MATCHING_UID = 2;
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_CHECK_IN_PROGRESS = 4;
    int ERROR_INVALID_PUBLIC_KEY = 5;
    int ERROR_MISSING_PERMISSION = 6;

    void allow(int policyReason);

    void dontAllow(int policyReason);

    void applicationError(int errorCode);
}
