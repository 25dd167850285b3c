/*
 * Hosts one list or grid fragment that pages API results, and receives post callbacks. setup takes
 * an ApiObject and a URL from the intent, with getUrl as the fallback URL. It picks grid or list
 * from the URL's shape and the device, appends any query extra, and passes the URL and category
 * section to the fragment in its arguments. A fragment already held under the list tag is
 * reattached instead of rebuilt. Of the PostListener callbacks, only invalidGrant acts, by forcing
 * a logout.
 */
package com.mividex.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.mividex.R;
import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DeviceHelper;
import com.mividex.models.ApiObject;

import java.util.LinkedHashMap;

@SuppressWarnings("unused")
public class BFragmentActivity extends ActionBarActivity implements PostController.PostListener {

    public static final String BAPI_OBJECT_KEY = "com.mividex.BFragmentActivity.BAPI_OBJECT_KEY";
    public static final String BQUERY_KEY = "com.mividex.BListFragment.BQUERY_KEY";
    public static final String TITLE = "TITLE_KEY";
    public static final String URL = "URL_KEY";

    protected static final String LIST_FRAGMENT_KEY = "com.mividex.views.BFragmentActivity.LIST_FRAGMENT_KEY";

    private static final String TAG = "BFragmentActivity";

    protected Fragment fragment;

    /**
     * Query string from the ApiHelper.BQUERY_KEY extra, appended to the URL in setup.
     */
    protected String mQuery;

    /**
     * Object passed in the intent; stays null when the intent carries none.
     */
    protected ApiObject mApiObject;

    /* Lifecycle Events */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_generic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setup();
    }

    /**
     * Sets the title only when none is set yet, so an earlier title is kept.
     */
    public void titleCheck(String currentTitle) {
        if (getSupportActionBar().getTitle() == null) {
            getSupportActionBar().setTitle(currentTitle);
        }
    }

    /* Analytics Lifecycle */

    protected void onStart() {
        super.onStart();

        AnalyticsController.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsController.stopSession(this);
    }

    /**
     * Logs an analytics event named from the object's type with "-view" appended. It records the
     * object's ciphered_id and, when someone is logged in, the user's ciphered_id. Needs
     * mApiObject to be set.
     */
    protected void logView() {
        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
        props.put("ciphered_id", mApiObject.ciphered_id);

        LoginController lc = LoginController.getInstance(this);
        if (lc.isLoggedIn()) {
            props.put("logged_in_user", lc.user.ciphered_id);
        }

        AnalyticsController.log(mApiObject.type + "-view", props);
    }

    protected void setup() {
        if (getIntent() != null) {
            if (ApiHelper.getObject(getIntent()) instanceof ApiObject) {
                mApiObject = ApiHelper.getObject(getIntent());
            }

            // A URL extra overrides the default from getUrl.
            String url = getUrl();
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().getString(BFragmentActivity.URL) != null) {
                    url = getIntent().getExtras().getString(BFragmentActivity.URL);
                }

                if (getIntent().getExtras().getString(ApiHelper.BQUERY_KEY) != null) {
                    mQuery = getIntent().getExtras().getString(ApiHelper.BQUERY_KEY);
                }
            }

            // With neither an object nor a URL, no fragment is added.
            if (mApiObject == null && url == null) {
                return;
            }

            boolean isGrid = false;

            // A URL with "/photo" or "photo" past its start is a grid, unless it has "/comments"
            // or has "/products" after that point: "items/photos" is a grid and
            // "items/photos/comments" a list. Otherwise, comments and reviews are lists, and
            // anything else is a grid on tablets and a list on phones. A null URL gives a list.
            if (url != null) {
                int photoPos = url.indexOf("/photo");
                if (photoPos == -1)
                    photoPos = url.indexOf("photo");

                if (photoPos > 0) {
                    if (url.indexOf("/comments") > 0) {
                        isGrid = false;
                    } else if (url.indexOf("/products") > photoPos) {
                        isGrid = false;
                    } else {
                        isGrid = true;
                    }
                } else {
                    if (url.indexOf("/comments") >= 0 || url.indexOf("/reviews") >= 0) {
                        isGrid = false;
                    } else {
                        if (DeviceHelper.isTablet(getBaseContext())) {
                            isGrid = true;
                        } else {
                            isGrid = false;
                        }
                    }
                }
            }

            // Examples with query "q=2": "a?x=1&" becomes "a?x=1&q=2", "a?x=1" becomes
            // "a?x=1&q=2", and "a" becomes "a?q=2". Without a URL there is nothing to append to.
            if (mQuery != null && url != null) {
                // append query string to url
                if (url.indexOf("?") != -1) {
                    int lastAmp = url.lastIndexOf("&");
                    if (lastAmp == url.length()-1) {
                        url += mQuery; // trailing amp
                    } else {
                        url += "&" + mQuery; // has a query, but no trailing amp
                    }
                } else {
                    // add new
                    url += "?" + mQuery;
                }
            }

            Bundle bundle = new Bundle();
            // The category section extra is passed on as is, possibly null; BGridFragment shows
            // categories only when it is present.
            bundle.putString(BIFragment.BLIST_URL_STRING_KEY, url);
            bundle.putSerializable(BIFragment.BLIST_CATORIES_KEY, getIntent().getSerializableExtra(BIFragment.BLIST_CATORIES_KEY));

            // After recreation the fragment manager may already hold a fragment under this tag. It
            // is then attached again instead of rebuilt, and it keeps the grid or list type chosen
            // before.
            fragment = getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_KEY);

            if (fragment == null) {
                if (isGrid) {
                    fragment = BGridFragment.instantiate(this, BGridFragment.class.getName(), bundle);
                } else {
                    fragment = BListFragment.instantiate(this, BListFragment.class.getName(), bundle);
                }
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, LIST_FRAGMENT_KEY).commit();
            } else {
                getSupportFragmentManager().beginTransaction().attach(fragment).commit();
            }
        }

    }

    /* Error */

    public void showError(BError error) {
        // Builds the error dialog through ErrorController and shows it; BGridFragment reaches this
        // method by reflection.
        ErrorController ec = ErrorController.getInstance(getBaseContext());
        DialogFragment df = ec.errorDialogFragmentFor(error);
        df.show(getSupportFragmentManager(), "ERROR_DIALOG");
    }

    /**
     * Subclass hook for a default URL, here the passed object's own. Null means the URL must come
     * from the intent.
     */
    protected String getUrl() {
        return ApiHelper.urlStringForItem(mApiObject);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            // Up in the action bar closes the screen.
            case android.R.id.home:
                finish();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    /* Post Listener */

    @Override
    public void invalidGrant() {
        // A post reported an invalid grant, so the login controller is made to log out.
        LoginController lc = LoginController.getInstance(getBaseContext());
        lc.forceLogout();
    }

    /**
     * The remaining callbacks are empty hooks that subclasses may override.
     */
    @Override
    public void didComment() {

    }

    @Override
    public void didFailComment(BError error) {
    }

    @Override
    public void didLike() {

    }

    @Override
    public void didFailLike(BError error) {
    }

    @Override
    public void didUnlike() {

    }

    @Override
    public void didFailUnlike(BError error) {
    }

    @Override
    public void didCreateTopic() {

    }

    @Override
    public void didFailCreateTopic(BError error) {
    }

    @Override
    public void didCreatePhoto() {

    }

    @Override
    public void didFailCreatePhoto(BError error) {
    }
}
