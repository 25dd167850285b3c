package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's sign-in (LoginManager), which is not available here. It always
 * refuses: every sign-in is reported at once to the callback as an error, and it never hands out a
 * Facebook user id or access token.
 */
public class LoginManager {

    public interface LoginCallback {
        void onSuccess(String userId, String accessToken);

        void onCancel();

        void onError(String message);
    }

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions, LoginCallback callback) {
        callback.onError("Facebook sign-in is not available.");
    }

    /** No sign-in screen is ever started, so no result is ever Facebook's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
