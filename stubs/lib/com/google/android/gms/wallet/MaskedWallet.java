package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * Stand-in for Google Play services' (Android Pay) MaskedWallet (not available here). Android Pay
 * is never ready here, so no masked wallet comes back from it and none carries data: it is only
 * a Parcelable type that intents can hold; its fields read null.
 */
public final class MaskedWallet implements Parcelable {

    private MaskedWallet() {
    }

    public String getGoogleTransactionId() {
        return null;
    }

    public UserAddress getBuyerShippingAddress() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<MaskedWallet> CREATOR = new Parcelable.Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel source) {
            return new MaskedWallet();
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
