/*
 * Stand-in for the licence library's obfuscator (no registry serves the library). It holds
 * nothing: the stand-in LicenseChecker refuses every check.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
