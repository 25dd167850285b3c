/*
 * Checks the share dialog of ArticleActivity and the analytics lines a screen writes. The sharing
 * test opens the dialog from the menu, clicks one entry at a time, and inspects the intent each
 * entry starts. The analytics test reads messages back from Robolectric's log under the
 * GoogleAnalytics tag, which hits() joins into one string.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.mividex.helpers.ApiHelper;
import com.mividex.views.ArticleActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/** J23 sharing from a detail screen's menu, J24 the analytics hits of a screen's start and stop. */
public class SharingTest extends BrowseTestCase {

    @Test
    public void shareMenuSendsTheArticleToEachService() throws Exception {
        ArticleActivity article = open(ApiHelper.getIntentForUrlString("http://www.storefront.example/a/a1"));
        waitFor(() -> article.getSupportActionBar().getSubtitle() != null);
        String headline = server.record("articles", "a1").get("headline").asText();
        // One expected fragment per dialog entry, in entry order: the article's id, two share
        // endpoints, the headline read from the server record, and the article's link. Entries are
        // matched by index, so the array's length is the number of entries tried.
        String[] expected = {"a1", "facebook.com/sharer", "twitter.com/intent/tweet", headline, "http://www.storefront.example/a/a1"};
        for (int which = 0; which < expected.length; which++) {
            article.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            waitFor(() -> true);
            DialogFragment share = (DialogFragment) article.getSupportFragmentManager().findFragmentByTag("SHARING_DIALOG");
            shadowOf((AlertDialog) share.getDialog()).clickOnItem(which);
            Intent sent = shadowOf(article).getNextStartedActivity();
            // A chooser wraps the real send intent, so the inner EXTRA_INTENT is checked instead.
            if (sent.getAction().equals(Intent.ACTION_CHOOSER)) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // Passes if the intent's URI holds the expected text with spaces written as %20, or if
            // its subject holds the text unchanged, as a headline would be.
            assertTrue(which + ": " + sent.toUri(0), sent.toUri(0).contains(expected[which].replace(" ", "%20"))
                    || String.valueOf(sent.getStringExtra(Intent.EXTRA_SUBJECT)).contains(expected[which]));
        }
    }

    @Test
    public void screensReportTheirStartStopAndEvents() throws Exception {
        // Clearing the log first lets startsWith test this screen's first hit rather than one left
        // over from earlier work.
        ShadowLog.clear();
        ActivityController<ArticleActivity> screen = ActivityController.of(new ArticleActivity(),
                ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Article", "a2")).setup();
        waitFor(() -> hits().contains("hit: {hitType=event, action=Article-view, label={ciphered_id=a2}}\n"));
        // Pausing and stopping must write the stop line as the very last hit.
        screen.pause().stop();
        assertTrue(hits(), hits().startsWith("activity start: ArticleActivity\n"));
        assertTrue(hits(), hits().endsWith("activity stop: ArticleActivity\n"));
    }

    /**
     * Joins every message logged under GoogleAnalytics in log order, each followed by a newline,
     * so a whole hit line can be matched with contains, startsWith or endsWith.
     */
    private static String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.append(l.msg).append('\n');
        }
        return hits.toString();
    }
}
