package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google Play services' Google+ Person (not available here): the signed-in person.
 * The Plus stand-in never has one.
 */
public interface Person {
    String getId();
}
