/*
 * Drives the photo, video and user screens through Robolectric, opening each from a link, an id or
 * a loaded object and checking titles, started intents and the screens they lead to. Each step
 * taps a view or menu item, then takes the intent the shadow recorded and opens it, so every
 * assertion sees the screen that tap would start. Waiting on the action bar subtitle or title is
 * how each test knows a fetch has filled its screen. Pointing the API at an unreachable address
 * partway through the video test shows what still works after a failed refetch.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;

import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.views.CommentsActivity;
import com.mividex.views.PhotoActivity;
import com.mividex.views.PhotosActivity;
import com.mividex.views.ReviewsActivity;
import com.mividex.views.UserActivity;
import com.mividex.views.VideoActivity;
import com.mividex.views.VideoPlayerActivity;
import com.mividex.views.VideosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** J6 photos, J7 videos and the player, J8 a user's profile. */
public class MediaTest extends BrowseTestCase {

    @Test
    public void photoGridOpensThePagerOnTheTappedPhoto() throws Exception {
        // The grid opens on the related-photos intent of user u1, and all four photos must be in
        // before a cell is tapped.
        PhotosActivity grid = open(ActionHelper.showRelatedPhotos(load("user/u1")));
        waitFor(() -> items(grid).size() == 4);
        AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridView);
        // Clicks the second cell (position 1, id 1), so the pager must open on the photo at index
        // 1 of the grid's items.
        cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 1);
        PhotoActivity photo = open(shadowOf(grid).getNextStartedActivity());
        waitFor(() -> photo.getSupportActionBar().getSubtitle() != null);
        assertEquals("Photo", String.valueOf(photo.getSupportActionBar().getTitle()));
        assertEquals(((com.mividex.models.Photo) items(grid).get(1)).title, String.valueOf(photo.getSupportActionBar().getSubtitle()));

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.rphotos));
        assertTrue(open(shadowOf(photo).getNextStartedActivity()) instanceof PhotosActivity);

        // a photo opened from its link keeps its page when the screen is made anew (a rotation)
        ActivityController<PhotoActivity> linked = Robolectric.buildActivity(PhotoActivity.class, ApiHelper.getIntentForUrlString("/f/f3")).setup();
        // The subtitle is only filled once the photo has loaded, so it is awaited both before and
        // after the rebuild.
        waitFor(() -> linked.get().getSupportActionBar().getSubtitle() != null);
        // recreate() destroys and rebuilds the activity as a rotation does; the pager must still
        // hold just the one linked photo.
        linked.recreate();
        assertEquals(1, ((ViewPager) linked.get().findViewById(R.id.viewpager)).getAdapter().getCount());
        waitFor(() -> linked.get().getSupportActionBar().getSubtitle() != null);
    }

    @Test
    public void videoLinkShowsTheVideoWhoseThumbnailPlaysIt() throws Exception {
        // A full web address with a host resolves to the video screen, as the relative "v/vd2"
        // link does further down.
        VideoActivity video = open(ApiHelper.getIntentForUrlString("http://www.storefront.example/v/vd2"));
        waitFor(() -> video.getSupportActionBar().getSubtitle() != null);
        assertEquals(server.record("videos", "vd2").get("title").asText(), String.valueOf(video.getSupportActionBar().getSubtitle()));
        video.findViewById(R.id.videoImage).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        // Only the end of the file address is checked, so the host part of the player's extra may
        // vary.
        assertTrue(play.getStringExtra(VideoPlayerActivity.VIDEO_URL_KEY).endsWith("/media/video/vd2.mp4"));
        assertTrue(open(play) instanceof VideoPlayerActivity);
        video.onOptionsItemSelected(new RoboMenuItem(R.id.rvideo));
        assertTrue(open(shadowOf(video).getNextStartedActivity()) instanceof VideosActivity);

        // Video vd1 has an external watch link, so its thumbnail starts a view intent carrying
        // that link instead of the player.
        VideoActivity youtube = open(ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Video", "vd1"));
        waitFor(() -> youtube.getSupportActionBar().getSubtitle() != null);
        youtube.findViewById(R.id.videoImage).performClick();
        assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(youtube).getNextStartedActivity().getDataString());

        // when the refetch fails, a video opened with its object still shows and plays; one opened
        // from a link has nothing to like or play
        com.mividex.models.ApiObject vd4 = load("video/vd4");
        // From here on, requests go to port 1 on this machine, so each refetch below fails.
        ApiHelper.updateUrls("http", "127.0.0.1:1");
        VideoActivity kept = open(ApiHelper.getIntent(Intent.ACTION_VIEW, vd4));
        waitFor(() -> kept.getSupportActionBar().getSubtitle() != null);
        kept.findViewById(R.id.videoImage).performClick();
        assertEquals("http://www.youtube.com/watch?v=oHg5SJYRHA0", shadowOf(kept).getNextStartedActivity().getDataString());
        VideoActivity none = open(ApiHelper.getIntentForUrlString("v/vd2"));
        // With a failed fetch no subtitle ever appears, so the wait is for loader 0 to exist and
        // stop running.
        waitFor(() -> none.getSupportLoaderManager().getLoader(0) != null && !none.getSupportLoaderManager().hasRunningLoaders());
        none.onOptionsItemSelected(new RoboMenuItem(R.id.fav));
        none.findViewById(R.id.videoImage).performClick();
        // Neither the fav tap nor the thumbnail tap may start anything when the video never
        // loaded.
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void userProfileShowsTheUserAndLeadsToTheirLists() throws Exception {
        UserActivity user = open(ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", "u2"));
        waitFor(() -> user.getSupportActionBar().getTitle() != null);
        assertEquals(server.record("users", "u2").get("name").asText(), String.valueOf(user.getSupportActionBar().getTitle()));
        // Pairs each profile menu id with the screen class its tap must open.
        Object[][] menu = {{R.id.reviews, ReviewsActivity.class}, {R.id.uservideos, VideosActivity.class},
                {R.id.userphotos, PhotosActivity.class}, {R.id.comment, CommentsActivity.class}};
        for (Object[] m : menu) {
            user.onOptionsItemSelected(new RoboMenuItem((Integer) m[0]));
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // one its own tap started.
            assertEquals(m[1], open(shadowOf(user).getNextStartedActivity()).getClass());
        }
    }
}
