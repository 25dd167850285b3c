package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google Play services' Google+ entry point (not available here; Google+ is gone):
 * the API and scope a GoogleApiClient is built with, and the people and account lookups, which
 * find no one, since the client never connects.
 */
public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        /** No one is signed in: always null. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class Account {
        private Account() {
        }

        /** No account is signed in: always null. */
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    }

    /** The requested activity types are not used. */
    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static final class Builder {
            public Builder addActivityTypes(String... activityTypes) {
                return this;
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
