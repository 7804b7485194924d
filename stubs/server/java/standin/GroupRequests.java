/*
 * Stand-in for the app's backend, which cannot be had here (GUIDE decision 6). Not part of the
 * app: a small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import static standin.School.str;

/**
 * The group screens' requests the other handlers lack: a group's new picture
 * (MediaUploaderModel.uploadGroupUpdate, a multipart post to /notesv3/operate whose "data" part is
 * the whole request, with group_id, and whose "file" part is the picture) and the picture itself
 * at the address given back. Only a group admin may change it; the members get the new picture
 * with their next group sync. Registered by {@link StandInServer}.
 */
final class GroupRequests {

    /** The address the group pictures are given under. */
    static final String BASE = "https://app.notesapp.example";

    /** The last picture sent for each group, by group id. */
    static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();

    private GroupRequests() {
    }

    static void register() {
        RestServlet.operation(RestServlet.ANY, "/notesv3/operate", "update_group/v3.0", (req, school) -> {
            School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
            String actor = school.actingUser(login, req.getParameter("user_id"));
            String groupId = str(School.parseObject(req.getParameter("data")), "group_id");
            byte[] picture = picture(req);
            String url = BASE + "/notesv3/grouppic?group=" + groupId + "&v=" + System.currentTimeMillis();
            JsonObject response = new JsonObject();
            response.add("group", school.setGroupPicture(actor, groupId, url));
            PICTURES.put(groupId, picture);
            JsonObject body = new JsonObject();
            body.addProperty("request", "update_group/v3.0");
            body.addProperty("requestid", req.getParameter("requestid"));
            body.addProperty("success", 1);
            body.add("response", response);
            return RestServlet.Reply.ok(body);
        });
        RestServlet.route(RestServlet.ANY, "/notesv3/grouppic", (req, school) -> {
            byte[] picture = req.getParameter("group") == null ? null : PICTURES.get(req.getParameter("group"));
            if (picture == null) {
                return new RestServlet.Reply(404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
            }
            return new RestServlet.Reply(200, picture[0] == (byte) 0x89 ? "image/png" : "image/jpeg", picture);
        });
    }

    /** The bytes of a JPEG or PNG picture part; 503 for anything else. */
    private static byte[] picture(HttpServletRequest req) throws IOException {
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
}
