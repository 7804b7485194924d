/*
 * Signs in with ProfileAreaViews, opens the chatbot screen, and checks the address its WebView
 * last loaded, which carries the user's id as a query parameter. It then downloads that page and
 * checks that it greets the user and names their class.
 */
package com.drarobex.notes.chatbot.ui.chatbotactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** F7: the chatbot, opened as the chats tab's button opens it, shows the logged-in user's page. */
public class ChatbotActivityTest extends AppTest {

    @Test
    public void showsTheChatbotPageOfTheLoggedInUser() throws Exception {
        ProfileAreaViews.signedIn("9800000003", "priya123");
        ChatbotActivity chatbot = Robolectric.buildActivity(ChatbotActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatbotActivity.class)).setup().get();

        String url = shadowOf((WebView) chatbot.findViewById(R.id.notes_chatbot_webview)).getLastLoadedUrl();
        assertEquals("https://app.notesapp.example/chatbot/?user=10003", url);
        // The page is read with java.net.URL, because Robolectric's WebView only records the
        // address it is given.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Hello Priya") && html.contains("Class 5A"));
        }
    }
}
