package com.google.android.gms.wallet;

/**
 * Stand-in for Google Play services' (Android Pay) WalletConstants (not available here): the
 * constants the app reads.
 */
public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;

    public static final int ERROR_CODE_SPENDING_LIMIT_EXCEEDED = 406;

    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";

    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";

    private WalletConstants() {
    }
}
