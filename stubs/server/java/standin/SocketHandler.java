/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static standin.School.str;

/**
 * The JSON WebSocket at /wss2/ (UoloWebSocketClient and the login presenter). Each text frame is
 * one request: {token, user_id, requestid, login_id, version, src, deviceuniqid, request, ...}.
 * Each gets one reply echoing request and requestid, with success 1 and a "response", or success 0
 * with a response_code (502 for a token that is not valid). new_token/v3.0 is the one request
 * answered for a refused token. State-changing requests are answered once per login and requestid:
 * the app resends unanswered frames, and a resend gets the first answer again.
 * Area handlers add requests with {@link #on}.
 */
@WebSocket(maxTextMessageSize = 8 * 1024 * 1024)
public final class SocketHandler {

    /** One request of a logged-in user, after its token was checked. */
    public static final class Call {
        public final School school;
        public final School.Login login;
        /** the user the request acts for: the login's user or one of their children */
        public final String user;
        public final JsonObject body;
        /** fields to put at the top level of the reply, beside request and requestid */
        public final JsonObject top = new JsonObject();

        Call(School school, School.Login login, String user, JsonObject body) {
            this.school = school;
            this.login = login;
            this.user = user;
            this.body = body;
        }
    }

    /** Handles one request; returns the reply's "response" object or throws a Refusal. */
    public interface Action {
        JsonObject handle(Call call);
    }

    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<>();
    private static final Set<String> ONCE = ConcurrentHashMap.newKeySet();

    /** Registers a request; once = a state-changing one, answered once per login and requestid. */
    public static void on(String request, boolean once, Action action) {
        ACTIONS.put(request, action);
        if (once) {
            ONCE.add(request);
        }
    }

    /** The servlet Jetty upgrades to this WebSocket. */
    public static final class Servlet extends WebSocketServlet {
        private static final long serialVersionUID = 1L;

        private final School school;

        public Servlet(School school) {
            this.school = school;
        }

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(3600_000L);
            factory.getPolicy().setMaxTextMessageSize(8 * 1024 * 1024);
            factory.setCreator((request, response) -> new SocketHandler(school));
        }
    }

    private final School school;

    SocketHandler(School school) {
        this.school = school;
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        StandInServer.log("[ws] connected " + session.getUpgradeRequest().getHost() + " " + session.getRemoteAddress());
    }

    @OnWebSocketClose
    public void onClose(Session session, int code, String reason) {
        StandInServer.log("[ws] closed " + code + (reason == null ? "" : " " + reason));
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String text) {
        JsonObject in;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) {
                StandInServer.log("[ws] ignored a frame that is not a JSON object");
                return;
            }
            in = e.getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.log("[ws] ignored a frame that is not JSON");
            return;
        }
        String request = str(in, "request");
        if (request == null) {
            StandInServer.log("[ws] ignored a frame without request");
            return;
        }
        JsonObject reply = answer(request, in);
        StandInServer.log("[ws] " + request + " #" + str(in, "requestid") + " login " + str(in, "login_id")
                + " -> " + (reply.get("success").getAsInt() == 1 ? "ok" : "refused " + reply.get("response_code")
                + (reply.has("errmsg") ? " (" + str(reply, "errmsg") + ")" : "")));
        synchronized (this) {
            try {
                session.getRemote().sendString(School.GSON.toJson(reply));
            } catch (IOException e) {
                StandInServer.log("[ws] could not send the reply: " + e);
            }
        }
    }

    private JsonObject answer(String request, JsonObject in) {
        JsonElement requestId = in.get("requestid");
        School.Login login = null;
        String key = request + "|" + (requestId == null ? "" : requestId.toString());
        boolean once = ONCE.contains(request);
        try {
            if (request.equals("new_token/v3.0")) {
                String token = school.renewToken(str(in, "login_id"), str(in, "token"), str(in, "user_id"));
                JsonObject response = new JsonObject();
                response.addProperty("newtoken", token);
                return envelope(request, requestId, response, null);
            }
            login = school.authorize(str(in, "token"), str(in, "login_id"));
            String user = school.actingUser(login, str(in, "user_id"));
            Action action = ACTIONS.get(request);
            if (action == null) {
                throw new School.Refusal(501, "unknown request " + request);
            }
            if (once) {
                JsonObject given = school.replyGiven(login, key);
                if (given != null) {
                    return given;
                }
            }
            Call call = new Call(school, login, user, in);
            JsonObject reply = envelope(request, requestId, action.handle(call), call.top);
            if (once) {
                school.rememberReply(login, key, reply);
            }
            return reply;
        } catch (RuntimeException e) {
            School.Refusal r = e instanceof School.Refusal ? (School.Refusal) e
                    : new School.Refusal(503, "incorrect data: " + e);
            JsonObject reply = new JsonObject();
            reply.addProperty("request", request);
            if (requestId != null) {
                reply.add("requestid", requestId);
            }
            reply.addProperty("success", 0);
            reply.addProperty("response_code", r.code);
            reply.addProperty("errmsg", r.getMessage());
            if (once && login != null && r.code != 502) {
                school.rememberReply(login, key, reply);
            }
            return reply;
        }
    }

    private static JsonObject envelope(String request, JsonElement requestId, JsonObject response, JsonObject top) {
        JsonObject reply = new JsonObject();
        reply.addProperty("request", request);
        if (requestId != null) {
            reply.add("requestid", requestId);
        }
        reply.addProperty("success", 1);
        if (top != null) {
            for (Map.Entry<String, JsonElement> e : top.entrySet()) {
                reply.add(e.getKey(), e.getValue());
            }
        }
        reply.add("response", response == null ? new JsonObject() : response);
        return reply;
    }

    private static JsonObject object(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e != null && e.isJsonPrimitive()) {
            e = School.parseObject(e.getAsString());
        }
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                e = JsonParser.parseString(e.getAsString());
            } catch (RuntimeException ex) {
                e = null;
            }
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static JsonArray notes(School school, List<School.Note> notes, String viewer) {
        JsonArray out = new JsonArray();
        for (School.Note n : notes) {
            out.add(school.noteJson(n, viewer));
        }
        return out;
    }

    static {
        // the first sync: groups, their members, notes, device details
        on("mygroups/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            r.add("groups", c.school.groupsFor(c.user, Long.MIN_VALUE));
            r.addProperty("syncts", School.ts(System.currentTimeMillis()));
            return r;
        });
        on("get_updated_groups/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            r.add("groups", c.school.groupsFor(c.user, School.since(str(c.body, "lastsyncts"))));
            r.addProperty("syncts", School.ts(System.currentTimeMillis()));
            r.addProperty("more", 0);
            return r;
        });
        on("group_details/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            r.add("group", c.school.groupDetails(c.user, str(c.body, "group_id")));
            return r;
        });
        on("multiple_groups_details/v3.0", false, c -> {
            JsonArray groups = new JsonArray();
            for (String id : School.strOr(c.body, "group_ids", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    try {
                        groups.add(c.school.groupDetails(c.user, id.trim()));
                    } catch (School.Refusal unknown) {
                        // a group the user cannot see is left out
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.add("groups", groups);
            return r;
        });
        on("usersdetail/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            r.add("users", c.school.usersDetail(array(c.body, "userids")));
            r.addProperty("syncts", School.ts(System.currentTimeMillis()));
            return r;
        });
        on("get_updated_users/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            r.add("users", c.school.updatedUsers(c.user, School.since(str(c.body, "lastsyncts"))));
            r.addProperty("syncts", School.ts(System.currentTimeMillis()));
            r.addProperty("more", 0);
            return r;
        });
        on("refresh_me/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            r.add("data", c.school.loginData(c.login));
            return r;
        });
        on("notes/v3.2", false, c -> {
            String syncts = School.ts(System.currentTimeMillis());
            long since = School.since(str(c.body, "lastsyncts"));
            JsonObject r = new JsonObject();
            r.add("notes", notes(c.school, c.school.notesFor(c.user, since), c.user));
            r.add("schedulednotes", notes(c.school, c.school.pendingScheduled(c.user), c.user));
            JsonObject changes = c.school.noteChanges(c.user, since);
            for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                r.add(e.getKey(), e.getValue());
            }
            // the login presenter reads onetoone beside "response", the socket client inside it
            c.top.add("onetoone", changes.get("onetoone"));
            r.addProperty("syncts", syncts);
            r.addProperty("more", 0);
            return r;
        });
        on("updatedevicedetail/v3.0", true, c -> {
            c.school.updateDevice(c.login, object(c.body, "deviceinfo"));
            return new JsonObject();
        });

        // notes
        on("compose_note/v3.0", false, c -> {
            School.Note n = c.school.compose(c.user, str(c.body, "requestid"), object(c.body, "note"));
            JsonObject r = new JsonObject();
            JsonArray sent = new JsonArray();
            JsonArray scheduled = new JsonArray();
            (n.scheduledAt == null ? sent : scheduled).add(c.school.noteJson(n, c.user));
            r.add("notes", sent);
            if (scheduled.size() > 0) {
                r.add("schedulednotes", scheduled);
            }
            return r;
        });
        on("duplicate_note/v3.0", false, c -> {
            String lid = str(c.body, "lid");
            School.Note n = c.school.findComposed(c.user, str(c.body, "previousrequestid"), lid);
            c.top.addProperty("lid", lid == null ? "" : lid);
            JsonArray data = new JsonArray();
            if (n != null) {
                data.add(c.school.noteJson(n, c.user));
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            return r;
        });
        on("update_notes/v3.1", true, c -> {
            JsonObject r = new JsonObject();
            r.add("notes", c.school.updateNotes(c.user, array(c.body, "notes"), str(c.body, "timezone")));
            return r;
        });
        on("notes_stat/v3.0", false, c -> {
            JsonObject r = new JsonObject();
            String syncts = School.ts(System.currentTimeMillis());
            r.add("data", c.school.noteStats(c.user, array(c.body, "noteids"), School.since(str(c.body, "lastsyncts"))));
            r.addProperty("syncts", syncts);
            return r;
        });
        on("delete_scheduled_notes/v3.0", true, c -> {
            JsonObject r = new JsonObject();
            r.add("notes", c.school.deleteScheduled(c.user, array(c.body, "notes")));
            return r;
        });

        // groups
        on("create_group/v3.0", true, c -> {
            JsonObject group = object(c.body, "group");
            JsonObject r = new JsonObject();
            r.add("group", c.school.createGroup(c.user, str(group, "name"), str(group, "description")));
            return r;
        });
        on("join_group/v3.0", true, c -> {
            JsonObject r = new JsonObject();
            r.add("group", c.school.joinGroup(c.login.userId, str(c.body, "groupcode"), str(c.body, "userid_join")));
            return r;
        });
        on("leave_group/v3.0", true, c -> {
            JsonObject data = object(c.body, "data");
            JsonObject r = new JsonObject();
            r.add("group", c.school.leaveGroup(c.login.userId, str(data, "group_id"), str(data, "user_remove_id")));
            return r;
        });
        on("make_admin/v3.0", true, c -> {
            JsonObject data = object(c.body, "data");
            JsonObject r = new JsonObject();
            r.add("group", c.school.makeAdmin(c.login.userId, str(data, "group_id"), str(data, "user_admin_id")));
            return r;
        });
        on("remove_exited_group/v3.0", true, c -> {
            JsonObject data = object(c.body, "data");
            c.school.removeExitedGroup(c.login.userId, str(data, "group_id"), str(data, "user_remove_id"));
            JsonObject r = new JsonObject();
            r.addProperty("group_id", str(data, "group_id"));
            return r;
        });

        // profile, settings and acknowledgements
        on("edit_profileinfo", true, c -> {
            JsonObject data = object(c.body, "data");
            JsonObject r = new JsonObject();
            r.add("data", c.school.editProfileInfo(c.user, str(data, "mobile1"), str(data, "mobile2")));
            return r;
        });
        on("edit_user/v3.0", true, c -> {
            JsonObject r = new JsonObject();
            r.add("user", c.school.editUser(c.user, object(c.body, "userdetails")));
            return r;
        });
        Action record = c -> {
            c.school.recordEvent(c.user, str(c.body, "request"), c.body);
            return new JsonObject();
        };
        on("event/v3.0", true, record);
        on("appinstalls/v3.0", true, record);
        on("ping/v3.0", true, record);
    }
}
