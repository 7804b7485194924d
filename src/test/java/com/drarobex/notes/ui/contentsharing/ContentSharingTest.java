/*
 * Robolectric test of the main screen's feed tab for a signed-in parent: it finds the tab by
 * title, reads the URL the ContentSharing fragment's WebView was asked to load, and fetches the
 * pages over HTTP itself because the test WebView only records URLs. It then calls the fragment's
 * WebViewClient by hand, as a WebView would on a tap and on load end, to check that a story opens
 * in the same WebView, that the unread count is cleared, and that an openhere=true link goes to
 * the second WebView.
 */
package com.drarobex.notes.ui.contentsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.google.android.material.tabs.TabLayout;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * D12: the feed tab of the main screen (parents have the feed module) loads the school's stories
 * from the stand-in in its WebView; a story opens in place and marks the feed read; a link marked
 * openhere=true opens inside the feed. The WebView of the test host records what it is asked to
 * load, so the pages themselves are fetched here as the WebView would fetch them.
 */
public class ContentSharingTest extends AppTest {

    /**
     * The application context is what NoteUtils reads the stored login id, token and unread count
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A plain GET whose body is returned whatever the HTTP status, since send does not throw on an
     * error status.
     */
    private static String fetch(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void theFeedTabShowsTheSchoolsStoriesAndOpensOne() throws Exception {
        Intent main = SignIn.as("9800000003", "priya123");
        NoteListActivity home = Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
        // idle runs the main screen's queued work so the tab layout can start filling in.
        idle();
        TabLayout tabs = home.findViewById(R.id.note_list_tablayout);
        // A one-element array lets the lambda set the found tab; when several titles match, the
        // last one found is kept.
        TabLayout.Tab[] fuze = new TabLayout.Tab[1];
        waitFor("the feed tab", 30, () -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // String.valueOf turns a null tab text into "null", so startsWith does not throw;
                // the prefix test also matches titles with more text after the name.
                if (String.valueOf(tabs.getTabAt(i).getText()).startsWith("Fuze")) {
                    fuze[0] = tabs.getTabAt(i);
                }
            }
            return fuze[0] != null;
        });

        fuze[0].select();
        idle();

        // The loop keeps the last ContentSharing among the attached fragments; without one, the
        // lookup on the next lines throws.
        ContentSharing feed = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContentSharing) {
                feed = (ContentSharing) f;
            }
        }
        WebView web = feed.getView().findViewById(R.id.feed_web_view);
        String stories = shadowOf(web).getLastLoadedUrl();
        // The feed URL must carry this user's login id and token as query parameters, in that
        // order.
        assertEquals("https://app.content.example/contentdata/getStories?login_id=" + NoteUtils.getLoginId(app)
                + "&token=" + NoteUtils.getToken(app), stories);
        String list = fetch(stories);
        assertTrue(list.indexOf("Library week") < list.indexOf("Our science fair"));
        // The group captures the first href whose value contains storyid=502, read from the
        // fetched story list.
        Matcher link = Pattern.compile("href=\"([^\"]*storyid=502[^\"]*)\"").matcher(list);
        assertTrue(link.find());
        // In the HTML the ampersands are escaped, so they are unescaped to get the URL a WebView
        // would request.
        String story = link.group(1).replace("&amp;", "&");

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling shouldOverrideUrlLoading stands for a tap on the link; the client is expected to
        // load it in the same WebView.
        client.shouldOverrideUrlLoading(web, story);
        assertEquals(story, shadowOf(web).getLastLoadedUrl());
        assertTrue(fetch(story).contains("Every class visits the library this week."));
        // onPageFinished on the story page is what clears the unread count, checked through
        // NoteUtils.
        client.onPageFinished(web, story);
        assertEquals("0", NoteUtils.getFeedUnreadCount(app));
        // (?s) lets the pattern span newlines; the match fails unless story 502's link is followed
        // by a "new" span, so after the read it must not match.
        assertFalse(fetch(stories).matches("(?s).*story-502\"><a[^<]*</a> <span class=\"new\">.*"));

        // A link with openhere=true makes the client show third_part_view and load the link in its
        // own WebView.
        client.shouldOverrideUrlLoading(web, "https://www.example.org/reading-list?openhere=true");
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.third_part_view).getVisibility());
        assertEquals("https://www.example.org/reading-list?openhere=true",
                shadowOf((WebView) feed.getView().findViewById(R.id.third_part_links_webview)).getLastLoadedUrl());
    }
}
