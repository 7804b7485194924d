/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import static standin.School.str;

/**
 * The requests of the profile, settings and smaller screens that the other handlers lack: a new
 * profile picture (MediaUploaderModel.uploadPersonEdit, a multipart post to /notesv3/operate whose
 * "data" part is the whole request and whose "file" part is the picture), the pictures themselves,
 * the chatbot page (the login's cboturl followed by the user id), the page the settings' internet
 * check asks for (http://www.google.com, on port 80) and a promo's redemption
 * (redeem_promo/v3.0 on the socket). Registered by {@link StandInServer}.
 */
final class ProfileRequests {

    /** The address the app's pictures and pages are served at. */
    static final String BASE = "https://app.notesapp.example";

    /** The last picture sent for each user, by user id. */
    private static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();
    /** The redemptions of each promo note, by note id: {user, name, mobile, message}. */
    private static final Map<String, List<JsonObject>> REDEMPTIONS = new ConcurrentHashMap<>();

    private ProfileRequests() {
    }

    static void register() {
        RestServlet.operation(RestServlet.ANY, "/notesv3/operate", "edit_user/v3.0", (req, school) -> {
            School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
            JsonObject data = School.parseObject(req.getParameter("data"));
            String edited = str(data, "user_edit_id");
            String userId = school.actingUser(login, edited == null ? req.getParameter("user_id") : edited);
            byte[] picture = picture(req);
            PICTURES.put(userId, picture);
            String url = BASE + "/notesv3/profilepic?user=" + userId + "&v=" + System.currentTimeMillis();
            JsonObject response = new JsonObject();
            response.addProperty("profilepicpath", url);
            response.add("user", school.setProfilePicture(userId, url));
            JsonObject body = new JsonObject();
            body.addProperty("request", "edit_user/v3.0");
            body.addProperty("requestid", req.getParameter("requestid"));
            body.addProperty("success", 1);
            body.add("response", response);
            return RestServlet.Reply.ok(body);
        });
        RestServlet.route(RestServlet.ANY, "/notesv3/profilepic", (req, school) -> {
            byte[] picture = req.getParameter("user") == null ? null : PICTURES.get(req.getParameter("user"));
            if (picture == null) {
                return new RestServlet.Reply(404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
            }
            return new RestServlet.Reply(200, picture[0] == (byte) 0x89 ? "image/png" : "image/jpeg", picture);
        });

        // the internet check of the settings' status check: any page answered
        RestServlet.route("www.google.com", "/", (req, school) -> new RestServlet.Reply(200, "text/html; charset=UTF-8",
                "<html><body>online</body></html>".getBytes(StandardCharsets.UTF_8)));

        // the chatbot: a page for the user whose id ends the address
        RestServlet.route(RestServlet.ANY, "/chatbot/", (req, school) -> {
            JsonArray ids = new JsonArray();
            ids.add(req.getParameter("user") == null ? "" : req.getParameter("user"));
            JsonArray found = school.usersDetail(ids);
            if (found.size() == 0) {
                return new RestServlet.Reply(404, "text/html; charset=UTF-8",
                        "<html><body><p>Please log in to the app first.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            }
            JsonObject user = found.get(0).getAsJsonObject();
            StringBuilder groups = new StringBuilder();
            for (JsonElement g : school.groupsFor(str(user, "id"), Long.MIN_VALUE)) {
                groups.append("<li>").append(escape(str(g.getAsJsonObject(), "name"))).append("</li>");
            }
            String page = "<html><head><title>School assistant</title></head><body>"
                    + "<h1>Hello " + escape(str(user, "fname")) + "</h1>"
                    + "<p>Ask me about your groups:</p><ul>" + groups + "</ul>"
                    + "<form method=\"get\"><input type=\"hidden\" name=\"user\" value=\"" + escape(str(user, "id"))
                    + "\"><input name=\"q\"><button>Send</button></form></body></html>";
            return new RestServlet.Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        });

        // a promo note's offer asked for: kept for the note's sender
        SocketHandler.on("redeem_promo/v3.0", true, c -> {
            String noteId = str(c.body, "noteid");
            School.Note promo = null;
            for (School.Note n : c.school.notesFor(c.user, Long.MIN_VALUE)) {
                if (n.id.equals(noteId)) {
                    promo = n;
                }
            }
            if (promo == null) {
                throw new School.Refusal(503, "no such promo for this user");
            }
            String name = str(c.body, "name");
            String mobile = str(c.body, "mobile");
            if (name == null || name.trim().isEmpty() || mobile == null || !mobile.trim().matches("\\+?[0-9]{10,15}")) {
                throw new School.Refusal(503, "a name and a valid mobile number are needed");
            }
            JsonObject redemption = new JsonObject();
            redemption.addProperty("user", c.user);
            redemption.addProperty("name", name.trim());
            redemption.addProperty("mobile", mobile.trim());
            redemption.addProperty("message", School.strOr(c.body, "message", ""));
            List<JsonObject> list = REDEMPTIONS.computeIfAbsent(promo.id, k -> new ArrayList<>());
            synchronized (list) {
                list.add(redemption);
            }
            StandInServer.log("[promo] " + promo.id + " of " + promo.composer + " redeemed by " + c.user);
            JsonObject r = new JsonObject();
            r.addProperty("noteid", promo.id);
            r.addProperty("sender", promo.composer);
            return r;
        });
    }

    /** The bytes of a JPEG or PNG picture part (a profile's or a group's); 503 for anything else. */
    static byte[] picture(HttpServletRequest req) throws IOException {
        Part part;
        try {
            part = req.getPart("file");
        } catch (ServletException | IllegalStateException notMultipart) {
            part = null;
        }
        if (part == null || part.getSize() == 0) {
            throw new School.Refusal(503, "no picture was sent");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = part.getInputStream()) {
            in.transferTo(out);
        }
        byte[] b = out.toByteArray();
        boolean jpeg = b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8;
        boolean png = b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        if (!jpeg && !png) {
            throw new School.Refusal(503, "the picture is not a JPEG or PNG image");
        }
        return b;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
