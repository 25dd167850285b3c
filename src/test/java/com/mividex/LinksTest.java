/*
 * Feeds site links of several shapes, relative, rooted and absolute, to the app's link router and
 * checks that each opens the expected screen and that the screen loads. A second test opens an
 * article id the server does not have and checks that its screen stays without a subtitle.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.ActionBarActivity;

import com.mividex.helpers.ApiHelper;
import com.mividex.views.ArticleActivity;
import com.mividex.views.BFormActivity;
import com.mividex.views.BFragmentActivity;
import com.mividex.views.PhotoActivity;
import com.mividex.views.ProductActivity;
import com.mividex.views.VideoActivity;

import org.junit.Test;

/** Site links routed in the app (ApiHelper.getIntentForUrlString), each to its loaded screen. */
public class LinksTest extends BrowseTestCase {

    @Test
    public void siteLinksOpenTheirScreensInTheApp() throws Exception {
        // Each row is a link, the screen class it must open, and the title to expect or null to
        // skip that check.
        Object[][] links = {
                {"a/a3", ArticleActivity.class, "Article"},
                {"/f/f3", PhotoActivity.class, "Photo"},
                {"http://www.storefront.example/p/velvet-matte-lipstick", ProductActivity.class, null},
                {"s/velvet-matte-lipstick-ruby", ProductActivity.class, null},
                {"v/vd4", VideoActivity.class, "Video"},
                {"brand/b1?sort=new", BFragmentActivity.class, null},
                {"order/ord1", BFormActivity.class, null},
        };
        for (Object[] l : links) {
            ActionBarActivity screen = open(ApiHelper.getIntentForUrlString((String) l[0]));
            // The link itself is the failure message, naming which row failed.
            assertEquals((String) l[0], l[1], screen.getClass());
            // List screens count as loaded once they hold more than one item; form screens are not
            // waited on.
            if (screen instanceof BFragmentActivity) {
                waitFor(() -> items(screen).size() > 1);
            } else if (!(screen instanceof BFormActivity)) {
                waitFor(() -> screen.getSupportActionBar().getSubtitle() != null);
                if (l[2] != null) assertEquals(l[2], String.valueOf(screen.getSupportActionBar().getTitle()));
            }
        }
    }

    @Test
    public void anUnknownIdLeavesTheScreenEmpty() throws Exception {
        ArticleActivity article = open(ApiHelper.getIntentForUrlString("a/a99"));
        // Loader 0 existing with no loaders running means the fetch has ended.
        waitFor(() -> article.getSupportLoaderManager().getLoader(0) != null && !article.getSupportLoaderManager().hasRunningLoaders());
        assertNull(article.getSupportActionBar().getSubtitle());
    }
}
