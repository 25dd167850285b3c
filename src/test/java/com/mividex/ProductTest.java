/*
 * Opens ProductActivity from a storefront product link and from a shade link, then checks what
 * each screen shows and which screens its clicks start. It relies on the BrowseTestCase helpers
 * open, load and waitFor. The first test also checks that a product opened with its object still
 * shows its name when requests cannot reach a server. The second test walks a shade page's two
 * list entries.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.views.BFragmentActivity;
import com.mividex.views.BLocalListFragmentActivity;
import com.mividex.views.ProductActivity;
import com.mividex.views.ReviewsActivity;
import com.mividex.views.UserActivity;
import com.mividex.views.UserByLine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J5: a product from a site link: titles, price, shades, reviews and a reviewer's profile; a shade's lists (J11). */
public class ProductTest extends BrowseTestCase {

    @Test
    public void siteLinkShowsTheProductWithShadesAndReviews() throws Exception {
        ProductActivity product = open(ApiHelper.getIntentForUrlString("http://www.storefront.example/p/velvet-matte-lipstick"));
        ViewGroup reviews = (ViewGroup) product.findViewById(R.id.reviewsLayout);
        // Waits until three review rows are in reviewsLayout, because the byline click further
        // down reads the first of these rows.
        waitFor(() -> reviews.getChildCount() == 3);
        assertEquals("Velvet Matte Lipstick", String.valueOf(product.getSupportActionBar().getSubtitle()));
        assertTrue(((TextView) product.findViewById(R.id.price)).getText().toString().startsWith("$"));
        // The count text carries a leading space, so the expected value is " 4" rather than "4".
        assertEquals(" 4", ((TextView) product.findViewById(R.id.shadesCount)).getText().toString());

        // Shades open as a local list, which is checked only by the class name of the started
        // intent and is not opened.
        product.onShadesClick(null);
        assertEquals(BLocalListFragmentActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());
        product.onRatingsClick(null);
        assertTrue(open(shadowOf(product).getNextStartedActivity()) instanceof ReviewsActivity);

        ((UserByLine) reviews.getChildAt(0).findViewById(R.id.byline)).getChildAt(1).performClick();
        assertTrue(open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) instanceof UserActivity);

        // when the refetch fails, a product opened with its object still shows it
        ApiObject p2 = load("product/p2");
        // Points every URL at port 1 on localhost, so requests fail to connect and the subtitle
        // can only come from the p2 object carried in the intent.
        ApiHelper.updateUrls("http", "127.0.0.1:1");
        ProductActivity kept = open(ApiHelper.getIntent(Intent.ACTION_VIEW, p2));
        waitFor(() -> "Velvet Matte Lipstick".equals(String.valueOf(kept.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void shadePageListsItsProductsAndPhotos() throws Exception {
        ProductActivity shade = open(ApiHelper.getIntentForUrlString("http://www.storefront.example/s/velvet-matte-lipstick-ruby"));
        waitFor(() -> shade.getSupportActionBar().getSubtitle() != null);
        // Each menu entry starts a list screen, which is opened and polled until it holds at least
        // one item.
        for (int menu : new int[] {R.id.rproduct, R.id.rphotos}) {
            shade.onOptionsItemSelected(new RoboMenuItem(menu));
            BFragmentActivity list = open(shadowOf(shade).getNextStartedActivity());
            waitFor(() -> items(list).size() > 0);
        }
    }
}
