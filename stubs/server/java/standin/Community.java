/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import static standin.RestServlet.ANY;
import static standin.School.str;

/**
 * The community ("Knit", notes S7 1C and 6.3): /discussion/* and /community/* with JSON bodies
 * carrying loginid and token, on whichever of the app's hosts it names. It keeps the communities
 * and templates of school.json and the questions, answers, reads, upvotes, subscriptions and
 * attachments posted since; the leaderboard and profiles are computed from them. A question or
 * answer is approved at once in communities that approve automatically, else it waits (status 0)
 * and only its composer sees it. A user sees the questions of the communities they are in.
 */
final class Community {

    static final String ATTACHMENTS = "https://community.example/discussion/attachment/";
    private static final int PAGE = 10;
    private static final String[] IMAGES = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] DOCUMENTS = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"};
    private static final String[] TITLES = {"Rookie", "Quick Learner", "Skilled", "Seasoned Expert", "Genius"};
    private static final String[] BADGES = {"rookie", "quicklearner", "skilled", "seasonedexpert", "genius"};

    /** A question (parent null) or an answer. */
    static final class Item {
        String id, parent, composer, text, tags = "", templateId = "", rejectmsg;
        long capture;
        int status = 1;
        final List<String> communities = new ArrayList<>();
        final List<String> replies = new ArrayList<>();
        final List<String> attachments = new ArrayList<>();
        final Set<String> upvoters = new LinkedHashSet<>();
        final Set<String> readers = new LinkedHashSet<>();
        final Set<String> subscribers = new LinkedHashSet<>();
    }

    static final class Attachment {
        String id, name, ext, type;
        int attachtype;
        byte[] bytes;
    }

    private static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    private static final Map<String, Attachment> FILES = new LinkedHashMap<>();
    private static JsonObject data;
    private static long nextId = 400001, nextAttachment = 500001, lastCapture;

    private Community() {
    }

    static void register() {
        on("/discussion/getdiscussions", (school, user, in) -> feed(school, user, in, false));
        on("/discussion/getmydiscussions", (school, user, in) -> feed(school, user, in, true));
        on("/discussion/getdiscussion", (school, user, in) -> {
            JsonObject out = ok();
            out.add("discussion", questionJson(school, question(user, str(in, "discussionid")), user));
            return out;
        });
        on("/discussion/getreplies", Community::replies);
        on("/discussion/read", (school, user, in) -> {
            JsonElement ids = in.get("discussions");
            for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
                Item item = ITEMS.get(id.getAsString());
                if (item != null && visible(item, user)) {
                    item.readers.add(user);
                }
            }
            return ok();
        });
        on("/discussion/upvote", (school, user, in) -> {
            Item item = item(user, str(in, "discussionid"));
            if (!item.upvoters.remove(user)) {
                item.upvoters.add(user);
            }
            JsonObject out = ok();
            out.addProperty("upvote", item.upvoters.contains(user) ? 1 : 0);
            out.addProperty("upvotes", item.upvoters.size());
            return out;
        });
        on("/discussion/subscribe", (school, user, in) -> {
            Item item = question(user, str(in, "discussionid"));
            if (!item.subscribers.remove(user)) {
                item.subscribers.add(user);
            }
            JsonObject out = ok();
            out.addProperty("notify", item.subscribers.contains(user) ? 1 : 0);
            return out;
        });
        on("/discussion/postdiscussion", (school, user, in) -> postQuestion(school, user, in, new ArrayList<>()));
        on("/discussion/postreply", (school, user, in) -> postReply(school, user, in, new ArrayList<>()));
        multipart("/discussion/postdiscussionwithattachments", Community::postQuestion);
        multipart("/discussion/postreplywithattachments", Community::postReply);
        on("/community/getcommunities", (school, user, in) -> {
            long since = School.since(str(in, "lastsyncts"));
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("communities")) {
                JsonObject c = e.getAsJsonObject();
                if (isMember(c, user) && School.parseTs(str(c, "createdAt"), School.IST) > since) {
                    list.add(communityJson(c));
                }
            }
            JsonObject out = ok();
            out.add("communities", list);
            out.addProperty("lastsyncts", School.ts(System.currentTimeMillis()));
            return out;
        });
        on("/community/gettemplates", (school, user, in) -> {
            long since = School.since(str(in, "lastsyncts"));
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("templates")) {
                JsonObject t = e.getAsJsonObject();
                if (School.parseTs(str(t, "createdAt"), School.IST) > since) {
                    JsonObject o = new JsonObject();
                    for (String key : new String[]{"id", "name", "tag", "template"}) {
                        o.addProperty(key, str(t, key));
                    }
                    o.addProperty("type", School.intOr(t, "type", 1));
                    o.addProperty("isdeleted", false);
                    system(o, t);
                    list.add(o);
                }
            }
            JsonObject out = ok();
            out.add("templates", list);
            out.addProperty("lastsyncts", School.ts(System.currentTimeMillis()));
            return out;
        });
        on("/community/getmembers", (school, user, in) -> {
            JsonObject c = community(str(in, "communityid"));
            if (c == null || !isMember(c, user)) {
                throw new School.Refusal(503, "not a community of this user: " + str(in, "communityid"));
            }
            JsonArray members = new JsonArray();
            for (JsonElement m : c.getAsJsonArray("members")) {
                members.add(composerJson(school, m.getAsString()));
            }
            JsonObject out = ok();
            out.add("members", members);
            return out;
        });
        on("/community/getleaders", (school, user, in) -> {
            Set<String> people = new LinkedHashSet<>();
            for (JsonElement e : data.getAsJsonArray("communities")) {
                if (isMember(e.getAsJsonObject(), user)) {
                    for (JsonElement m : e.getAsJsonObject().getAsJsonArray("members")) {
                        people.add(m.getAsString());
                    }
                }
            }
            List<String> ranked = new ArrayList<>(people);
            ranked.sort(Comparator.comparingInt((String id) -> -points(id)).thenComparing(id -> id));
            JsonArray result = new JsonArray();
            for (int i = 0; i < ranked.size(); i++) {
                JsonObject leader = composerJson(school, ranked.get(i));
                leader.remove("badges");
                leader.addProperty("points", points(ranked.get(i)));
                leader.addProperty("rank", i + 1);
                leader.addProperty("title", TITLES[level(ranked.get(i)) - 1]);
                result.add(leader);
            }
            JsonObject out = ok();
            out.add("result", result);
            return out;
        });
        on("/community/getprofile", (school, user, in) -> {
            JsonObject profile = composerJson(school, user);
            profile.remove("badges");
            int[] counts = counts(user);
            profile.addProperty("title", TITLES[level(user) - 1]);
            profile.addProperty("titlevalue", level(user));
            profile.addProperty("points", points(user));
            profile.addProperty("questions", counts[0]);
            profile.addProperty("answers", counts[1]);
            profile.addProperty("upvotes", counts[2]);
            profile.addProperty("rejected", counts[3]);
            JsonObject out = ok();
            out.add("result", profile);
            return out;
        });
        RestServlet.route(ANY, "/knowyourbadge", (req, school) -> {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Know your badge"
                    + "</title></head><body><h1>Know your badge</h1><p>Points: a question 5, an answer 10, an upvote received 2.</p><ol>");
            int[] from = {0, 50, 100, 200, 400};
            for (int i = 0; i < TITLES.length; i++) {
                html.append("<li>").append(TITLES[i]).append(": from ").append(from[i]).append(" points</li>");
            }
            html.append("</ol></body></html>");
            return RestServlet.Reply.content(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
        });
        RestServlet.route(ANY, "/discussion/attachment/", (req, school) -> {
            String path = req.getRequestURI();
            Attachment a;
            synchronized (Community.class) {
                load(school);
                a = FILES.get(path.substring(path.lastIndexOf('/') + 1));
            }
            if (a == null || a.bytes == null) {
                return RestServlet.Reply.content(404, "text/plain; charset=UTF-8", "no such attachment".getBytes(StandardCharsets.UTF_8));
            }
            return RestServlet.Reply.content(200, a.type, a.bytes);
        });
    }

    // ---------------------------------------------------------------- requests

    interface Handler {
        JsonObject handle(School school, String user, JsonObject body);
    }

    interface UploadHandler {
        JsonObject handle(School school, String user, JsonObject body, List<Part> files);
    }

    /** A JSON-body request: loginid and token checked, then the handler runs on the community's data. */
    private static void on(String path, Handler handler) {
        RestServlet.route(ANY, path, (req, school) -> {
            JsonObject in = School.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            String user = school.authorize(str(in, "token"), str(in, "loginid")).userId;
            synchronized (Community.class) {
                load(school);
                return RestServlet.Reply.ok(handler.handle(school, user, in));
            }
        });
    }

    /** A multipart request: part "json" as the body, files in the parts "attachments[]". */
    private static void multipart(String path, UploadHandler handler) {
        RestServlet.route(ANY, path, (req, school) -> {
            req.setAttribute(org.eclipse.jetty.server.Request.MULTIPART_CONFIG_ELEMENT,
                    new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            List<Part> files = new ArrayList<>();
            JsonObject in;
            try {
                Part json = req.getPart("json");
                in = School.parseObject(json == null ? null : new String(json.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                for (Part part : req.getParts()) {
                    if (part.getName().equals("attachments[]")) {
                        files.add(part);
                    }
                }
            } catch (ServletException e) {
                throw new School.Refusal(503, "not a multipart request: " + e.getMessage());
            }
            String user = school.authorize(str(in, "token"), str(in, "loginid")).userId;
            synchronized (Community.class) {
                load(school);
                return RestServlet.Reply.ok(handler.handle(school, user, in, files));
            }
        });
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("response_code", 200);
        return out;
    }

    /** The feed (questions of the user's communities) or the user's own questions, newest first, a page after timestamp. */
    private static JsonObject feed(School school, String user, JsonObject in, boolean mine) {
        String timestamp = str(in, "timestamp");
        long before = timestamp == null || timestamp.equals("-1") ? Long.MAX_VALUE : School.parseTs(timestamp, School.IST);
        List<Item> questions = new ArrayList<>();
        for (Item item : ITEMS.values()) {
            if (item.parent == null && item.capture < before && (mine ? item.composer.equals(user) : visible(item, user))) {
                questions.add(item);
            }
        }
        questions.sort(Comparator.comparingLong((Item i) -> -i.capture));
        JsonArray page = new JsonArray();
        for (Item q : questions.subList(0, Math.min(PAGE, questions.size()))) {
            page.add(questionJson(school, q, user));
        }
        JsonObject out = ok();
        out.add("discussions", page);
        return out;
    }

    /** The answers of a question after the timestamp (the capture time of the last one the app has), oldest first. */
    private static JsonObject replies(School school, String user, JsonObject in) {
        Item question = question(user, str(in, "discussionid"));
        String timestamp = str(in, "timestamp");
        long after = timestamp == null || timestamp.equals("-1") ? Long.MIN_VALUE : School.parseTs(timestamp, School.IST);
        JsonArray page = new JsonArray();
        for (Item answer : visibleReplies(question, user)) {
            if (answer.capture > after && page.size() < PAGE) {
                page.add(answerJson(school, answer, user));
            }
        }
        JsonObject out = ok();
        out.add("replies", page);
        return out;
    }

    private static JsonObject postQuestion(School school, String user, JsonObject in, List<Part> files) {
        String text = School.strOr(in, "text", "").trim();
        if (text.isEmpty()) {
            throw new School.Refusal(503, "a question needs text");
        }
        JsonElement ids = in.get("communities");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new School.Refusal(503, "a question goes to at least one community");
        }
        String templateId = School.strOr(in, "templateid", "");
        if (!templateId.isEmpty() && template(templateId) == null) {
            throw new School.Refusal(503, "no such template: " + templateId);
        }
        Item q = new Item();
        boolean approved = true;
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject c = community(id.getAsString());
            if (c == null || !isMember(c, user)) {
                throw new School.Refusal(503, "not a community of this user: " + id.getAsString());
            }
            approved &= School.boolOr(c, "autoapproval", false);
            q.communities.add(id.getAsString());
        }
        String key = "postdiscussion|" + str(in, "requestid");
        Item given = posted(user, key);
        if (given != null) {
            return postedReply("discussion", questionJson(school, given, user));
        }
        List<Attachment> attachments = attachments(school, files);
        q.id = String.valueOf(nextId++);
        q.composer = user;
        q.text = text;
        q.tags = School.strOr(in, "tags", "");
        q.templateId = templateId;
        q.status = approved ? 1 : 0;
        q.capture = stamp();
        if (School.intOr(in, "notifycomposer", 0) == 1) {
            q.subscribers.add(user);
        }
        keep(q, attachments, key);
        return postedReply("discussion", questionJson(school, q, user));
    }

    private static JsonObject postReply(School school, String user, JsonObject in, List<Part> files) {
        Item q = question(user, str(in, "discussionid"));
        String text = School.strOr(in, "text", "").trim();
        if (text.isEmpty()) {
            throw new School.Refusal(503, "an answer needs text");
        }
        if (q.status != 1) {
            throw new School.Refusal(503, "the question is not open for answers");
        }
        String key = "postreply|" + str(in, "requestid");
        Item given = posted(user, key);
        if (given != null) {
            return postedReply("reply", answerJson(school, given, user));
        }
        if (q.replies.size() >= replyLimit(school)) {
            throw new School.Refusal(503, "the question takes no more answers");
        }
        List<Attachment> attachments = attachments(school, files);
        Item a = new Item();
        a.id = String.valueOf(nextId++);
        a.parent = q.id;
        a.composer = user;
        a.text = text;
        a.communities.addAll(q.communities);
        boolean approved = true;
        for (String id : q.communities) {
            approved &= School.boolOr(community(id), "autoapproval", false);
        }
        a.status = approved ? 1 : 0;
        a.capture = stamp();
        keep(a, attachments, key);
        q.replies.add(a.id);
        return postedReply("reply", answerJson(school, a, user));
    }

    private static final Map<String, String> POSTED = new LinkedHashMap<>();

    /** The item a user already posted under this requestid (a resent request), or null. */
    private static Item posted(String user, String key) {
        String id = POSTED.get(user + "|" + key);
        return id == null ? null : ITEMS.get(id);
    }

    private static void keep(Item item, List<Attachment> attachments, String key) {
        for (Attachment a : attachments) {
            FILES.put(a.id, a);
            item.attachments.add(a.id);
        }
        ITEMS.put(item.id, item);
        POSTED.put(item.composer + "|" + key, item.id);
    }

    private static JsonObject postedReply(String key, JsonObject item) {
        JsonObject response = new JsonObject();
        response.add(key, item);
        JsonObject out = ok();
        out.add("response", response);
        return out;
    }

    /** The uploaded files as attachments: within the community's limit, each an image or a document. */
    private static List<Attachment> attachments(School school, List<Part> files) {
        if (files.size() > School.intOr(data, "attachmentsLimit", 1)) {
            throw new School.Refusal(503, "too many attachments");
        }
        List<Attachment> out = new ArrayList<>();
        for (Part part : files) {
            String name = part.getSubmittedFileName() == null ? "attachment" : part.getSubmittedFileName();
            Attachment a = attachment(String.valueOf(nextAttachment++), name);
            try (InputStream bytes = part.getInputStream()) {
                a.bytes = bytes.readAllBytes();
            } catch (IOException e) {
                throw new School.Refusal(503, "unreadable attachment " + name);
            }
            out.add(a);
        }
        return out;
    }

    /** An attachment of a known kind (an image or a document) by its file name; 503 for any other. */
    private static Attachment attachment(String id, String name) {
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        boolean image = List.of(IMAGES).contains(ext);
        if (!image && !List.of(DOCUMENTS).contains(ext)) {
            throw new School.Refusal(503, "this kind of file cannot be attached: " + name);
        }
        Attachment a = new Attachment();
        a.id = id;
        a.name = name;
        a.ext = ext;
        a.attachtype = image ? 1 : 2;
        a.type = image ? "image/" + (ext.equals("jpg") ? "jpeg" : ext) : ext.equals("pdf") ? "application/pdf"
                : ext.equals("txt") ? "text/plain" : "application/octet-stream";
        return a;
    }

    // ---------------------------------------------------------------- rules and shapes

    /** The community's data from school.json and its seeded discussions, read once. */
    private static void load(School school) {
        if (data != null) {
            return;
        }
        data = section(school);
        JsonArray seeded = data.has("discussions") ? data.getAsJsonArray("discussions") : new JsonArray();
        for (JsonElement e : seeded) {
            JsonObject o = e.getAsJsonObject();
            Item q = seed(o, null);
            for (JsonElement id : o.getAsJsonArray("communities")) {
                q.communities.add(id.getAsString());
            }
            q.tags = School.strOr(o, "tags", "");
            for (JsonElement r : o.has("replies") ? o.getAsJsonArray("replies") : new JsonArray()) {
                Item a = seed(r.getAsJsonObject(), q.id);
                a.communities.addAll(q.communities);
                q.replies.add(a.id);
            }
        }
    }

    private static Item seed(JsonObject o, String parent) {
        Item item = new Item();
        item.id = str(o, "id");
        item.parent = parent;
        item.composer = str(o, "composer");
        item.text = str(o, "text");
        item.status = School.intOr(o, "status", 1);
        item.rejectmsg = str(o, "rejectmsg");
        item.capture = School.parseTs(str(o, "createdAt"), School.IST);
        for (JsonElement e : o.has("attachments") ? o.getAsJsonArray("attachments") : new JsonArray()) {
            JsonObject f = e.getAsJsonObject();
            Attachment a = attachment(str(f, "id"), str(f, "name"));
            a.bytes = f.has("base64") ? Base64.getDecoder().decode(str(f, "base64"))
                    : f.has("text") ? str(f, "text").getBytes(StandardCharsets.UTF_8) : null;
            FILES.put(a.id, a);
            item.attachments.add(a.id);
            nextAttachment = Math.max(nextAttachment, Long.parseLong(a.id) + 1);
        }
        ITEMS.put(item.id, item);
        nextId = Math.max(nextId, Long.parseLong(item.id) + 1);
        return item;
    }

    private static JsonObject section(School school) {
        return school.section("community");
    }

    private static JsonObject community(String id) {
        for (JsonElement e : data.getAsJsonArray("communities")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject template(String id) {
        for (JsonElement e : data.getAsJsonArray("templates")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isMember(JsonObject community, String user) {
        for (JsonElement m : community.getAsJsonArray("members")) {
            if (m.getAsString().equals(user)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inCommunities(Item item, String user) {
        for (String id : item.communities) {
            JsonObject c = community(id);
            if (c != null && isMember(c, user)) {
                return true;
            }
        }
        return false;
    }

    /** Approved items of the user's communities, and the user's own whatever their status. */
    private static boolean visible(Item item, String user) {
        return item.composer.equals(user) || (item.status == 1 && inCommunities(item, user));
    }

    /** A question the user may see; 503 otherwise. */
    private static Item question(String user, String id) {
        Item item = id == null ? null : ITEMS.get(id);
        if (item == null || item.parent != null || !visible(item, user)) {
            throw new School.Refusal(503, "no such question: " + id);
        }
        return item;
    }

    /** A question or answer the user may see; 503 otherwise. */
    private static Item item(String user, String id) {
        Item item = id == null ? null : ITEMS.get(id);
        if (item == null || !visible(item, user)) {
            throw new School.Refusal(503, "no such discussion: " + id);
        }
        return item;
    }

    private static List<Item> visibleReplies(Item question, String user) {
        List<Item> out = new ArrayList<>();
        for (String id : question.replies) {
            Item a = ITEMS.get(id);
            if (visible(a, user)) {
                out.add(a);
            }
        }
        return out;
    }

    private static int replyLimit(School school) {
        return School.intOr(data, "replyLimit", 10);
    }

    /** A capture time one second after the last at least, so paging by capture time misses nothing. */
    private static long stamp() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        lastCapture = Math.max(now, lastCapture + 1000);
        return lastCapture;
    }

    /** {approved questions, approved answers, upvotes received, rejected items} of a user. */
    private static int[] counts(String user) {
        int[] counts = new int[4];
        for (Item item : ITEMS.values()) {
            if (!item.composer.equals(user)) {
                continue;
            }
            if (item.status == 1) {
                counts[item.parent == null ? 0 : 1]++;
                counts[2] += item.upvoters.size();
            } else if (item.status == 2) {
                counts[3]++;
            }
        }
        return counts;
    }

    private static int points(String user) {
        int[] counts = counts(user);
        return counts[0] * 5 + counts[1] * 10 + counts[2] * 2;
    }

    /** 1 to 5 (bronze to platinum) at 0, 50, 100, 200 and 400 points. */
    private static int level(String user) {
        int points = points(user);
        return points >= 400 ? 5 : points >= 200 ? 4 : points >= 100 ? 3 : points >= 50 ? 2 : 1;
    }

    private static JsonObject composerJson(School school, String userId) {
        School.User u = school.user(userId);
        JsonObject o = new JsonObject();
        o.addProperty("fname", u == null ? "User" : (u.fname + " " + u.lname).trim());
        o.addProperty("profilepicpath", u == null ? "" : u.profilepicpath);
        o.addProperty("profilepicpathcdn", u == null ? "" : u.profilepicpath);
        o.addProperty("badges", BADGES[level(userId) - 1]);
        return o;
    }

    private static void system(JsonObject o, JsonObject source) {
        o.addProperty("systemCreatedBy", str(source, "createdBy"));
        o.addProperty("systemUpdatedBy", str(source, "createdBy"));
        o.addProperty("systemCreatedAt", str(source, "createdAt"));
        o.addProperty("systemUpdatedAt", str(source, "createdAt"));
    }

    private static JsonObject communityJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(c, "id"));
        o.addProperty("name", str(c, "name"));
        o.addProperty("desc", School.strOr(c, "desc", ""));
        o.addProperty("isdeleted", false);
        o.addProperty("ctype", School.intOr(c, "ctype", 1));
        o.addProperty("autoapproval", School.boolOr(c, "autoapproval", false));
        system(o, c);
        return o;
    }

    private static JsonArray attachmentsJson(Item item) {
        JsonArray out = new JsonArray();
        for (String id : item.attachments) {
            Attachment a = FILES.get(id);
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("ext", a.ext);
            o.addProperty("type", a.type);
            o.addProperty("name", a.name);
            o.addProperty("size", a.bytes == null ? 0 : a.bytes.length);
            o.addProperty("mmpath", "community/" + a.id + "." + a.ext);
            o.addProperty("relpath", ATTACHMENTS + a.id);
            o.addProperty("attachtype", a.attachtype);
            out.add(o);
        }
        return out;
    }

    /** The fields questions and answers share, as the viewer sees them. */
    private static JsonObject itemJson(School school, Item item, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.id);
        o.addProperty("text", item.text);
        o.addProperty("capturetime", School.ts(item.capture));
        o.addProperty("upvote", item.upvoters.contains(viewer) ? 1 : 0);
        o.addProperty("downvote", 0);
        o.addProperty("read", item.readers.contains(viewer) ? 1 : 0);
        o.addProperty("ismine", item.composer.equals(viewer) ? 1 : 0);
        if (item.rejectmsg != null) {
            o.addProperty("rejectmsg", item.rejectmsg);
        }
        o.add("attachments", attachmentsJson(item));
        o.addProperty("status", item.status);
        o.addProperty("upvotes", item.upvoters.size());
        o.addProperty("downvotes", 0);
        o.add("composer", composerJson(school, item.composer));
        return o;
    }

    private static JsonObject answerJson(School school, Item answer, String viewer) {
        return itemJson(school, answer, viewer);
    }

    /** A question with its first answer (the feed's preview; the thread pages the rest after it). */
    private static JsonObject questionJson(School school, Item q, String viewer) {
        JsonObject o = itemJson(school, q, viewer);
        o.addProperty("tags", q.tags);
        List<Item> answers = visibleReplies(q, viewer);
        JsonArray replies = new JsonArray();
        if (!answers.isEmpty()) {
            replies.add(answerJson(school, answers.get(0), viewer));
        }
        o.add("replies", replies);
        JsonArray communities = new JsonArray();
        for (String id : q.communities) {
            communities.add(communityJson(community(id)));
        }
        o.add("communities", communities);
        o.addProperty("notify", q.subscribers.contains(viewer) ? 1 : 0);
        o.addProperty("readcount", q.readers.size());
        o.addProperty("repliescount", answers.size());
        o.addProperty("viewsOn", School.intOr(data, "viewsOn", 1));
        o.addProperty("replyLimit", replyLimit(school));
        return o;
    }
}
