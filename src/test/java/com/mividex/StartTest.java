/*
 * Runs three Robolectric journeys against the served JSON: link routing at start-up, the home
 * list, and a section with its category bar, paging and filters. Each test edits server.state()
 * before building an activity, because loading starts during setup. It then polls with waitFor
 * until background loads reach the views. Menu positions follow the loaded sections, so menus are
 * read only after ApiHelper.sections is set.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.Herosel;
import com.mividex.models.TitledCarousel;
import com.mividex.views.ArticleActivity;
import com.mividex.views.BFragmentActivity;
import com.mividex.views.BIFragment;
import com.mividex.views.BListFragment;
import com.mividex.views.BPageControl;
import com.mividex.views.CategoriesView;
import com.mividex.views.MainActivity;
import com.mividex.views.ProductsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J1 start and home, J2 a section, and the manifest that joins the app's links to its screens. */
public class StartTest extends BrowseTestCase {

    @Test
    public void applicationStartsAndLinksReachTheirScreens() throws Exception {
        assertNotNull(ApiHelper.context);
        // A relative link and a content URI are each matched by the manifest; the asserts check
        // which activity class screenFor finds for each.
        Intent item = ApiHelper.getIntentForUrlString("a/a1");
        Intent list = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://com.mividex/product/"));
        assertEquals(ArticleActivity.class, screenFor(item));
        assertEquals(ProductsActivity.class, screenFor(list));
    }

    @Test
    public void homeShowsTheShopRowsAndTheSections() throws Exception {
        ((ArrayNode) server.state().get("home").get("herosel")).insert(0, "t1");  // a topic: no picture
        ((ArrayNode) server.state().get("home").get("carousels").get(2).get("items")).removeAll();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count must exceed three because position 3 is fetched below, and the child count
        // must exceed one because child 1 is reused as a convertView.
        waitFor(() -> ApiHelper.sections != null && list(main).getCount() > 3 && list(main).getChildCount() > 1);

        assertTrue(list(main).getItemAtPosition(0) instanceof Herosel);
        assertTrue(list(main).getItemAtPosition(1) instanceof TitledCarousel);
        assertEquals("Talk", menu(main).getItem(6).getTitle().toString());

        // The herosel's pages and dots leave the topic out, and each page is tagged with its own item.
        View hero = list(main).getChildAt(0);
        ViewPager pages = (ViewPager) hero.findViewById(R.id.gallery);
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals(4, ((BPageControl) hero.findViewById(R.id.pageControl)).getNumberOfPages());
        // With the topic inserted at index 0, the first page is tagged with item 1, not item 0.
        assertEquals(((Herosel) list(main).getItemAtPosition(0)).items.get(1), pages.getChildAt(0).getTag());

        // A carousel row the list reuses for the empty "Our Brands" carousel is laid out again.
        ViewPager reused = (ViewPager) list(main).getAdapter().getView(3, list(main).getChildAt(1), list(main)).findViewById(R.id.gallery);
        reused.requestLayout();
        // Idling the main looper runs the requested layout pass, so the count is checked after the
        // reused pager is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reused.getAdapter().getCount());
    }

    @Test
    public void sectionOpensWithItsCategoryBarAndPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ApiHelper.sections != null);
        main.onOptionsItemSelected(menu(main).getItem(4));  // "Read": the articles
        // The started intent is only recorded, so it is handed to a separately built activity.
        Intent opened = shadowOf(main).getNextStartedActivity();

        ActivityController<BFragmentActivity> shown = Robolectric.buildActivity(BFragmentActivity.class, opened).setup();
        final BFragmentActivity section = shown.get();
        waitFor(() -> list(section) != null && list(section).getCount() >= 12);
        BListFragment fragment = (BListFragment) section.getSupportFragmentManager().findFragmentByTag("com.mividex.views.BFragmentActivity.LIST_FRAGMENT_KEY");
        CategoriesView bar = (CategoriesView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(android.view.View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.buttons.size());  // the whole section and its three filters
        assertEquals(12, fragment.getItems().size());

        // First visible 10 plus 2 visible reaches the total of 12, the end of the list. The wait
        // then expects 3 more items, giving 15.
        fragment.onScroll(list(section), 10, 2, 12);
        waitFor(() -> fragment.getItems().size() == 15);

        shown.pause().stop().restart().start().resume();  // an article opened and closed
        // Button 1 is the first filter, because button 0 is the whole section; that is why the
        // check below reads filters index 0.
        bar.buttons.get(1).performClick();
        // A count below 15 shows that the filtered page replaced the list rather than being
        // appended to it.
        waitFor(() -> fragment.getItems().size() > 0 && fragment.getItems().size() < 15);
        assertEquals(bar.getSection().filters.get(0).url, fragment.getUrl());

        // "Look": the photos in a grid, whose bar works after a photo is opened and closed too
        main.onOptionsItemSelected(menu(main).getItem(5));
        ActivityController<BFragmentActivity> look = Robolectric.buildActivity(BFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        BIFragment grid = (BIFragment) look.get().getSupportFragmentManager().findFragmentByTag("com.mividex.views.BFragmentActivity.LIST_FRAGMENT_KEY");
        // The grid's first load holds 6 photos; its filter at button 1 narrows it to 2.
        waitFor(() -> grid.getItems().size() == 6);
        look.pause().stop().restart().start().resume();
        CategoriesView gridBar = (CategoriesView) ((ViewGroup) ((Fragment) grid).getView()).getChildAt(0);
        gridBar.buttons.get(1).performClick();
        waitFor(() -> grid.getItems().size() == 2);
        assertEquals(gridBar.getSection().filters.get(0).url, grid.getUrl());
    }

    /**
     * Returns null until the activity's layout has a list, which the section test's wait allows
     * for.
     */
    private static ListView list(android.app.Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    private static Menu menu(MainActivity main) {
        // A fresh Menu is made on each call, so its positions follow the sections loaded at that
        // moment.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }
}
