/*
 * Drives the article screen the way a user reaches it, once from a site link and once from a home
 * row. Each test reads the activity's action bar, the html it hands its WebView, and the intents
 * it starts. Screens are started through open, which resolves each intent as Android would, and
 * each asynchronous load is awaited with waitFor before asserting. The second test logs in first,
 * so the home list and the article's like state belong to that user.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.mividex.helpers.ApiHelper;
import com.mividex.models.Article;
import com.mividex.views.ArticleActivity;
import com.mividex.views.ArticlesActivity;
import com.mividex.views.CommentsActivity;
import com.mividex.views.MainActivity;
import com.mividex.views.ProductActivity;
import com.mividex.views.ProductsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** J4: an article from a site link or a home row: its html, stylesheet, titles, like state, in-app links and menu. */
public class ArticleTest extends BrowseTestCase {

    @Test
    public void siteLinkOpensTheArticleWithItsLinksAndMenu() throws Exception {
        ArticleActivity article = open(ApiHelper.getIntentForUrlString("http://www.storefront.example/a/a1"));
        // Waiting for the title lets the asynchronous load finish before the WebView and subtitle
        // are read.
        waitFor(() -> "Article".equals(String.valueOf(article.getSupportActionBar().getTitle())));
        WebView web = (WebView) article.findViewById(R.id.article_webview);
        // The last loadDataWithBaseURL call holds the html the screen built, and a link to the
        // product's path must be in it.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("/p/hydra-veil-serum"));
        // The subtitle must match the headline held in the server's a1 record, not a fixed string.
        assertEquals(server.record("articles", "a1").get("headline").asText(), article.getSupportActionBar().getSubtitle());

        // Calling the WebViewClient directly acts as a tap on the product link inside the page;
        // the app answers by starting a screen, which the next line consumes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.storefront.example/p/hydra-veil-serum");
        ProductActivity product = open(shadowOf(article).getNextStartedActivity());
        waitFor(() -> product.getSupportActionBar().getSubtitle() != null);
        assertEquals("Hydra Veil Serum", String.valueOf(product.getSupportActionBar().getSubtitle()));

        // A RoboMenuItem carrying only the id is enough for onOptionsItemSelected; each of the
        // three entries must start the matching screen.
        article.onOptionsItemSelected(new RoboMenuItem(R.id.rproduct));
        assertTrue(open(shadowOf(article).getNextStartedActivity()) instanceof ProductsActivity);
        article.onOptionsItemSelected(new RoboMenuItem(R.id.rarticle));
        assertTrue(open(shadowOf(article).getNextStartedActivity()) instanceof ArticlesActivity);
        article.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        assertTrue(open(shadowOf(article).getNextStartedActivity()) instanceof CommentsActivity);
    }

    @Test
    public void homeRowShowsTheArticleItHoldsWithTitlesStylesheetAndLikeState() throws Exception {
        logIn("ana@example.com", "rosewater1");  // she likes a1
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) main.findViewById(android.R.id.list);
        // Rows arrive asynchronously, and more than five is taken to mean the home list holds a1.
        waitFor(() -> rows.getCount() > 5);
        int a1 = 0;
        while (!(rows.getItemAtPosition(a1) instanceof Article && ((Article) rows.getItemAtPosition(a1)).ciphered_id.equals("a1"))) a1++;
        // Clearing the log means the analytics check below only sees events logged from the row
        // click on.
        ShadowLog.clear();
        rows.performItemClick(null, a1, a1);
        ArticleActivity article = open(shadowOf(main).getNextStartedActivity());
        waitFor(() -> article.getSupportActionBar().getSubtitle() != null);
        assertEquals("Article", String.valueOf(article.getSupportActionBar().getTitle()));
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("action=Article-view")));
        String page = shadowOf((WebView) article.findViewById(R.id.article_webview)).getLastLoadDataWithBaseURL().data;
        // The stylesheet link is built from the host the server was given in setup, not from a
        // fixed address.
        assertTrue(page, page.contains("href=\"http://" + server.host() + "/css/article.css\""));

        article.onOptionsItemSelected(new RoboMenuItem(R.id.fav));  // liked already: this unlikes
        // Unliking is a request to the server, so the test waits until the server no longer lists
        // a1 among u1's likes.
        waitFor(() -> !server.likes("u1", "article/a1"));
    }
}
