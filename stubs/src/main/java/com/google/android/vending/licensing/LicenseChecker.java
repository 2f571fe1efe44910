/*
 * Stand-in for the licence server's client (no registry serves the licence library, and the
 * server can't be reached here). It always refuses: every check answers dontAllow, from a thread of
 * its own, as the server's reply would come.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private static final int NOT_LICENSED = 0;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        }).start();
    }

    public synchronized void onDestroy() {
    }
}
