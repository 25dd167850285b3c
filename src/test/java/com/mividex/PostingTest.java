/*
 * Runs logged-in flows for comments, posts, likes and follows, and checks results in the server's
 * recorded state as well as on screen. PickedImages answers media-store queries under the media
 * authority, so the pictures the album and camera hand back come from a file the test writes, a
 * file that is not an image, or no file at all. The form helpers chain: row finds a list item by
 * predicate and scrolls it into view, and type, tap, submit and chooseCategory act on form rows
 * through it. startedFrom peeks at the screen a tap started for a result, and handBack later takes
 * that request and delivers the ended screen's result. Several tests point the API at an
 * unreachable address or expire the login token to drive the failure paths.
 */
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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DrawHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.FormInput;
import com.mividex.models.FormProductTagger;
import com.mividex.models.FormRating;
import com.mividex.models.FormSelect;
import com.mividex.models.Topic;
import com.mividex.views.ArticleActivity;
import com.mividex.views.BFormActivity;
import com.mividex.views.BFragmentActivity;
import com.mividex.views.CommentsActivity;
import com.mividex.views.PostActivity;
import com.mividex.views.ProductActivity;
import com.mividex.views.ProductTaggerActivity;
import com.mividex.views.SearchActivity;
import com.mividex.views.UserActivity;

import com.mividex.views.TopicActivity;
import com.mividex.views.BIFragment;
import com.mividex.models.Comment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.function.Predicate;

/** J10 comments, J16 posts, J17 likes and follows, logged in, against the API stand-in. */
public class PostingTest extends BrowseTestCase {

    /**
     * The media store as the camera and the album leave it: every image row points at one file. With
     * no file (png null) the row is a picture some app keeps without one, so it has no DATA column.
     */
    public static class PickedImages extends ContentProvider {
        /**
         * Static, so every query reads whatever the test last set; pictureOnDevice sets it at the
         * start of each test that picks pictures.
         */
        static File png;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each query returns one row whatever the uri, columns or selection: with a file, a
            // DATA column holding its path; without one, only DISPLAY_NAME, so a reader asking for
            // DATA finds no such column.
            MatrixCursor c = new MatrixCursor(new String[] {png == null ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {png == null ? "shared.png" : png.getPath()});
            return c;
        }
        /**
         * Any insert succeeds with id 1 appended, so a uri ending in media becomes one ending in
         * media/1; delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Menu menuOf(Activity a) {
        // Idling the main looper first runs queued main-thread work, so the menu is read after it.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Whether the fav icon is the heart the screen draws for this state and count. */
    private static boolean favShows(Activity a, boolean liked, int count) {
        // sameAs compares size, config and pixels, so a heart drawn with 1 where 0 was expected
        // fails; this needs real drawing, hence the native graphics mode on the test that uses it.
        Bitmap drawn = ((BitmapDrawable) menuOf(a).findItem(R.id.fav).getIcon()).getBitmap();
        int heart = liked ? R.drawable.stat_heart_selected : R.drawable.stat_heart;
        return drawn.sameAs(DrawHelper.writeOnDrawable(a, heart, String.valueOf(count)).getBitmap());
    }

    /** Writes a small PNG to the cache dir and makes it the picture the camera or album hands back. */
    private static void pictureOnDevice() throws Exception {
        // A 40 by 30 PNG in the cache dir; its File is kept in png so the media-store row can
        // point at it.
        PickedImages.png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(PickedImages.png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PickedImages.class, MediaStore.AUTHORITY);
    }

    /** Picks "From Album" (1) or "From Camera" (0) in the open photo dialog and hands the picture back. */
    private static void choosePhoto(Activity a, int source) {
        shadowOf(Looper.getMainLooper()).idle();
        // In the latest dialog, item 0 is the camera entry and item 1 the album entry.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
        // The intent started for a result is taken off the queue and passed back to receiveResult,
        // so the result reaches the request it answers.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // Only the album result carries a uri, pointing into PickedImages; the camera result has
        // no data.
        Intent data = source == 1 ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file on the device that is not an image, as a picture's DATA may point at; decoding it fails as on a device. */
    static File notAPicture() throws Exception {
        // Makes Robolectric's bitmap decoding fail on bytes that are not an image rather than
        // yield a bitmap anyway.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("not a picture".getBytes());
        }
        return f;
    }

    private static String alertMessage(FragmentActivity a) throws Exception {
        // The error dialog is found by its fragment tag, and its text is read from the arguments
        // it was made with.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).getArguments().getString("message");
    }

    private static CommentsActivity openComments(ApiObject item) throws Exception {
        CommentsActivity c = Robolectric.buildActivity(CommentsActivity.class, ActionHelper.showComments(item)).setup().get();
        // Runs main-thread work queued during setup before the screen is handed to the test.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void postComment(CommentsActivity c, String text) {
        ((EditText) c.findViewById(R.id.commentField)).setText(text);
        c.findViewById(R.id.postButton).performClick();
    }

    private static String commentTexts(String itemKey) {
        StringBuilder s = new StringBuilder();
        // Joins the server's comments in order, each text plus "+photo" when it has an image, then
        // "|"; a plain "A" then a pictured "B" give "A|B+photo|".
        for (JsonNode c : server.comments(itemKey)) s.append(c.get("text").asText()).append(c.has("image") ? "+photo" : "").append('|');
        return s.toString();
    }

    // ------------------------------------------------------------ J17

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void likeAndFollowFromTheDetailMenusMoveCountsAndIcons() throws Exception {
        // Ben's likes and follows are recorded on the server under u2.
        logIn("ben@example.com", "cedar22");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Article", "a2")).setup().get();
        // Article a2 starts unliked with a count of 0.
        waitFor(() -> favShows(article, false, 0));
        menuOf(article).performIdentifierAction(R.id.fav, 0);
        // The server state proves the like was sent; only then is the redrawn icon checked for
        // liked with 1.
        waitFor(() -> server.likes("u2", "article/a2"));
        assertTrue(favShows(article, true, 1));
        menuOf(article).performIdentifierAction(R.id.fav, 0);
        waitFor(() -> !server.likes("u2", "article/a2"));
        assertTrue(favShows(article, false, 0));

        UserActivity ana = Robolectric.buildActivity(UserActivity.class,
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", "u1")).setup().get();
        // Ben already follows u1, so the profile starts on the filled heart with 1, and the tap
        // unfollows.
        waitFor(() -> favShows(ana, true, 1));
        menuOf(ana).performIdentifierAction(R.id.fav, 0);
        waitFor(() -> !server.follows("u2", "user/u1"));
        assertTrue(favShows(ana, false, 0));

        // when the refetch fails, a profile opened with its user can still be followed; one opened
        // by id has no one to follow
        ApiObject u1 = load("user/u1");
        ApiHelper.updateUrls("http", "127.0.0.1:1");
        UserActivity kept = Robolectric.buildActivity(UserActivity.class, ApiHelper.getIntent(Intent.ACTION_VIEW, u1)).setup().get();
        // With the refetch failing, the finished loader 0 is the only sign the screen is done
        // loading.
        waitFor(() -> kept.getSupportLoaderManager().getLoader(0) != null && !kept.getSupportLoaderManager().hasRunningLoaders());
        menuOf(kept).performIdentifierAction(R.id.fav, 0);
        // Opened with its user object, the profile still follows: after the unfollow above left 0,
        // the heart fills with 1.
        assertTrue(favShows(kept, true, 1));
        UserActivity byId = Robolectric.buildActivity(UserActivity.class,
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", "u1")).setup().get();
        waitFor(() -> byId.getSupportLoaderManager().getLoader(0) != null && !byId.getSupportLoaderManager().hasRunningLoaders());
        // Opened by id only, nothing was loaded; the tap is only required not to throw.
        menuOf(byId).performIdentifierAction(R.id.fav, 0);
    }

    // ------------------------------------------------------------ J10

    @Test
    public void commentWithoutAndWithAPhoto() throws Exception {
        pictureOnDevice();
        logIn("ana@example.com", "rosewater1");
        CommentsActivity comments = openComments(load("article/a3"));
        postComment(comments, "Thin layers work");
        // The enabled post button shows the screen has finished the post, not just that the server
        // got it.
        waitFor(() -> commentTexts("article/a3").equals("Thin layers work|") && comments.findViewById(R.id.postButton).isEnabled());

        comments.findViewById(R.id.photoButton).performClick();
        // An album pick of the PickedImages row that points at the PNG written above.
        choosePhoto(comments, 1);
        postComment(comments, "My shelf");
        // Only the second comment carries the picture.
        waitFor(() -> commentTexts("article/a3").equals("Thin layers work|My shelf+photo|"));
        // After a successful post the text field is emptied and the button comes back.
        waitFor(() -> ((EditText) comments.findViewById(R.id.commentField)).getText().length() == 0
                && comments.findViewById(R.id.postButton).isEnabled());
    }

    @Test
    public void unreadablePicturesAreLeftOutAndTheCommentScreenSurvivesTurningAndLeaving() throws Exception {
        pictureOnDevice();
        File png = PickedImages.png;
        logIn("ana@example.com", "rosewater1");
        Intent item = ActionHelper.showComments(load("article/a5"));
        ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, item).setup();
        // Three album picks in a row: a row with no file, a file that does not decode, then the
        // real PNG; only the last may be kept.
        for (File picked : new File[] {null, notAPicture(), png}) {  // kept with no file, not an image, a picture
            PickedImages.png = picked;
            screen.get().findViewById(R.id.photoButton).performClick();
            choosePhoto(screen.get(), 1);
        }
        // The rebuilt screen must still hold the last good pick, so "Kept" goes out with a photo.
        CommentsActivity turned = screen.recreate().get();
        postComment(turned, "Kept");
        waitFor(() -> commentTexts("article/a5").equals("Kept+photo|") && turned.findViewById(R.id.postButton).isEnabled());

        // Turned while the album is in front: the screen is made anew before the picture comes back.
        turned.findViewById(R.id.photoButton).performClick();
        // Opens the album as before, but the screen is torn down before the picture comes back.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent album = shadowOf(turned).getNextStartedActivityForResult().intent;
        Bundle saved = new Bundle();
        // Saves state into the bundle and destroys the old screen, as the system does while
        // another app is in front.
        screen.pause().stop().saveInstanceState(saved).destroy();
        // Rebuilt from the saved bundle but stopped short of resume, because a result is delivered
        // before the screen resumes.
        ActivityController<CommentsActivity> back = Robolectric.buildActivity(CommentsActivity.class, item)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The album result reaches the new screen, whose restored state must still be waiting for
        // a picture.
        shadowOf(back.get()).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        back.resume().visible();
        postComment(back.get(), "Back");
        waitFor(() -> commentTexts("article/a5").equals("Kept+photo|Back+photo|") && back.get().findViewById(R.id.postButton).isEnabled());

        // The screen is destroyed while this post is still in flight.
        postComment(back.get(), "Left");  // and the screen closed while it posts
        back.pause().stop().destroy();
        waitFor(() -> commentTexts("article/a5").endsWith("Left|"));
        // The pause and idle let the post's late callbacks reach the destroyed screen; the test
        // fails if any of them throws.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyToAForumTopicJoinsTheThread() throws Exception {
        logIn("ben@example.com", "cedar22");
        ApiObject t1 = load("forum-topic/t1");
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, ApiHelper.getIntent(Intent.ACTION_VIEW, t1)).setup().get();
        // The thread list holds its first 20 comments before the reply is sent.
        waitFor(() -> ((BIFragment) topic.getSupportFragmentManager().findFragmentByTag("com.mividex.views.CommentsActivity.LIST_FRAGMENT_KEY")).getItems().size() == 20);
        postComment(topic, "Same here");
        // 32 comments before plus the reply, so on the server the reply sits at index 32.
        waitFor(() -> server.comments("forum-topic/t1").size() == 33 && topic.findViewById(R.id.postButton).isEnabled());
        assertEquals("Same here", server.comments("forum-topic/t1").get(32).get("text").asText());
        BIFragment thread = (BIFragment) topic.getSupportFragmentManager().findFragmentByTag("com.mividex.views.CommentsActivity.LIST_FRAGMENT_KEY");
        // The reply also shows in the thread on screen; null entries are skipped.
        waitFor(() -> thread.getItems().stream().anyMatch(c -> c != null && "Same here".equals(((Comment) c).text)));
    }

    @Test
    public void anEmptyCommentOrAFailedPostShowsAnAlert() throws Exception {
        logIn("ana@example.com", "rosewater1");
        CommentsActivity comments = openComments(load("video/vd1"));
        postComment(comments, "");
        // An empty comment is refused with the missing-comment message.
        assertEquals(comments.getString(R.string.missing_comment), alertMessage(comments));
        // commitNow removes the dialog at once, so the next alertMessage waits for a new one
        // instead of finding this one.
        comments.getSupportFragmentManager().beginTransaction()
                .remove(comments.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).commitNow();

        // A token the server no longer knows logs out; signed in again, a later failure does not.
        server.expireTokens();
        // With the server no longer accepting the token, the post fails with the generic error and
        // the user is logged out.
        postComment(comments, "Lovely");
        assertEquals(comments.getString(R.string.error_req_generic), alertMessage(comments));
        assertFalse(LoginController.getInstance().isLoggedIn());
        comments.getSupportFragmentManager().beginTransaction()
                .remove(comments.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).commitNow();
        LoginController lc = logIn("ana@example.com", "rosewater1");

        // With the API unreachable, the failure shows the same alert but keeps the login, and the
        // post button comes back for a retry.
        ApiHelper.updateUrls("http", "127.0.0.1:1");
        postComment(comments, "Lovely");
        assertEquals(comments.getString(R.string.error_req_generic), alertMessage(comments));
        assertTrue(comments.findViewById(R.id.postButton).isEnabled());
        assertTrue(lc.isLoggedIn());
    }

    @Test
    public void anActionDelayedByAnExpiredTokenRunsOnceAfterTheRefresh() throws Exception {
        ObjectNode shop = (ObjectNode) server.state().get("shop");
        // A one-second token lifetime makes the login expire almost at once; the lifetime is
        // raised again before posting so the refreshed token lasts.
        shop.put("token_lifetime", 1);
        LoginController lc = logIn("ana@example.com", "rosewater1");
        waitFor(() -> !lc.isTokenValid());
        shop.put("token_lifetime", 3600);
        CommentsActivity comments = openComments(load("article/a4"));
        postComment(comments, "First");
        // The comment held back by the expired token is posted once, after the refresh.
        waitFor(() -> commentTexts("article/a4").equals("First|"));

        // Logs in as ben while the comments screen stays open; his comment goes out as well.
        logIn("ben@example.com", "cedar22");
        postComment(comments, "Second");
        waitFor(() -> commentTexts("article/a4").endsWith("Second|"));
        // Exactly two comments: neither "First" nor "Second" was sent twice.
        assertEquals("First|Second|", commentTexts("article/a4"));

        // Signed out, a comment is not posted by whoever logs in next.
        lc.logout();
        // Posted while logged out; logging in next must not send it.
        postComment(comments, "Third");
        logIn("ana@example.com", "rosewater1");
        // The pause and idle give a held post time to reach the server before the count is
        // checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First|Second|", commentTexts("article/a4"));
    }

    /** A like sent just after a comment, or next to one delayed by an expired token: the comment is posted once and reported. */
    @Test
    public void aLikeNextToACommentLeavesItPostedOnceAndReported() throws Exception {
        LoginController lc = logIn("ana@example.com", "rosewater1");
        ApiObject a4 = load("article/a4");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, ApiHelper.getIntent(Intent.ACTION_VIEW, a4)).setup().get();
        CommentsActivity comments = openComments(a4);
        Menu menu = menuOf(article);
        postComment(comments, "First");
        // A like right after the comment; the comment must still be posted only once.
        menu.performIdentifierAction(R.id.fav, 0);
        waitFor(() -> commentTexts("article/a4").equals("First|") && comments.findViewById(R.id.postButton).isEnabled());

        // Setting the expiry to the epoch makes the next requests find the token expired and go
        // through a refresh.
        lc.expiration = new Date(0);
        menu.performIdentifierAction(R.id.fav, 0);
        postComment(comments, "Second");
        waitFor(() -> commentTexts("article/a4").endsWith("Second|") && comments.findViewById(R.id.postButton).isEnabled());
        // Gives any repeated post time to land before the exact check below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First|Second|", commentTexts("article/a4"));
    }

    // ------------------------------------------------------------ J16

    /** The row view of the first form or list item that matches, scrolled into view. */
    private static View row(Activity a, Predicate<Object> item) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o;
            // getItem can throw while a loading row ends the list; that counts as not found, and
            // the null lets a waitFor around row try again.
            try {
                o = list.getAdapter().getItem(i);
            } catch (IndexOutOfBoundsException loadingRow) {
                return null;
            }
            if (item.test(o)) {
                // setSelection scrolls the row into view; children are numbered from the first
                // visible row, so position 12 with row 9 first visible is child 3.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        // Depth-first over the view tree; a view that is not a ViewGroup ends the loop at once,
        // and the first ListView found is returned.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Sets the text of the input row whose label matches exactly; the row's text2 view is the
     * field.
     */
    private static void type(Activity a, String label, String text) {
        ((EditText) row(a, o -> o instanceof FormInput && label.equals(((FormInput) o).label)).findViewById(android.R.id.text2)).setText(text);
    }

    private static void tap(Activity a, Predicate<Object> item) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        View v = row(a, item);
        // The click carries the row's adapter position and item id, as a real tap would report
        // them.
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submit(Activity a) {
        // The submit button is a map item whose type is "PrimaryButton"; clicking its text1 view
        // sends the form.
        row(a, o -> o instanceof java.util.Map && "PrimaryButton".equals(((java.util.Map<?, ?>) o).get("type")))
                .findViewById(android.R.id.text1).performClick();
    }

    /** Picks the item at that index in the form's Category select. */
    private static void chooseCategory(Activity a, int index) {
        // Tapping the select row opens an alert listing the categories; the positive button
        // confirms the checked item.
        tap(a, o -> o instanceof FormSelect);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(index);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of a section's list, newest first, as the home's section entry opens it. */
    private static java.util.List<ApiObject> section(String type) throws Exception {
        // Opens the generic list screen on the type's API url, as the section entry does, and
        // waits for its first items.
        BFragmentActivity list = Robolectric.buildActivity(BFragmentActivity.class,
                new Intent(ApiHelper.context, BFragmentActivity.class).putExtra(BFragmentActivity.URL, ApiHelper.getUrl(type))).setup().get();
        waitFor(() -> items(list).size() > 0);
        return items(list);
    }

    private static <T extends Activity> T startedFrom(Activity a, Class<T> c) {
        // Peeks instead of taking the intent, so handBack can still take it off the queue when the
        // result comes back.
        Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Ends a screen started for a result and hands its result to the screen that started it. */
    private static void handBack(Activity from, Activity to) {
        // The started intent, the ended screen's result code and its result data are passed on
        // together.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reviewFromTheProductPage() throws Exception {
        logIn("ben@example.com", "cedar22");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
                ApiHelper.getIntent(Intent.ACTION_VIEW, load("product/p1"))).setup().get();
        // The add-review button gets its listener only once the product has loaded.
        waitFor(() -> product.findViewById(R.id.addReview).hasOnClickListeners());
        product.findViewById(R.id.addReview).performClick();
        PostActivity form = startedFrom(product, PostActivity.class);
        waitFor(() -> row(form, o -> o instanceof FormRating) != null);

        tap(form, o -> o instanceof FormRating);
        // The rating picker is a dialog, so its list is searched for in the dialog window's view
        // tree.
        ListView ratings = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 of the rating list is saved as 4.5, as the server record checks below.
        ratings.performItemClick(null, 1, 1);
        type(form, "Your review", "Light and quick to sink in.");
        submit(form);
        // With no title the form is not sent, and the required-title alert shows instead.
        assertEquals("Title is required", alertMessage(form));

        type(form, "Title", "Good serum");
        submit(form);
        waitFor(() -> form.isFinishing());
        // The newest review is the last entry of the server's reviews array.
        JsonNode review = server.state().get("reviews").get(server.state().get("reviews").size() - 1);
        assertEquals("p1 u2 4.5 Good serum", review.get("product").asText() + " " + review.get("user").asText() + " "
                + review.get("rating").asText() + " " + review.get("title").asText());
        handBack(form, product);
        // The product screen follows the posted review by opening p1's reviews list.
        assertEquals(ActionHelper.showReviews(load("product/p1")).getData(), shadowOf(product).getNextStartedActivity().getData());
    }

    @Test
    public void photoPostFromTheHomeWithAPictureACategoryAndProductsTaggedThroughTheSearchPicker() throws Exception {
        pictureOnDevice();
        logIn("ana@example.com", "rosewater1");
        PostActivity form = Robolectric.buildActivity(PostActivity.class, homeEntry("Post a Photo")).setup().get();
        waitFor(() -> row(form, o -> o instanceof FormProductTagger) != null);
        File png = PickedImages.png;
        // Three camera picks with the same cases as the comment test; only the last gives a
        // picture to upload.
        for (File picked : new File[] {null, notAPicture(), png}) {
            PickedImages.png = picked;
            form.findViewById(R.id.photoButton).performClick();
            choosePhoto(form, 0);
        }
        type(form, "Title", "Sunday look");
        // Category 1 of the select ends as the tag "makeup" on the server.
        chooseCategory(form, 1);

        tap(form, o -> o instanceof FormProductTagger);
        ProductTaggerActivity tagger = startedFrom(form, ProductTaggerActivity.class);
        // p1 is tagged through two searches, yet the server record lists it only once.
        for (String query : new String[] {"serum", "hydra"}) {
            menuOf(tagger).performIdentifierAction(R.id.addProducts, 0);
            SearchActivity search = startedFrom(tagger, SearchActivity.class);
            ((EditText) search.findViewById(R.id.searchField)).setText(query);
            // onClick(null) starts the search the way the search button would.
            search.onClick(null);
            waitFor(() -> row(search, o -> o instanceof ApiObject) != null);
            tap(search, o -> o instanceof ApiObject && "p1".equals(((ApiObject) o).ciphered_id));
            // Post on the search screen returns the picks to the tagger; post on the tagger
            // returns them to the form.
            menuOf(search).performIdentifierAction(R.id.post, 0);
            handBack(search, tagger);
        }
        menuOf(tagger).performIdentifierAction(R.id.post, 0);
        handBack(tagger, form);
        submit(form);
        waitFor(() -> form.isFinishing());

        // The newest photo is the last entry of the server's photos array.
        JsonNode photo = server.state().get("photos").get(server.state().get("photos").size() - 1);
        assertEquals("u1 Sunday look makeup [\"p1\"]", photo.get("user").asText() + " " + photo.get("title").asText() + " "
                + photo.get("tag").asText() + " " + photo.get("products"));
        // The upload- prefix shows a picture was uploaded with the post.
        assertTrue(photo.get("image").asText().startsWith("upload-"));
        assertEquals(PostActivity.POSTED_RESULT_CODE, shadowOf(form).getResultCode());
        // The new photo heads the photo section, which lists newest first.
        assertEquals(photo.get("id").asText(), section("photo").get(0).ciphered_id);
    }

    @Test
    public void newTopicFromTheHomeShowsFirstInTalkAndAGuestIsSentToCreateAProfile() throws Exception {
        logIn("cleo@example.com", "guestpass3");
        // A guest's New Topic entry opens the create-profile wizard form instead of the topic
        // form.
        assertEquals(ApiHelper.getUrl(ApiHelper.WIZARD_CREATE_PROFILE_URL_TOKEN), homeEntry("New Topic").getStringExtra(BFormActivity.FORM_URL));

        logIn("ben@example.com", "cedar22");
        PostActivity form = Robolectric.buildActivity(PostActivity.class, homeEntry("New Topic")).setup().get();
        waitFor(() -> row(form, o -> o instanceof FormSelect) != null);
        chooseCategory(form, 1);
        type(form, "Title", "Primer before sunscreen?");
        type(form, "Message", "Which goes on first?");
        submit(form);
        waitFor(() -> form.isFinishing());
        // The new topic comes first in the forum-topic section.
        assertEquals("Primer before sunscreen?", ((Topic) section("forum-topic").get(0)).title);
    }

    @Test
    public void ownProfilePhotoFromTheAlbum() throws Exception {
        pictureOnDevice();
        logIn("ana@example.com", "rosewater1");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class,
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", "u1")).setup().get();
        waitFor(() -> profile.findViewById(R.id.photoButton).getVisibility() == View.VISIBLE);
        File png = PickedImages.png;
        PickedImages.png = null;  // an album picture with no file path
        profile.findViewById(R.id.photoButton).performClick();
        choosePhoto(profile, 1);
        PickedImages.png = png;
        profile.findViewById(R.id.photoButton).performClick();
        choosePhoto(profile, 1);
        // The wait ends once the server's record for u1 holds an uploaded image.
        waitFor(() -> server.record("users", "u1").get("image").asText().startsWith("upload-"));
    }
}
