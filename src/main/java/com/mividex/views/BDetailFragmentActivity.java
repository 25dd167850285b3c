package com.mividex.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import com.mividex.controllers.AnalyticsController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.MailHelper;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.google.android.gms.plus.PlusShare;

import java.util.LinkedHashMap;

/**
 * Base of the detail screens (article, photo, product, user, video). The subclass sets its own
 * content view after super.onCreate and loads its object, so setup() is never called from here.
 */
public class BDetailFragmentActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<ApiObject>, PostController.PostListener {

    private static final String TAG = "BDetailFragmentActivity";
    protected static final int MSG_SHOW_ERROR = 55161;

    protected ApiObject mApiObject;

    protected String mQuery;

    protected Menu mMenu;

    /**
     * The like state shown on the fav icon. PostController flips the object's own flag when the
     * request is sent; this one flips with it through toggleLike.
     */
    protected boolean localLiked = false;

    protected BError error;

    /**
     * Errors are shown through a message, because a dialog cannot be committed inside
     * onLoadFinished.
     */
    protected Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_ERROR && error != null) {
                showError(error);
            }
        }
    };

    /**
     * Positions follow DialogHelper.SHARING_ITEMS: Google+, Facebook, Twitter, Email, View on Web.
     */
    protected DialogInterface.OnClickListener sharingListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = null;
            switch (which) {
            case 0:
                doShareGPlus();
                break;
            case 1:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u="
                        + Uri.encode(MailHelper.urlStringFor(mApiObject))));
                break;
            case 2:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
                        + Uri.encode(MailHelper.titleFor(mApiObject))
                        + "&url=" + Uri.encode(MailHelper.urlStringFor(mApiObject))));
                break;
            case 3:
                // Mail apps that take HTML get the image on top of the body; the others get the
                // body as styled text.
                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.setType("text/html");
                mail.putExtra(Intent.EXTRA_SUBJECT, MailHelper.subjectLineFor(mApiObject));
                mail.putExtra(Intent.EXTRA_HTML_TEXT, "<img src=\"" + MailHelper.imageUrlStringFor(mApiObject) + "\"/>"
                        + MailHelper.htmlMessageBodyFor(mApiObject));
                mail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(MailHelper.htmlMessageBodyFor(mApiObject)));
                i = Intent.createChooser(mail, "Email");
                break;
            case 4:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(MailHelper.urlStringFor(mApiObject)));
                break;
            }
            if (i != null) {
                startActivity(i);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mQuery = ApiHelper.getQuery(getIntent());
    }

    protected void onStart() {
        super.onStart();

        // Paired with stopSession in onStop.
        AnalyticsController.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsController.stopSession(this);
    }

    /**
     * Logs "<type>-view" with the object's id, plus the user's id when logged in. Does nothing
     * while mApiObject is null.
     */
    protected void logView() {
        if (mApiObject == null) {
            return;
        }
        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
        props.put("ciphered_id", mApiObject.ciphered_id);

        LoginController lc = LoginController.getInstance(this);
        if (lc.isLoggedIn()) {
            props.put("logged_in_user", lc.user.ciphered_id);
        }

        AnalyticsController.log(mApiObject.type + "-view", props);
    }

    /* Likes */

    /**
     * Only the local state and the icons; the subclass has already sent the request through
     * PostController.toggleLike and moved its count.
     */
    protected void toggleLike() {
        localLiked = !localLiked;
        hackMenu();
    }

    protected void setLiked() {
        localLiked = true;
        hackMenu();
    }

    protected void setUnliked() {
        localLiked = false;
        hackMenu();
    }

    /**
     * Subclass hook that redraws the menu icons from mMenu and the loaded object.
     */
    public void hackMenu() {
    }

    /* Sharing */

    public void doShareGPlus() {
        PlusShare.Builder builder = new PlusShare.Builder(this)
                .addCallToAction("VIEW", Uri.parse(MailHelper.urlStringFor(mApiObject)), MailHelper.urlStringFor(mApiObject))
                .setType("text/plain")
                .setText(MailHelper.titleFor(mApiObject))
                .setContentUrl(Uri.parse(MailHelper.urlStringFor(mApiObject)))
                .setContentDeepLinkId(MailHelper.urlStringFor(mApiObject), null, null, Uri.parse(MailHelper.urlStringFor(mApiObject)));
        startActivityForResult(builder.getIntent(), 0);
    }

    /* Error */

    public void showError(BError error) {
        ErrorController ec = ErrorController.getInstance(getBaseContext());
        DialogFragment df = ec.errorDialogFragmentFor(error);
        df.show(getSupportFragmentManager(), "ERROR_DIALOG");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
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

    /* Loader */

    @Override
    public Loader<ApiObject> onCreateLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Shows the loader's error; subclasses call this first and then use the result.
     */
    @Override
    public void onLoadFinished(Loader<ApiObject> loader, ApiObject result) {
        if (loader instanceof BAsyncTaskLoader && ((BAsyncTaskLoader<ApiObject>) loader).error != null) {
            error = ((BAsyncTaskLoader<ApiObject>) loader).error;
            errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiObject> loader) {
    }

    /* Post Listener */

    @Override
    public void invalidGrant() {
        // An invalid grant ends the session by forcing a logout.
        LoginController lc = LoginController.getInstance(getBaseContext());
        lc.forceLogout();
    }

    /**
     * The post callbacks below are no-ops here.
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
