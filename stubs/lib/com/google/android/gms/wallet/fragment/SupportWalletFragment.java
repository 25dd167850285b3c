package com.google.android.gms.wallet.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Stand-in for Google Play services' (Android Pay) SupportWalletFragment (not available here):
 * Android Pay is not available, so instead of a buy button or wallet details it shows a disabled
 * line saying so, and it never starts a wallet request.
 */
public class SupportWalletFragment extends Fragment {

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        return new SupportWalletFragment();
    }

    public void initialize(WalletFragmentInitParams params) {
    }

    public void updateMaskedWalletRequest(MaskedWalletRequest request) {
    }

    /** There is no button to enable: the view stays disabled. */
    public void setEnabled(boolean enabled) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView v = new TextView(inflater.getContext());
        v.setText("Android Pay is not available");
        v.setEnabled(false);
        return v;
    }
}
