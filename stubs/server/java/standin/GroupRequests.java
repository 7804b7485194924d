/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
            byte[] picture = ProfileRequests.picture(req);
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
}
