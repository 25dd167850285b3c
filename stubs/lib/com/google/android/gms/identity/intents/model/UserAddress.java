package com.google.android.gms.identity.intents.model;

/**
 * Stand-in for Google Play services' UserAddress (not available here): a wallet buyer's address.
 * No wallet ever answers here, so no address carries data: every field reads null.
 */
public final class UserAddress {

    private UserAddress() {
    }

    public String getName() {
        return null;
    }

    public String getAddress1() {
        return null;
    }

    public String getAddress2() {
        return null;
    }

    public String getLocality() {
        return null;
    }

    public String getAdministrativeArea() {
        return null;
    }

    public String getPostalCode() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }
}
