package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (not available here): there is no Google
 * account service, so no token is ever given.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** Always refuses: throws IOException. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        throw new IOException("Google Play services are not available: no token for " + accountName);
    }
}
