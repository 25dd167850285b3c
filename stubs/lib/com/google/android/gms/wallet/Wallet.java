package com.google.android.gms.wallet;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' (Android Pay) Wallet entry point (not available here):
 * loading a full wallet is refused; it is logged, and no result ever comes back (unpaid).
 */
public final class Wallet {

    private Wallet() {
    }

    public static final class Payments {
        private Payments() {
        }

        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
            Log.w("Wallet", "loadFullWallet: Android Pay is not available, no full wallet (request code " + requestCode + ")");
        }
    }
}
