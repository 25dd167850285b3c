/*
 * Hosts the sign-in screens: a pager whose last page is a login, sign-up, upgrade or account page,
 * chosen by mState and optionally preceded by tour pages on a logged-out user's first run.
 * setState changes mState and makes the adapter rebuild that page. LoginController callbacks
 * arrive only between onResume and onPause; they close the progress dialog shared under the
 * INDETERMINATE_DIALOG tag, then finish the activity or show an error. Google+ sign-in connects a
 * GoogleApiClient, runs resolution or recovery screens through onActivityResult, fetches a token
 * on a background thread and hands it to the controller on the main thread.
 */
package com.mividex.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Date;

public class UserPanelActivity extends FbFragmentActivity implements ViewPager.OnPageChangeListener, LoginController.LoginListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = UserPanelActivity.class.getSimpleName();

    /**
     * onConnectionFailed and doGPlusLogin pass this code, so their
     * resolution results arrive in the REQUEST_CODE_RESOLVE_ERR branches of onActivityResult.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    /**
     * Request code for the recovery screen from a UserRecoverableAuthException; in
     * onActivityResult an OK result reconnects the client, and any other result clears the
     * progress dialog.
     */
    private static final int MY_ACTIVITYS_AUTH_REQUEST_CODE = 33210;

    /**
     * Handles the merge prompt from promptMerge: on the positive button it asks the controller to
     * merge using the stored grant type, shows a progress dialog and removes the prompt; any other
     * button does nothing.
     */
    class MergeListener implements android.content.DialogInterface.OnClickListener {
        /**
         * Null until promptMerge calls setGrantType, which it does before the dialog using this
         * listener is shown.
         */
        String grantType;

        public void setGrantType(String grantType) {
            this.grantType = grantType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                lc.merge(grantType);
                DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Signing in...");
                df.setCancelable(false);
                df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
                try {
                    // The prompt fragment is removed by tag as well as dismissed by the dialog;
                    // any exception from this transaction is ignored.
                    if (getSupportFragmentManager().findFragmentByTag("OK_CANCEL_DIALOG") != null) {
                        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("OK_CANCEL_DIALOG")).commit();
                    }
                } catch (Exception chomp) {

                }
            }
        }

    }

    /**
     * Handles the Facebook upsell from onSignup: the positive button starts the Facebook path
     * through onFb, and any other button goes to the plain sign-up page.
     */
    class UpsellListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onFb(null);
            } else {
                reallySignup();
            }
        }
    }

    /**
     * Tour positions come first and the state page is last: with three tour titles getCount is 4
     * and position 3 is the state page; without the tour the count is 1 and position 0 is the
     * state page.
     */
    private class TourFragmentAdapter extends FragmentPagerAdapter {
        Activity mActivity;
        FragmentManager fragmentManager;

        public TourFragmentAdapter(final FragmentManager fm, Activity activity) {
            super(fm);
            this.mActivity = activity;
            fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f;
            // The i < length check sends the final position to the state branches below.
            if (showTour() && i < TourFragment.TOUR_TITLES.length) {
                Bundle b = new Bundle();
                b.putInt(TourFragment.INDEX_KEY, i);
                f = TourFragment.instantiate(mActivity, TourFragment.class.getName(), b);
            } else if (mState == SIGNUP_STATE) {
                Bundle sb = new Bundle();
                f = SignUpFragment.instantiate(mActivity, SignUpFragment.class.getName(), sb);
            } else if (mState == UPGRADE_STATE) {
                // The upgrade text is a string resource id from the launching intent, falling back
                // to upgrade_comment, and is passed on to the fragment.
                int msg = getIntent().getIntExtra(UPGRADE_MESSAGE_RESOURCE, R.string.upgrade_comment);
                Bundle ub = new Bundle();
                ub.putInt(UPGRADE_MESSAGE_RESOURCE, msg);
                f = UpgradeFragment.instantiate(mActivity, UpgradeFragment.class.getName(), ub);
            } else if (mState == SIGNED_IN_STATE) {
                f = UserPanelFragment.instantiate(mActivity, UserPanelFragment.class.getName(), null);
            } else {
                // LOGIN_STATE and any unknown state value both get the login page.
                f = LoginFragment.instantiate(mActivity, LoginFragment.class.getName(), null);
            }
            return f;
        }

        /**
         * Tour pages keep the default position. The state page reports POSITION_NONE when its
         * class no longer matches mState, which makes notifyDataSetChanged replace it through
         * getItem.
         */
        @Override
        public int getItemPosition(Object object) {
            int i = super.getItemPosition(object);
            if (!(object instanceof TourFragment)) {
                if (mState == SIGNUP_STATE && !(object instanceof SignUpFragment)) {
                    i = POSITION_NONE;
                } else if (mState == LOGIN_STATE && !(object instanceof LoginFragment)) {
                    i = POSITION_NONE;
                } else if (mState == UPGRADE_STATE && !(object instanceof UpgradeFragment)) {
                    i = POSITION_NONE;
                } else if (mState == SIGNED_IN_STATE && !(object instanceof UserPanelFragment)) {
                    i = POSITION_NONE;
                }
                // The outdated fragment is also removed from the manager at once, so the pager's
                // lookup by tag makes the new page. Any exception from the transaction is ignored.
                if (i == POSITION_NONE && object != null) {
                    try {
                        fragmentManager.beginTransaction().remove((Fragment) object).commitNow();
                    } catch (Exception e) {  }}
            }
            return i;
        }

        @Override
        public int getCount() {
            // One extra page beyond the tour titles holds the state page.
            return showTour() ? TourFragment.TOUR_TITLES.length + 1 : 1;
        }

    }

    protected static final int FB_ME_DONE = 0;

    /**
     * Set in onCreate and cleared in onDestroy, so each use must happen between them.
     */
    private LoginController lc;

    protected TourFragmentAdapter mAdapter;

    protected ViewPager mViewPager;

    protected ImageButton backButton;

    public static final String IS_FIRST_RUN_KEY = "IS_FIRST_RUN_KEY";

    private static final String STATE_KEY = "STATE_KEY";

    private static final String TOUR_KEY = "TOUR_KEY";

    /**
     * In milliseconds; a logo tap counts toward the dev panel only if it comes within this time of
     * the previous tap.
     */
    private static final int LOGO_CLICK_TIME_THRESHOLD = 500;

    /**
     * Number of counted taps that opens the dev panel; see onLogoClick.
     */
    private static final int LOGO_CLICK_AMOUNT_THRESHOLD = 7;

    private int logoClicks = 0;

    /**
     * Request code for the dev panel; a return carrying DEV_PANEL_ACTIVITY_RESULT_CODE is
     * swallowed in onActivityResult.
     */
    private static final int DEV_PANEL_ACTIVITY_RESULT = 3320;

    private Date lastLogoClick;

    public static final int DEV_PANEL_ACTIVITY_RESULT_CODE = 3661;

    /**
     * One of the four *_STATE constants, changed only through setState; it starts as LOGIN_STATE
     * because that constant is 0.
     */
    protected int mState;

    public static final int LOGIN_STATE = 0;

    public static final int SIGNUP_STATE = 1;

    public static final int SIGNED_IN_STATE = 2;

    public static final int UPGRADE_STATE = 3;

    /**
     * Intent extra key holding a string resource id for the upgrade page's message.
     */
    public static final String UPGRADE_MESSAGE_RESOURCE = "UserPanelActivity.UPGRADE_MESSAGE_RESOURCE";

    private GoogleApiClient mGoogleApiClient;

    /**
     * Last failed connection result that had a resolution; while it is non-null doGPlusLogin
     * starts that resolution instead of connecting directly.
     */
    private ConnectionResult mGoogleConnectionResult;
    
    protected String fbEmail = null;
    
    protected boolean isUpgrade = false;

    /**
     * Boolean intent extra: with it a logged-in user sees the upgrade page, and without it setup
     * finishes the activity.
     */
    public static final String UPGRADE = "UserPanelActivity.UPGRADE";

    /**
     * Always holds a MergeListener, which promptMerge casts it back to.
     */
    protected DialogInterface.OnClickListener mergeListener = null;

    /**
     * Decided once on a fresh start and carried across recreation under TOUR_KEY.
     */
    protected boolean shouldShowTour;

    protected UpsellListener upsellListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Mividex_Dark);
        setContentView(R.layout.userpanel);
        // Hide the action bar icon and header
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        Plus.PlusOptions options = new Plus.PlusOptions.Builder().addActivityTypes(
                "http://schemas.google.com/AddActivity", 
                "http://schemas.google.com/BuyActivity").build();

        // The client is only built here; connect is called later, from doGPlusLogin or after a
        // resolution or recovery screen returns OK.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API, options).addScope(Plus.SCOPE_PLUS_LOGIN).build();

        mGoogleConnectionResult = null;

        mergeListener = new MergeListener();

        lc = LoginController.getInstance(getBaseContext());

        // On a fresh start the tour is shown only to a logged-out user whose first-run key is
        // absent or negative; the key is then written as 1, so later fresh starts skip it.
        if (savedInstanceState == null) {
            shouldShowTour = true;
            SharedPreferences prefs = getBaseContext().getSharedPreferences(ApiHelper.API_PREFS_KEY, MODE_PRIVATE);

            // Show the tour only on the first run of a logged-out user
            if (!LoginController.getInstance(getBaseContext()).isLoggedIn() && (!prefs.contains(IS_FIRST_RUN_KEY) || prefs.getInt(IS_FIRST_RUN_KEY, -1) < 0)) {
                prefs.edit().putInt(IS_FIRST_RUN_KEY, 1).commit();
            } else {
                shouldShowTour = false;
            }
        } else if (savedInstanceState.containsKey(TOUR_KEY)) {
            shouldShowTour = savedInstanceState.getBoolean(TOUR_KEY);
        }
        
        // setup runs before the adapter exists, so setState only stores mState here; for a
        // logged-in user without the upgrade extra it finishes the activity.
        setup();
        
        // A saved state replaces the one setup picked, so the sign-up page, for example, survives
        // a rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            setState(savedInstanceState.getInt(STATE_KEY));
        }

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(this);

        // The adapter reads mState and showTour when building pages, so it is created after both
        // are settled.
        mAdapter = new TourFragmentAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mAdapter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putInt(STATE_KEY, mState);
        b.putBoolean(TOUR_KEY, shouldShowTour);
    }

    protected void onResume() {
        super.onResume();
        // Listener callbacks such as didLogin and promptMerge are registered only while the
        // activity is resumed.
        lc.addListener(this);
    }

    protected void onPause() {
        super.onPause();
        lc.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is disconnected here to release the connection opened for Google+ sign-in.
        mGoogleApiClient.disconnect();
        lc = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning here after a login finishes the activity. A logged-out user keeps the page
        // they were on.
        if (lc.isLoggedIn()) setup();
        AnalyticsController.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsController.stopSession(this);
    }

    /**
     * Chooses the page from login status: logged in with the UPGRADE extra shows the upgrade page,
     * logged in without it finishes, and logged out shows the login page. It must run before any
     * other setState call, since setState uses the back button found here.
     */
    public void setup() {
        backButton = (ImageButton) findViewById(R.id.backButton);
        upsellListener = new UpsellListener();

        if (lc.isLoggedIn()) {
            if (getIntent() != null && getIntent().getBooleanExtra(UPGRADE, false)) {
                setState(UPGRADE_STATE);
            } else {
                finish();
            }
        } else {
            setState(LOGIN_STATE);
        }
    }

    public void cancel() {
        finish();
    }
    
    /**
     * Marks the screen as an upgrade and opens the form activity at the wizard attributes URL.
     */
    public void doUpgrade() {
        isUpgrade = true;
        Intent i = new Intent(this, BFormActivity.class);
        i.putExtra(BFormActivity.FORM_URL, ApiHelper.getUrl(ApiHelper.WIZARD_ATTRIBUTES_URL_TOKEN));
        startActivity(i);
    }

    /**
     * The non-cancelable progress dialog stays until didLogin, didFailLogin or promptMerge clears
     * it through clearIndeterminateDialog.
     */
    public void doLogin(String username, String password) {
        lc.login(username, password);
        DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Signing in...");
        df.setCancelable(false);
        df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
    }

    public void doSignup(String username, String password) {
        lc.signup(username, password);
        DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Signing up...");
        df.setCancelable(false);
        df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
    }

    public void onBackButton(View v) {
        finish();
    }

    @Override
    public void didLogin() {
        clearIndeterminateDialog();
        finish();
    }

    /**
     * An error dialog appears only when an error is given and ErrorController returns a fragment
     * for it; otherwise the dialog just closes.
     */
    @Override
    public void didFailLogin(BError error) {
        clearIndeterminateDialog();
        if (error != null) {
            DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
            if (df != null) {
                df.show(getSupportFragmentManager(), "ERROR_DIALOG");
            }
        }
    }

    @Override
    public void didSignup() {
        clearIndeterminateDialog();
        finish();
    }

    @Override
    public void didFailSignup(BError error) {
        clearIndeterminateDialog();
        if (error != null) {
            DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
            if (df != null) {
                df.show(getSupportFragmentManager(), "ERROR_DIALOG");
            }
        }
    }

    /**
     * An already connected client is disconnected and reconnected, which fires onConnected again
     * and fetches a fresh token. Otherwise a cancelable dialog is shown and either a plain connect
     * or a stored resolution is started. If the resolution cannot be sent, the stored result is
     * dropped and a plain connect is tried.
     */
    public void doGPlusLogin() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
        } else {
            DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Connecting with Google+...");
            df.setCancelable(true);
            df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
            if (mGoogleConnectionResult == null) {
                mGoogleApiClient.connect();
            } else {
                try {
                    mGoogleConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleConnectionResult = null;
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    public void loginViaGPlus() {

    }

    public void signUpViaFb() {
        clearIndeterminateDialog();
        reallySignup();
    }

    /**
     * Dev panel returns with its own result code are swallowed; other results from it, and any
     * unknown request code, go to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DEV_PANEL_ACTIVITY_RESULT && resultCode == DEV_PANEL_ACTIVITY_RESULT_CODE) {
            // Returning from the dev panel needs no handling
        } else {
            // After a successful recovery screen the reconnect fires onConnected, which fetches
            // the token again.
            if (requestCode == MY_ACTIVITYS_AUTH_REQUEST_CODE && resultCode==RESULT_OK) {
                mGoogleApiClient.connect();
            } else if (requestCode == MY_ACTIVITYS_AUTH_REQUEST_CODE && resultCode!=RESULT_OK) {
                clearIndeterminateDialog();
            } else if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode==RESULT_OK) {
                // One more try
                mGoogleConnectionResult = null;
                mGoogleApiClient.connect();
            } else if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
                clearIndeterminateDialog();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Counts taps closer together than the time threshold. Taps 200 ms apart give counts 1 to 7,
     * opening the panel on the seventh and resetting the count; a tap 600 ms after the previous
     * one resets the count to 0, so seven more quick taps are needed.
     */
    public void onLogoClick(View v) {
        Date now = new Date();
        if (lastLogoClick == null) {
            lastLogoClick = now;
        }
        if (now.getTime() - lastLogoClick.getTime() < LOGO_CLICK_TIME_THRESHOLD) {
            logoClicks++;
        } else {
            logoClicks = 0;
        }
        lastLogoClick = now;
        if (logoClicks >= LOGO_CLICK_AMOUNT_THRESHOLD) {
            showDevPanel();
            logoClicks = 0;
        }
    }

    public void onLogin(View v) {
        setState(LOGIN_STATE);
    }

    /**
     * Offers the Facebook path first; UpsellListener decides between it and the plain sign-up
     * page.
     */
    public void onSignup(View v) {
        DialogFragment df = DialogHelper.alertDialogFor(getResources().getString(R.string.app_name), getResources().getString(R.string.join_fb_upsell), upsellListener);
        df.show(getSupportFragmentManager(), "OK_CANCEL_DIALOG");
    }

    protected void reallySignup() {
        setState(SIGNUP_STATE);
    }

    /**
     * From the sign-up page, back returns to the login page instead of leaving the activity.
     */
    public void onBackPressed() {
        if (mState == SIGNUP_STATE) {
            onLogin(null);
        } else {
            super.onBackPressed();
        }
    }

    public void onGPlus(View v) {

    }

    /**
     * The cancelable progress dialog is shown before fbConnect, under the same tag that
     * clearIndeterminateDialog removes.
     */
    public void onFb(View v) {
        DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Signing in...");
        df.setCancelable(true);
        df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
        fbConnect();
    }

    public void showUpgrade() {
        startActivity(ApiHelper.getUpgradeIntent(this, R.string.upgrade_all));
    }

    private void showDevPanel() {
        Intent i = new Intent(this, DevPanelActivity.class);
        startActivityForResult(i, DEV_PANEL_ACTIVITY_RESULT);
    }

    /**
     * Removes the shared progress dialog by tag, does nothing when none is shown, and ignores any
     * exception from the transaction.
     */
    protected void clearIndeterminateDialog() {
        try {
            if (getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG") != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG")).commit();
            }
        } catch (Exception chomp) {

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    protected boolean showTour() {
        return shouldShowTour;
    }

    public void fwd(View v) {
        if (mViewPager != null) {
            int i = mViewPager.getCurrentItem() + 1;
            // The upper bound is the pager's current child view count, not the adapter's page
            // count.
            if (i > mViewPager.getChildCount()) {
                i = mViewPager.getChildCount();
            }
            mViewPager.setCurrentItem(i, true);
        }
    }

    public void bwd(View v) {
        if (mViewPager != null) {
            int i = mViewPager.getCurrentItem() - 1;
            // Stops at the first page instead of going negative.
            if (i < 0) {
                i = 0;
            }
            mViewPager.setCurrentItem(i, true);
        }
    }

    /**
     * The adapter is notified only when it exists and the state really changes, so getItemPosition
     * swaps the page; mState is assigned again for the case where there is no adapter yet. The
     * back button is shown only to a logged-in user.
     */
    protected void setState(int s) {
        if (mAdapter != null && mState != s) {
            mState = s;
            mAdapter.notifyDataSetChanged();
        }
        mState = s;
        if (lc.isLoggedIn()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * The grant type is stored on the shared merge listener before the dialog is shown, so the
     * positive button merges with the matching grant.
     */
    @Override
    public void promptMerge(String mergeEmail, String grantType) {
        clearIndeterminateDialog();
        ((MergeListener) mergeListener).setGrantType(grantType);

        DialogFragment df = DialogHelper.alertDialogFor("Mividex", "It looks like you already have an account on Mividex with the email address " + mergeEmail + ".\n\nConnect using that account?", mergeListener);
        df.show(getSupportFragmentManager(), "OK_CANCEL_DIALOG");
    }

    /**
     * Closes the progress dialog and switches the pager to the sign-up page.
     */
    @Override
    public void promptSignUp() {
        clearIndeterminateDialog();
        setState(SIGNUP_STATE);
    }

    /**
     * A result with a resolution is kept, so the next doGPlusLogin tries to resolve it instead of
     * connecting again. One without is reported as a failed sign-in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution cannot be sent the client tries again, and the result is still
                // stored below.
                mGoogleApiClient.connect();
            }
        } else {
            // The progress dialog may still be a pending transaction.
            getSupportFragmentManager().executePendingTransactions();
            // This reuses the normal failure path, which clears the dialog and shows the error.
            didFailLogin(ErrorController.error("failed_request", "Google+ sign-in is not available."));
            return;
        }
        mGoogleConnectionResult = result;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The login controller's own client is connected as well, before the token is fetched.
        LoginController.getInstance(getApplicationContext()).mGoogleApiClient.connect();
        clearIndeterminateDialog();
        getAndUseAuthTokenInAsyncTask();
    }

    public void onDisconnected() {

    }

    /**
     * The token fetch blocks on the network, and GoogleAuthUtil.getToken must not be called on the
     * main thread, so it runs in an AsyncTask.
     */
    protected void getAndUseAuthTokenInAsyncTask() {
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                getAndUseAuthTokenBlocking();
                return null;
            }		
        };

        task.execute((Void) null);
    }

    /**
     * Gets an authentication token from Google and handles any
     * GoogleAuthException that may occur.
     */
    protected void getAndUseAuthTokenBlocking() {
        try {
            // With no current person the client disconnects and no error is shown; onConnected has
            // already cleared the dialog.
            final Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            if (currentPerson == null) {
                mGoogleApiClient.disconnect();
            } else {
                // Requests a token for the Plus login and email scopes on the connected account.
                final String token = GoogleAuthUtil.getToken(
                        this,                                             // Context context
                        Plus.AccountApi.getAccountName(mGoogleApiClient), // String accountName
                        "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email");     // String scope

                // Hand the Google+ id and token to the login controller to sign in, on the main
                // thread, where the dialog transaction belongs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Signing in...");
                        df.setCancelable(true);
                        df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
                        LoginController lc = LoginController.getInstance(getBaseContext());
                        lc.loginViaGPlus(currentPerson.getId(), token);
                    }
                });
            }
        } catch (UserRecoverableAuthException userAuthEx) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            startActivityForResult(userAuthEx.getIntent(), MY_ACTIVITYS_AUTH_REQUEST_CODE);
        } catch (Exception e) {
            // Other failures are reported as a failed sign-in, on the main thread.
            e.printStackTrace();
            // The failure goes through didFailLogin on the main thread, which shows the error
            // dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    didFailLogin(ErrorController.error("failed_request", "Google+ sign-in failed."));
                }
            });
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
    }

}
