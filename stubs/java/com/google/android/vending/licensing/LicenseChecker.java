// Stand-in for the License Verification Library's LicenseChecker and Google Play's licence server
// (stubs/): the server holds no licence for this app, so every check is refused.
package com.google.android.vending.licensing;

public class LicenseChecker {
    /**
     * The real checker verifies the server's signed answers with the app's public key and keeps
     * them obfuscated with its salt; the stand-in server signs nothing and nothing is kept, so both
     * only have to be given.
     */
    public LicenseChecker(String publicKey, byte[] salt) {
        if (publicKey == null || salt == null) {
            throw new IllegalArgumentException("A licence check needs the app's public key and salt");
        }
    }

    /** Asks the licence server whether this app may be used: it answers no. */
    public boolean checkAccess() {
        return false;
    }
}
