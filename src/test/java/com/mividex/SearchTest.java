/*
 * Runs the search flows with Robolectric. MainActivity's search starts SearchActivity, and the
 * product tagger's add-products entry starts SearchActivity as a picker whose chosen products come
 * back as a result. Results are read from the list fragment that list() looks up by its tag. Each
 * wait polls until that fragment's items arrive.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.mividex.models.ApiObject;
import com.mividex.models.Product;
import com.mividex.views.BIFragment;
import com.mividex.views.MainActivity;
import com.mividex.views.ProductTaggerActivity;
import com.mividex.views.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

/** J3: search from the home and from the product tagger's picker. */
public class SearchTest extends AppTestCase {

    /**
     * Casts the activity to SearchActivity and fetches its result list fragment by a fixed tag
     * string. It is only usable once the activity has been set up.
     */
    static BIFragment list(Activity a) {
        return (BIFragment) ((SearchActivity) a).getSupportFragmentManager()
                .findFragmentByTag("com.mividex.views.BFragmentActivity.LIST_FRAGMENT_KEY");
    }

    @Test
    public void homeSearchListsMatchingProducts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.search("lipstick");
        Intent sent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, sent).setup().get();
        // Once results arrive, every listed product's full_name must contain "Lipstick". The
        // full_name also serves as the assertion message, so a failure names the product.
        waitFor(() -> list(search).getItems().size() > 0);
        assertEquals("Search Product", search.getSupportActionBar().getTitle());
        for (ApiObject o : list(search).getItems()) {
            assertTrue(((Product) o).full_name, ((Product) o).full_name.contains("Lipstick"));
        }

        // A query of only spaces starts nothing, so no intent is queued after it.
        main.search("  ");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pickerSearchesAndReturnsTheChosenProducts() throws Exception {
        ProductTaggerActivity tagger = Robolectric.buildActivity(ProductTaggerActivity.class).setup().get();
        tagger.onOptionsItemSelected(new RoboMenuItem(R.id.addProducts));
        Intent sent = shadowOf(tagger).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, sent).setup().get();
        // There are more than four items before the query and exactly four after searching
        // "velvet", which shows the list was replaced by the filtered results.
        waitFor(() -> list(search).getItems().size() > 4);
        ((EditText) search.findViewById(R.id.searchField)).setText("velvet");
        // onClick with a null view runs the search for the text now in searchField.
        search.onClick(null);
        waitFor(() -> list(search).getItems().size() == 4);
        ListView lv = (ListView) search.findViewById(android.R.id.list);
        // Clicks the fourth row (position 3, id 3) with a view the adapter builds for it, which
        // marks that product as chosen.
        lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
        // The post entry ends the picker with TAGGED_RESULT and a serializable list holding
        // exactly the one chosen product.
        search.onOptionsItemSelected(new RoboMenuItem(R.id.post));

        assertEquals(SearchActivity.TAGGED_RESULT, shadowOf(search).getResultCode());
        ArrayList<?> chosen = (ArrayList<?>) shadowOf(search).getResultIntent().getSerializableExtra(SearchActivity.TAGGED_ITEMS);
        assertEquals(1, chosen.size());
        assertEquals("Velvet Matte Lipstick", ((Product) chosen.get(0)).name);
    }
}
