package com.mividex.views;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;

import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;
import com.facebook.login.LoginManager;

/**
 * Activity with Facebook sign-in. A Facebook user id and token are handed to LoginController, and
 * the result arrives through the LoginListener callbacks of the subclass.
 */
public class FbFragmentActivity extends ActionBarActivity {
    private static final String TAG = "FbFragmentActivity";

    /**
     * The caller shows the "INDETERMINATE_DIALOG" first. A refusal removes it and shows the error;
     * a cancel only removes it.
     */
    public void fbConnect() {
        LoginManager.getInstance().logInWithReadPermissions(this, ApiHelper.getFbPerms(), new LoginManager.LoginCallback() {
            @Override
            public void onSuccess(String userId, String accessToken) {
                LoginController.getInstance(getBaseContext()).loginViaFacebook(userId, accessToken);
            }

            @Override
            public void onCancel() {
                removeIndeterminateDialog();
            }

            @Override
            public void onError(String message) {
                removeIndeterminateDialog();
                DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(ErrorController.error("failed_request", message));
                if (df != null) {
                    df.show(getSupportFragmentManager(), "ERROR_DIALOG");
                }
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stand-in answers at once, while the caller's dialog may still be a pending transaction,
     * so pending transactions are run first.
     */
    private void removeIndeterminateDialog() {
        try {
            getSupportFragmentManager().executePendingTransactions();
            if (getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG") != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG")).commit();
            }
        } catch (Exception chomp) {

        }
    }
}
