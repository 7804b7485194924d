/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import static standin.RestServlet.ANY;
import static standin.RestServlet.operation;
import static standin.School.str;

/**
 * The teacher attendance backend (base R.string.prod_login, paths liteschoolpersondata/operate
 * and liteschooldata/operate, form fields request, user_id, token, deviceid, data). A teacher
 * signs in with the main app's user id and token; staff whose account has the attendance module
 * get an attendance token of their own. Classes are the school's groups plus the staff (gtype 5),
 * people are the students (by pid) and the staff; the absentees the app uploads are stored and
 * given back month by month (and to the parents' module, {@link Parents}).
 * Attendance tokens live -Dstandin.attendanceTokenSeconds (default: standin.tokenSeconds).
 */
public final class Attendance {

    static final String PERSON = "/liteschoolpersondata/operate";
    static final String DATA = "/liteschooldata/operate";
    /** The class of the employees (kmeclass gtype 5). */
    static final String STAFF_CLASS = "staff";
    /** People per all_people batch; the app asks again while "more" is 1. */
    static final int BATCH = 3;

    /** One sign-in of the attendance module. */
    static final class Session {
        String userId, token, previousToken;
        School.Login login;
        long issued;
    }

    /** One absentee record. */
    static final class Mark {
        String serverId, peopleId, classId, captureTime, deviceId;
        int soption;
    }

    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    private static long nextServerId = 900001;

    private Attendance() {
    }

    private static long tokenMillis() {
        return Long.getLong("standin.attendanceTokenSeconds", Long.getLong("standin.tokenSeconds", 86400L)) * 1000L;
    }

    private static JsonObject ok(JsonObject response) {
        JsonObject body = new JsonObject();
        body.addProperty("response_code", 200);
        body.add("response", response);
        return body;
    }

    private static JsonObject data(HttpServletRequest req) {
        return School.parseObject(req.getParameter("data"));
    }

    /** The session a request's user_id and token name; 502 when unknown, replaced or expired. */
    static synchronized Session authorize(HttpServletRequest req) {
        Session s = SESSIONS.get(String.valueOf(req.getParameter("token")));
        if (s == null || !s.token.equals(req.getParameter("token")) || !s.userId.equals(req.getParameter("user_id"))
                || !s.login.active || System.currentTimeMillis() - s.issued > tokenMillis()) {
            throw new School.Refusal(502, "attendance token is not valid");
        }
        return s;
    }

    /** attendance_login_uololiteschool: user_id and token of the main app. */
    static synchronized JsonObject login(School school, String userId, String token) {
        School.Login login;
        try {
            login = school.authorizeUser(userId, token);
        } catch (School.Refusal r) {
            throw new School.Refusal(401, "Invalid username or password");
        }
        School.User user = school.user(login.userId);
        JsonObject body = new JsonObject();
        if (user.roleid != 7) {
            body.addProperty("response_code", 509);
            body.addProperty("statusCode", "0");
            return body;
        }
        body.addProperty("response_code", 200);
        if (!user.attendance) {
            body.addProperty("statusCode", "10");
            return body;
        }
        Session s = new Session();
        s.userId = user.id;
        s.login = login;
        s.token = school.newToken();
        s.issued = System.currentTimeMillis();
        SESSIONS.put(s.token, s);
        JsonObject u = new JsonObject();
        u.addProperty("id", user.id);
        u.addProperty("token", s.token);
        u.addProperty("username", user.username);
        JsonObject access = new JsonObject();
        access.addProperty("QUARTZ-ACCESS", "1");
        JsonArray accessList = new JsonArray();
        accessList.add(access);
        JsonObject data = new JsonObject();
        data.addProperty("attendanceaccess", "1");
        data.addProperty("splattendance", "0");
        data.add("user", u);
        data.add("Access", accessList);
        body.addProperty("statusCode", "1");
        body.add("data", data);
        return body;
    }

    /** new_token_uololiteschool: a fresh token while the main login lasts, else "" (sign out). */
    static synchronized JsonObject newToken(School school, HttpServletRequest req) {
        String token = String.valueOf(req.getParameter("token"));
        Session s = SESSIONS.get(token);
        String fresh = "";
        if (s != null && s.userId.equals(req.getParameter("user_id")) && s.login.active
                && (token.equals(s.token) || token.equals(s.previousToken))) {
            SESSIONS.remove(s.previousToken);
            s.previousToken = s.token;
            s.token = school.newToken();
            s.issued = System.currentTimeMillis();
            SESSIONS.put(s.token, s);
            fresh = s.token;
        }
        JsonObject response = new JsonObject();
        response.addProperty("newtoken", fresh);
        return ok(response);
    }

    /** The class of a student: the first class group they belong to. */
    static String classOf(School school, School.User student) {
        for (School.Group g : school.allGroups()) {
            if (!g.deleted && g.gtype == 1 && g.members.contains(student.id)) {
                return g.id;
            }
        }
        return "";
    }

    static String className(School school, String classId) {
        if (STAFF_CLASS.equals(classId)) {
            return "Staff";
        }
        for (School.Group g : school.allGroups()) {
            if (g.id.equals(classId)) {
                return g.name;
            }
        }
        return "";
    }

    /** Students (roleid 8 with a pid) and staff (roleid 7), as all_people lists them. */
    static List<JsonObject> people(School school) {
        List<JsonObject> out = new ArrayList<>();
        for (School.User u : school.allUsers()) {
            boolean student = u.roleid == 8 && u.pid != null;
            if (!student && u.roleid != 7) {
                continue;
            }
            String classId = student ? classOf(school, u) : STAFF_CLASS;
            JsonObject p = new JsonObject();
            p.addProperty("id", student ? u.pid : u.id);
            p.addProperty("name", u.fname);
            p.addProperty("lname", u.lname);
            p.addProperty("mobile1", u.mobile1);
            p.addProperty("classid", classId);
            p.addProperty("sclass", className(school, classId));
            p.addProperty("isDeleted", u.deleted ? 1 : 0);
            p.addProperty("ptype", student ? "S" : "E");
            p.addProperty("imagepath", u.profilepicpath == null ? "" : u.profilepicpath);
            p.addProperty("updated", Math.max(u.updated, u.created));
            out.add(p);
        }
        out.sort(Comparator.comparingLong((JsonObject p) -> p.get("updated").getAsLong())
                .thenComparing(p -> str(p, "id")));
        return out;
    }

    static JsonObject masterData(School school) {
        JsonObject response = new JsonObject();
        response.addProperty("divisionName", str(school.section("divinfo"), "name") == null
                ? "School" : str(school.section("divinfo"), "name"));
        JsonArray categories = new JsonArray();
        String[][] codes = {{"S", "Students"}, {"E", "Employees"}};
        for (String[] c : codes) {
            JsonObject o = new JsonObject();
            o.addProperty("catgCode", c[0]);
            o.addProperty("name", c[1]);
            o.addProperty("isDeleted", "0");
            categories.add(o);
        }
        response.add("categories", categories);
        JsonArray classes = new JsonArray();
        int order = 1;
        for (School.Group g : school.allGroups()) {
            if (g.gtype != 1) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("corder", order++);
            o.addProperty("name", g.name);
            o.addProperty("isDeleted", g.deleted ? 1 : 0);
            o.addProperty("gtype", 1);
            classes.add(o);
        }
        JsonObject staff = new JsonObject();
        staff.addProperty("id", STAFF_CLASS);
        staff.addProperty("corder", order);
        staff.addProperty("name", "Staff");
        staff.addProperty("isDeleted", 0);
        staff.addProperty("gtype", 5);
        classes.add(staff);
        response.add("classList", classes);
        response.add("Access", JsonNull.INSTANCE);
        JsonArray pub = new JsonArray();
        JsonObject window = new JsonObject();
        for (Map.Entry<String, JsonElement> e : school.section("attendance").getAsJsonObject().entrySet()) {
            window.add(e.getKey(), e.getValue());
        }
        window.addProperty("isDeleted", "0");
        pub.add(window);
        response.add("pubSetting", pub);
        return ok(response);
    }

    /** all_people_uololiteschool: people changed after lastsyncts, BATCH at a time. */
    static JsonObject allPeople(School school, JsonObject data) {
        long since = School.since(str(data, "lastsyncts"));
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject p : people(school)) {
            if (p.get("updated").getAsLong() > since) {
                changed.add(p);
            }
        }
        int end = Math.min(BATCH, changed.size());
        // a batch never splits people changed at the same time, as the next one asks after it
        while (end > 0 && end < changed.size()
                && changed.get(end).get("updated").getAsLong() == changed.get(end - 1).get("updated").getAsLong()) {
            end++;
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : changed.subList(0, end)) {
            JsonObject copy = p.deepCopy();
            copy.remove("updated");
            list.add(copy);
        }
        JsonObject response = new JsonObject();
        response.addProperty("more", end < changed.size() ? 1 : 0);
        response.addProperty("lastSyncTS", end == 0 ? School.ts(System.currentTimeMillis())
                : School.ts(changed.get(end - 1).get("updated").getAsLong()));
        response.add("PeopleList", list);
        return ok(response);
    }

    /** attendance_formonth_uololiteschool: every absentee record of the month asked for. */
    static synchronized JsonObject month(JsonObject data) {
        String prefix = str(data, "year") + "-" + str(data, "month") + "-";
        JsonArray list = new JsonArray();
        for (Mark m : MARKS) {
            if (m.captureTime.startsWith(prefix)) {
                JsonObject o = new JsonObject();
                o.addProperty("serverid", m.serverId);
                o.addProperty("capturetime", m.captureTime);
                o.addProperty("peopleid", m.peopleId);
                o.addProperty("soption", m.soption);
                list.add(o);
            }
        }
        JsonObject response = new JsonObject();
        response.add("AttendanceList", list);
        return ok(response);
    }

    /**
     * update_attendance_uololiteschool: each absentee is stored once per person and day (status 1,
     * or 5 with the stored server id for a repeat); a person the school no longer has is 6.
     */
    static synchronized JsonObject update(School school, JsonObject data, String deviceId) {
        Map<String, JsonObject> known = new HashMap<>();
        for (JsonObject p : people(school)) {
            known.put(str(p, "id"), p);
        }
        JsonArray results = new JsonArray();
        JsonElement list = data.get("attendancelist");
        for (JsonElement e : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            JsonObject a = e.getAsJsonObject();
            JsonObject result = new JsonObject();
            result.addProperty("lid", str(a, "lid"));
            JsonObject person = known.get(str(a, "pid"));
            String capture = School.ts(School.parseTs(str(a, "capturetime"), School.IST));
            if (person == null || School.intOr(person, "isDeleted", 0) == 1) {
                result.addProperty("status", "6");
                result.addProperty("serverid", "");
                results.add(result);
                continue;
            }
            Mark same = null;
            for (Mark m : MARKS) {
                if (m.peopleId.equals(str(a, "pid")) && m.captureTime.substring(0, 10).equals(capture.substring(0, 10))) {
                    same = m;
                }
            }
            if (same == null) {
                same = new Mark();
                same.serverId = String.valueOf(nextServerId++);
                same.peopleId = str(a, "pid");
                same.classId = School.strOr(a, "classid", str(person, "classid"));
                same.captureTime = capture;
                same.soption = School.intOr(a, "soption", 0);
                same.deviceId = deviceId;
                MARKS.add(same);
                result.addProperty("status", "1");
            } else {
                result.addProperty("status", "5");
            }
            result.addProperty("serverid", same.serverId);
            results.add(result);
        }
        JsonObject response = new JsonObject();
        response.add("attendanceresult", results);
        return ok(response);
    }

    /** Whether a teacher marked the person absent on that day. */
    static synchronized boolean absent(String peopleId, LocalDate day) {
        for (Mark m : MARKS) {
            if (m.peopleId.equals(peopleId) && m.captureTime.startsWith(day.toString())) {
                return true;
            }
        }
        return false;
    }

    static {
        operation(ANY, PERSON, "attendance_login_uololiteschool", (req, school) ->
                RestServlet.Reply.ok(login(school, req.getParameter("user_id"), req.getParameter("token"))));
        operation(ANY, DATA, "new_token_uololiteschool", (req, school) -> RestServlet.Reply.ok(newToken(school, req)));
        operation(ANY, DATA, "master_data_uololiteschool", (req, school) -> {
            authorize(req);
            return RestServlet.Reply.ok(masterData(school));
        });
        operation(ANY, PERSON, "all_people_uololiteschool", (req, school) -> {
            authorize(req);
            return RestServlet.Reply.ok(allPeople(school, data(req)));
        });
        operation(ANY, PERSON, "attendance_formonth_uololiteschool", (req, school) -> {
            authorize(req);
            return RestServlet.Reply.ok(month(data(req)));
        });
        operation(ANY, PERSON, "update_attendance_uololiteschool", (req, school) -> {
            authorize(req);
            return RestServlet.Reply.ok(update(school, data(req), req.getParameter("deviceid")));
        });
        operation(ANY, DATA, "ping_uololiteschool", (req, school) -> {
            authorize(req);
            JsonObject response = new JsonObject();
            response.addProperty("time", School.ts(System.currentTimeMillis()));
            return RestServlet.Reply.ok(ok(response));
        });
    }

    /** Registers the operations above (their static block). */
    static void register() {
        StandInServer.log("[attendance] " + LocalDateTime.now(School.IST).toLocalDate() + ": teacher attendance backend ready");
    }
}
