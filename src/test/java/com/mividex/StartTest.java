package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mividex.helpers.ApiHelper;
import com.mividex.models.Herosel;
import com.mividex.models.TitledCarousel;
import com.mividex.views.ArticleActivity;
import com.mividex.views.BFragmentActivity;
import com.mividex.views.BListFragment;
import com.mividex.views.CategoriesView;
import com.mividex.views.MainActivity;
import com.mividex.views.ProductsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 start and home, J2 a section, and the manifest that joins the app's links to its screens. */
public class StartTest extends BrowseTestCase {

    @Test
    public void applicationStartsAndLinksReachTheirScreens() throws Exception {
        assertNotNull(ApiHelper.context);
        Intent item = ApiHelper.getIntentForUrlString("a/a1");
        Intent list = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://com.mividex/product/"));
        assertEquals(ArticleActivity.class, screenFor(item));
        assertEquals(ProductsActivity.class, screenFor(list));
    }

    @Test
    public void homeShowsTheShopRowsAndTheSections() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ApiHelper.sections != null && list(main).getCount() > 3);

        assertTrue(list(main).getItemAtPosition(0) instanceof Herosel);
        assertTrue(list(main).getItemAtPosition(1) instanceof TitledCarousel);
        assertEquals("Talk", menu(main).getItem(6).getTitle().toString());
    }

    @Test
    public void sectionOpensWithItsCategoryBarAndPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ApiHelper.sections != null);
        main.onOptionsItemSelected(menu(main).getItem(4));  // "Read": the articles
        Intent opened = shadowOf(main).getNextStartedActivity();

        final BFragmentActivity section = Robolectric.buildActivity(BFragmentActivity.class, opened).setup().get();
        waitFor(() -> list(section) != null && list(section).getCount() >= 12);
        BListFragment fragment = (BListFragment) section.getSupportFragmentManager().findFragmentByTag("com.mividex.views.BFragmentActivity.LIST_FRAGMENT_KEY");
        CategoriesView bar = (CategoriesView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(android.view.View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.buttons.size());  // the whole section and its three filters
        assertEquals(12, fragment.getItems().size());

        fragment.onScroll(list(section), 10, 2, 12);
        waitFor(() -> fragment.getItems().size() == 15);

        bar.buttons.get(1).performClick();
        waitFor(() -> fragment.getItems().size() > 0 && fragment.getItems().size() < 15);
        assertEquals(bar.getSection().filters.get(0).url, fragment.getUrl());
    }

    private static ListView list(android.app.Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    private static Menu menu(MainActivity main) {
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }
}
