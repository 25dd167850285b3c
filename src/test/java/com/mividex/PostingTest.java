package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DrawHelper;
import com.mividex.models.ApiObject;
import com.mividex.views.ArticleActivity;
import com.mividex.views.CommentsActivity;
import com.mividex.views.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** J10 comments, J16 posts, J17 likes and follows, logged in, against the API stand-in. */
public class PostingTest extends AppTestCase {

    /** The media store as the camera and the album leave it: every image row points at one PNG. */
    public static class PickedImages extends ContentProvider {
        static File png;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {png.getPath()});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static LoginController logIn(String email, String password, String userId) throws Exception {
        LoginController lc = LoginController.getInstance(RuntimeEnvironment.getApplication());
        lc.login(email, password);
        waitFor(() -> lc.user != null && userId.equals(lc.user.ciphered_id));
        return lc;
    }

    private static ApiObject fetch(String path) {
        ApiController api = new ApiController(RuntimeEnvironment.getApplication());
        return api.parse(api.dataFor(ApiHelper.getUrl(path), null, null)).get(0);
    }

    private static Menu menuOf(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Whether the fav icon is the heart the screen draws for this state and count. */
    private static boolean favShows(Activity a, boolean liked, int count) {
        Bitmap drawn = ((BitmapDrawable) menuOf(a).findItem(R.id.fav).getIcon()).getBitmap();
        int heart = liked ? R.drawable.stat_heart_selected : R.drawable.stat_heart;
        return drawn.sameAs(DrawHelper.writeOnDrawable(a, heart, String.valueOf(count)).getBitmap());
    }

    /** Writes a small PNG to the cache dir and makes it the picture the camera or album hands back. */
    private static void pictureOnDevice() throws Exception {
        PickedImages.png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(PickedImages.png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PickedImages.class, MediaStore.AUTHORITY);
    }

    /** Picks "From Album" (1) or "From Camera" (0) in the open photo dialog and hands the picture back. */
    private static void choosePhoto(Activity a, int source) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = source == 1 ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
    }

    private static String alertMessage(FragmentActivity a) throws Exception {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).getArguments().getString("message");
    }

    private static CommentsActivity openComments(ApiObject item) throws Exception {
        CommentsActivity c = Robolectric.buildActivity(CommentsActivity.class, ActionHelper.showComments(item)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void postComment(CommentsActivity c, String text) {
        ((EditText) c.findViewById(R.id.commentField)).setText(text);
        c.findViewById(R.id.postButton).performClick();
    }

    private static String commentTexts(String itemKey) {
        StringBuilder s = new StringBuilder();
        for (JsonNode c : server.comments(itemKey)) s.append(c.get("text").asText()).append(c.has("image") ? "+photo" : "").append('|');
        return s.toString();
    }

    // ------------------------------------------------------------ J17

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void likeAndFollowFromTheDetailMenusMoveCountsAndIcons() throws Exception {
        logIn("ben@example.com", "cedar22", "u2");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Article", "a2")).setup().get();
        waitFor(() -> favShows(article, false, 0));
        menuOf(article).performIdentifierAction(R.id.fav, 0);
        waitFor(() -> server.likes("u2", "article/a2"));
        assertTrue(favShows(article, true, 1));
        menuOf(article).performIdentifierAction(R.id.fav, 0);
        waitFor(() -> !server.likes("u2", "article/a2"));
        assertTrue(favShows(article, false, 0));

        UserActivity ana = Robolectric.buildActivity(UserActivity.class,
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", "u1")).setup().get();
        waitFor(() -> favShows(ana, true, 1));
        menuOf(ana).performIdentifierAction(R.id.fav, 0);
        waitFor(() -> !server.follows("u2", "user/u1"));
        assertTrue(favShows(ana, false, 0));
    }

    // ------------------------------------------------------------ J10

    @Test
    public void commentWithoutAndWithAPhoto() throws Exception {
        pictureOnDevice();
        logIn("ana@example.com", "rosewater1", "u1");
        CommentsActivity comments = openComments(fetch("article/a3"));
        postComment(comments, "Thin layers work");
        waitFor(() -> commentTexts("article/a3").equals("Thin layers work|"));

        comments.findViewById(R.id.photoButton).performClick();
        choosePhoto(comments, 1);
        postComment(comments, "My shelf");
        waitFor(() -> commentTexts("article/a3").equals("Thin layers work|My shelf+photo|"));
        waitFor(() -> ((EditText) comments.findViewById(R.id.commentField)).getText().length() == 0
                && comments.findViewById(R.id.postButton).isEnabled());
    }

    @Test
    public void anEmptyCommentOrAFailedPostShowsAnAlert() throws Exception {
        logIn("ana@example.com", "rosewater1", "u1");
        CommentsActivity comments = openComments(fetch("video/vd1"));
        postComment(comments, "");
        assertEquals(comments.getString(R.string.missing_comment), alertMessage(comments));
        comments.getSupportFragmentManager().beginTransaction()
                .remove(comments.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).commitNow();

        ApiHelper.updateUrls("http", "127.0.0.1:1");
        postComment(comments, "Lovely");
        assertEquals(comments.getString(R.string.error_req_generic), alertMessage(comments));
        assertTrue(comments.findViewById(R.id.postButton).isEnabled());
    }

    @Test
    public void anActionDelayedByAnExpiredTokenRunsOnceAfterTheRefresh() throws Exception {
        ObjectNode shop = (ObjectNode) server.state().get("shop");
        shop.put("token_lifetime", 1);
        LoginController lc = logIn("ana@example.com", "rosewater1", "u1");
        waitFor(() -> !lc.isTokenValid());
        shop.put("token_lifetime", 3600);
        CommentsActivity comments = openComments(fetch("article/a4"));
        postComment(comments, "First");
        waitFor(() -> commentTexts("article/a4").equals("First|"));

        logIn("ben@example.com", "cedar22", "u2");
        postComment(comments, "Second");
        waitFor(() -> commentTexts("article/a4").endsWith("Second|"));
        assertEquals("First|Second|", commentTexts("article/a4"));
    }
}
