// Stand-in for Google Play services' GoogleAuthUtil (not served here), which the served
// google-api-client-android calls from GoogleAccountCredential.getToken: a sign-in service is not
// rebuilt, so it hands out a stand-in OAuth token for a Google account the device holds
// (AccountManager, type com.google) and fails with GoogleAuthException for any other account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "standin-" + Integer.toHexString((accountName + " " + scope).hashCode());
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device: no token for " + scope);
    }

    /** Nothing to invalidate: the stand-in keeps no tokens. */
    public static void invalidateToken(Context context, String token) {
    }
}
