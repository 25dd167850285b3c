/*
 * Opens the app's list screens, a forum's topics, a topic's thread, an item's comments and its
 * related lists, from intents the app builds, and reads their items through the list fragment.
 * Thread tests count items to follow paging: 20 at first, 32 after a tap, and no growth on a
 * second tap. Replies to a comment are rendered inside that comment's own row, with product links
 * turned into content URIs.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Comment;
import com.mividex.views.BFragmentActivity;
import com.mividex.views.TopicActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J9 forum topic, J10 comments, J11 an item's lists. */
public class ListsTest extends BrowseTestCase {

    @Test
    public void topicThreadLoadsFirstAndLastPagesThenTheMiddleOnce() throws Exception {
        Intent talk = new Intent(ApiHelper.context, BFragmentActivity.class).putExtra(BFragmentActivity.URL, ApiHelper.getUrl("forum-topic"));
        BFragmentActivity topics = Robolectric.buildActivity(BFragmentActivity.class, talk).setup().get();
        // The forum listing shows four topics.
        waitFor(() -> items(topics).size() == 4);
        ListView rows = (ListView) topics.findViewById(android.R.id.list);
        int t1 = 0;
        while (!items(topics).get(t1).ciphered_id.equals("t1")) t1++;
        // The click passes a row view rendered fresh from the adapter at t1's position.
        rows.performItemClick(rows.getAdapter().getView(t1, null, rows), t1, t1);
        TopicActivity topic = open(shadowOf(topics).getNextStartedActivity());
        // The topic opens with 20 comments and the thread's first comment at the top.
        waitFor(() -> items(topic).size() == 20);
        assertEquals("c1", items(topic).get(0).ciphered_id);

        ListView thread = (ListView) topic.findViewById(android.R.id.list);
        // Tapping position 12 makes the thread grow from 20 to 32 items.
        thread.performItemClick(null, 12, 12);
        waitFor(() -> items(topic).size() == 32);
        thread.performItemClick(null, 12, 12);
        // A second tap must not load again; the sleep and an always-true waitFor give any late
        // load time to land on the main looper before counting.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(32, items(topic).size());

        // opened with its thread's URL alone, the topic shows that thread too
        TopicActivity byUrl = open(new Intent(ApiHelper.context, TopicActivity.class)
                .putExtra("URL_KEY", ApiHelper.urlStringForItemComments(load("forum-topic/t1"))));
        waitFor(() -> items(byUrl).size() > 0);
        assertEquals("c1", items(byUrl).get(0).ciphered_id);
        // and with neither object nor URL it opens empty
        TopicActivity none = open(new Intent(ApiHelper.context, TopicActivity.class));
        // With neither object nor URL, no list fragment is added under this tag.
        assertNull(none.getSupportFragmentManager().findFragmentByTag("com.mividex.views.CommentsActivity.LIST_FRAGMENT_KEY"));
    }

    @Test
    public void repliesShowUnderTheirCommentWithProductLinksAndFromAGoneAccount() throws Exception {
        // A reply naming a product page, and one whose account is gone (the server sends it without a user).
        ArrayNode replies = (ArrayNode) server.record("comments", "c1").get("replies");
        // The first added reply names a product page, and the second names user u99.
        replies.addObject().put("user", "u1").put("created", "2024-05-26T12:00:00")
                .put("text", "Try http://www.storefront.example/p/velvet-matte-lipstick for a matte look");
        replies.addObject().put("user", "u99").put("text", "Thanks!").put("created", "2024-05-26T13:00:00");
        TopicActivity topic = open(ApiHelper.getIntent(Intent.ACTION_VIEW, load("forum-topic/t1")));
        waitFor(() -> items(topic).size() == 20);
        ListView thread = (ListView) topic.findViewById(android.R.id.list);
        int c1 = 0;
        while (!"c1".equals(((ApiObject) thread.getAdapter().getItem(c1)).ciphered_id)) c1++;
        ViewGroup extra = (ViewGroup) thread.getAdapter().getView(c1, null, thread).findViewById(R.id.extra);
        // Replies are children of the extra view; the two added here are children 1 and 2, so
        // child 0 is a reply the record held already.
        assertEquals(3, extra.getChildCount());
        TextView link = (TextView) extra.getChildAt(1).findViewById(R.id.detailText);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        // The site's product link is rewritten to the app's own content URI, which the app
        // resolves itself.
        assertEquals("content://com.mividex/product/velvet-matte-lipstick", spans[0].getURL());
        // A reply whose account the server no longer sends still shows its text.
        assertEquals("Thanks!", ((TextView) extra.getChildAt(2).findViewById(R.id.detailText)).getText().toString());
    }

    @Test
    public void commentsOfAnArticleShowWithTheirTexts() throws Exception {
        BFragmentActivity comments = open(ActionHelper.showComments(load("article/a1")));
        waitFor(() -> items(comments).size() == 2);
        assertEquals("Comments", String.valueOf(comments.getSupportActionBar().getTitle()));
        // The first comment matches the server's first comment on a1, so the screen keeps the
        // server's order.
        assertEquals(server.comments("article/a1").get(0).get("text").asText(), ((Comment) items(comments).get(0)).text);
    }

    @Test
    public void anItemsListsShowWhatTheServerRelates() throws Exception {
        ApiObject lipstick = load("product/p2");
        // Each row is the intent, the item count to expect or -1 to skip the count, and the screen
        // title.
        Object[][] lists = {
                {ActionHelper.showReviews(lipstick), 3, "Reviews"},
                {ActionHelper.showRelatedProducts(lipstick), -1, "Related Products"},
                {ActionHelper.showRelatedPhotos(lipstick), 1, "Photos"},
                {ActionHelper.showRelatedVideos(lipstick), 1, "Videos"},
                {ActionHelper.showRelatedArticles(load("article/a1")), -1, "Related Articles"},
        };
        for (Object[] l : lists) {
            BFragmentActivity list = open((Intent) l[0]);
            waitFor(() -> items(list).size() > 0);
            if ((Integer) l[1] > 0) {
                // The title doubles as the failure message, naming which list failed.
                assertEquals(l[2].toString(), l[1], items(list).size());
            }
            assertEquals(l[2], String.valueOf(list.getSupportActionBar().getTitle()));
        }
    }
}
