package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.fakes.RoboMenuItem;

/** J6 photos, J7 videos and the player, J8 a user's profile. */
public class MediaTest extends BrowseTestCase {

    @Test
    public void photoGridOpensThePagerOnTheTappedPhoto() throws Exception {
        PhotosActivity grid = open(ActionHelper.showRelatedPhotos(load("user/u1")));
        waitFor(() -> items(grid).size() == 4);
        AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridView);
        cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 1);
        PhotoActivity photo = open(shadowOf(grid).getNextStartedActivity());
        waitFor(() -> photo.getSupportActionBar().getSubtitle() != null);
        assertEquals("Photo", String.valueOf(photo.getSupportActionBar().getTitle()));
        assertEquals(((com.mividex.models.Photo) items(grid).get(1)).title, String.valueOf(photo.getSupportActionBar().getSubtitle()));

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.rphotos));
        assertTrue(open(shadowOf(photo).getNextStartedActivity()) instanceof PhotosActivity);
    }

    @Test
    public void videoLinkShowsTheVideoWhoseThumbnailPlaysIt() throws Exception {
        VideoActivity video = open(ApiHelper.getIntentForUrlString("http://www.storefront.example/v/vd2"));
        waitFor(() -> video.getSupportActionBar().getSubtitle() != null);
        assertEquals(server.record("videos", "vd2").get("title").asText(), String.valueOf(video.getSupportActionBar().getSubtitle()));
        video.findViewById(R.id.videoImage).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertTrue(play.getStringExtra(VideoPlayerActivity.VIDEO_URL_KEY).endsWith("/media/video/vd2.mp4"));
        assertTrue(open(play) instanceof VideoPlayerActivity);
        video.onOptionsItemSelected(new RoboMenuItem(R.id.rvideo));
        assertTrue(open(shadowOf(video).getNextStartedActivity()) instanceof VideosActivity);

        VideoActivity youtube = open(ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Video", "vd1"));
        waitFor(() -> youtube.getSupportActionBar().getSubtitle() != null);
        youtube.findViewById(R.id.videoImage).performClick();
        assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(youtube).getNextStartedActivity().getDataString());
    }

    @Test
    public void userProfileShowsTheUserAndLeadsToTheirLists() throws Exception {
        UserActivity user = open(ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", "u2"));
        waitFor(() -> user.getSupportActionBar().getTitle() != null);
        assertEquals(server.record("users", "u2").get("name").asText(), String.valueOf(user.getSupportActionBar().getTitle()));
        Object[][] menu = {{R.id.reviews, ReviewsActivity.class}, {R.id.uservideos, VideosActivity.class},
                {R.id.userphotos, PhotosActivity.class}, {R.id.comment, CommentsActivity.class}};
        for (Object[] m : menu) {
            user.onOptionsItemSelected(new RoboMenuItem((Integer) m[0]));
            assertEquals(m[1], open(shadowOf(user).getNextStartedActivity()).getClass());
        }
    }
}
