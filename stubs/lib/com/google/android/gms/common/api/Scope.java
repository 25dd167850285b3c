package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope (not available here): only names an OAuth scope that a
 * GoogleApiClient is built with.
 */
public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
