package com.google.android.gms.wallet.fragment;

/**
 * Stand-in for Google Play services' (Android Pay) WalletFragmentStyle (not available here): the
 * look of the wallet fragment, which the stand-in fragment does not use.
 */
public final class WalletFragmentStyle {

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int width) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int resId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int resId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsLogoImageType(int imageType) {
        return this;
    }
}
