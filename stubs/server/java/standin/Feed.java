/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import static standin.School.str;
import static standin.School.strOr;

/**
 * The content feed (notes S6 J14 and 6.D): web pages at https://app.content.example/contentdata/
 * that the main screen's feed tab (ContentSharing) shows in a WebView. getStories lists the
 * school's stories (the "stories" of school.json), newest first, each marked new until the user
 * has read it; readstory shows one story and records that the user read it. Both take the login's
 * login_id and token as query parameters; a page asked without a valid pair says the session has
 * ended. Links in stories keep the app's conventions: click=1 is counted by the app, openhere=true
 * opens inside the feed.
 */
final class Feed {

    static final String HOST = "app.content.example";
    static final String BASE = "https://" + HOST + "/contentdata/";

    /** user id to the ids of the stories they have read. */
    private static final Map<String, Set<String>> READ = new ConcurrentHashMap<>();

    private Feed() {
    }

    static void register() {
        RestServlet.route(HOST, "/contentdata/getStories", Feed::stories);
        RestServlet.route(HOST, "/contentdata/readstory", Feed::story);
    }

    private static RestServlet.Reply stories(HttpServletRequest req, School school) {
        String user = viewer(req, school);
        if (user == null) {
            return ended();
        }
        String auth = auth(req);
        Set<String> read = READ.getOrDefault(user, new java.util.HashSet<>());
        StringBuilder html = new StringBuilder();
        html.append("<h1>Stories</h1>\n<ul class=\"stories\">\n");
        List<JsonObject> all = all(school);
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject s = all.get(i);
            String id = str(s, "id");
            html.append("<li id=\"story-").append(escape(id)).append("\"><a href=\"").append(BASE)
                    .append("readstory?storyid=").append(escape(id)).append("&amp;").append(escape(auth)).append("\">")
                    .append(escape(strOr(s, "title", ""))).append("</a>")
                    .append(read.contains(id) ? "" : " <span class=\"new\">New</span>")
                    .append("<p>").append(escape(strOr(s, "summary", ""))).append("</p></li>\n");
        }
        html.append("</ul>\n");
        if (all.isEmpty()) {
            html.append("<p>No stories yet.</p>\n");
        }
        return page(200, "Stories", html.toString());
    }

    private static RestServlet.Reply story(HttpServletRequest req, School school) {
        String user = viewer(req, school);
        if (user == null) {
            return ended();
        }
        String id = req.getParameter("storyid");
        for (JsonObject s : all(school)) {
            if (str(s, "id").equals(id)) {
                READ.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(id);
                String html = "<article id=\"story-" + escape(id) + "\">\n<h1>" + escape(strOr(s, "title", "")) + "</h1>\n"
                        + "<p class=\"date\">" + escape(strOr(s, "createdAt", "")) + "</p>\n"
                        // the body is the school's own HTML
                        + strOr(s, "body", "") + "\n</article>\n"
                        + "<p><a href=\"" + BASE + "getStories?" + escape(auth(req)) + "\">All stories</a></p>\n";
                return page(200, strOr(s, "title", ""), html);
            }
        }
        return page(404, "Not found", "<p>This story is no longer available.</p>\n");
    }

    /** The user of the login the page was asked with, or null when login_id and token do not match. */
    private static String viewer(HttpServletRequest req, School school) {
        try {
            return school.authorize(req.getParameter("token"), req.getParameter("login_id")).userId;
        } catch (School.Refusal r) {
            return null;
        }
    }

    private static String auth(HttpServletRequest req) {
        return "login_id=" + req.getParameter("login_id") + "&token=" + req.getParameter("token");
    }

    private static List<JsonObject> all(School school) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement stories = school.data.get("stories");
        if (stories != null && stories.isJsonArray()) {
            for (JsonElement e : stories.getAsJsonArray()) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static RestServlet.Reply ended() {
        return page(401, "Session ended", "<p>Your session has ended. Please open the app again.</p>\n");
    }

    private static RestServlet.Reply page(int status, String title, String content) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head>\n<body>\n" + content + "</body></html>\n";
        return RestServlet.Reply.content(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
