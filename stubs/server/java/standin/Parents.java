/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import static standin.RestServlet.operation;
import static standin.School.str;

/**
 * The parents' module backends: a child's attendance by day and the eDiary
 * (app.parentapp.example /notes/operate, requests attendance and nutrition) and bus tracking
 * (app.tracking.example: /notes/operate getsubscribedroutes, /notesv3/operate livetrack), for a
 * parent signed in to the main app (user_id and token of that login). They follow the school's
 * calendar and timetable in the "parents" section of school.json: school hours, weekly off days
 * (Calendar.DAY_OF_WEEK numbers), holidays (dates and the n-th Saturdays), the weekly menu and
 * the bus routes with the children on them. A day counts as present unless it is off or a
 * teacher marked the child absent ({@link Attendance}); the gate times are the school hours once
 * they have passed. A bus runs its route's stops evenly over the route's hours of today (IST);
 * a route with no stops has no tracked bus.
 */
public final class Parents {

    private Parents() {
    }

    private static JsonObject ok(JsonObject response) {
        JsonObject body = new JsonObject();
        body.addProperty("response_code", 200);
        body.add("response", response);
        return body;
    }

    /** The child (a student user) with this pid, when it is a child of the login's user; else 503. */
    static School.User child(School school, School.Login login, String pid) {
        for (String id : school.children(login.userId)) {
            School.User u = school.user(id);
            if (u != null && pid != null && pid.equals(u.pid)) {
                return u;
            }
        }
        throw new School.Refusal(503, "no child " + pid + " for user " + login.userId);
    }

    static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.trim());
        } catch (RuntimeException e) {
            throw new School.Refusal(503, "unreadable date " + text);
        }
    }

    /** Sunday 1 .. Saturday 7, as Calendar.DAY_OF_WEEK counts. */
    static int calendarDay(LocalDate d) {
        return d.getDayOfWeek().getValue() % 7 + 1;
    }

    static boolean weeklyOff(JsonObject parents, LocalDate d) {
        for (JsonElement e : parents.getAsJsonArray("weeklyoff")) {
            if (e.getAsInt() == calendarDay(d)) {
                return true;
            }
        }
        return false;
    }

    static boolean holiday(JsonObject parents, LocalDate d) {
        JsonObject holidays = parents.getAsJsonObject("holidays");
        for (JsonElement e : holidays.getAsJsonArray("dates")) {
            if (e.getAsString().equals(d.toString())) {
                return true;
            }
        }
        if (d.getDayOfWeek() == DayOfWeek.SATURDAY) {
            for (JsonElement e : holidays.getAsJsonArray("saturdays")) {
                if (e.getAsInt() == (d.getDayOfMonth() - 1) / 7 + 1) {
                    return true;
                }
            }
        }
        return false;
    }

    static LocalTime time(String text) {
        try {
            return LocalTime.parse(text);
        } catch (DateTimeParseException e) {
            throw new School.Refusal(503, "unreadable time " + text);
        }
    }

    /** request=attendance, criteria {"pid","fromdate","todate"}. */
    static JsonObject attendance(School school, School.Login login, JsonObject criteria) {
        JsonObject parents = school.section("parents");
        School.User child = child(school, login, str(criteria, "pid"));
        LocalDate from = day(str(criteria, "fromdate"));
        LocalDate to = day(str(criteria, "todate"));
        LocalDateTime now = LocalDateTime.now(School.IST);
        JsonObject hours = parents.getAsJsonObject("schoolhours");
        LocalTime in = time(str(hours, "in"));
        LocalTime out = time(str(hours, "out"));
        JsonArray days = new JsonArray();
        JsonArray holidays = new JsonArray();
        if (ChronoUnit.DAYS.between(from, to) > 400) {
            throw new School.Refusal(503, "too long a range");
        }
        for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(now.toLocalDate()); d = d.plusDays(1)) {
            if (holiday(parents, d)) {
                JsonObject h = new JsonObject();
                h.addProperty("date", d.toString());
                holidays.add(h);
                continue;
            }
            if (weeklyOff(parents, d) || Attendance.absent(child.pid, d)) {
                continue;
            }
            boolean today = d.equals(now.toLocalDate());
            if (today && now.toLocalTime().isBefore(in)) {
                continue;
            }
            JsonObject a = new JsonObject();
            a.addProperty("DATE", d.toString());
            a.addProperty("IN", str(hours, "in"));
            a.addProperty("OUT", today && now.toLocalTime().isBefore(out) ? "" : str(hours, "out"));
            days.add(a);
        }
        JsonArray off = new JsonArray();
        for (JsonElement e : parents.getAsJsonArray("weeklyoff")) {
            JsonObject n = new JsonObject();
            n.addProperty("N", e.getAsInt());
            off.add(n);
        }
        JsonArray classes = new JsonArray();
        JsonObject c = new JsonObject();
        c.addProperty("classname", child.classname);
        classes.add(c);
        JsonObject attendance = new JsonObject();
        attendance.add("Attendance", days);
        attendance.add("Holidays", holidays);
        attendance.add("NonWorkingDays", off);
        attendance.add("Class", classes);
        JsonObject response = new JsonObject();
        response.add("attendance", attendance);
        return ok(response);
    }

    /** request=nutrition, criteria {"pid","date"}: the day's meals of the menu, none on a day off or absent. */
    static JsonObject nutrition(School school, School.Login login, JsonObject criteria) {
        JsonObject parents = school.section("parents");
        School.User child = child(school, login, str(criteria, "pid"));
        LocalDate d = day(str(criteria, "date"));
        JsonArray meals = new JsonArray();
        JsonElement menu = parents.getAsJsonObject("menu").get(d.getDayOfWeek().name());
        if (!holiday(parents, d) && !weeklyOff(parents, d) && !Attendance.absent(child.pid, d) && menu != null) {
            for (JsonElement m : menu.getAsJsonArray()) {
                JsonObject meal = m.getAsJsonObject();
                JsonArray foods = new JsonArray();
                for (JsonElement f : meal.getAsJsonArray("foods")) {
                    JsonObject food = f.getAsJsonObject().deepCopy();
                    food.addProperty("time", d + " " + str(meal, "time") + ":00");
                    foods.add(food);
                }
                JsonObject out = new JsonObject();
                out.addProperty("name", str(meal, "name"));
                out.add("Foods", foods);
                meals.add(out);
            }
        }
        JsonObject nutrition = new JsonObject();
        nutrition.add("Meals", meals);
        JsonObject response = new JsonObject();
        response.add("nutrition", nutrition);
        return ok(response);
    }

    /** request=getsubscribedroutes: the routes any child of the user rides. */
    static JsonObject routes(School school, School.Login login) {
        JsonArray list = new JsonArray();
        for (JsonElement e : school.section("parents").getAsJsonArray("routes")) {
            JsonObject route = e.getAsJsonObject();
            boolean rides = false;
            for (String id : school.children(login.userId)) {
                School.User u = school.user(id);
                for (JsonElement s : route.getAsJsonArray("students")) {
                    rides |= u != null && s.getAsString().equals(u.pid);
                }
            }
            if (rides) {
                JsonObject r = new JsonObject();
                r.addProperty("id", str(route, "id"));
                r.addProperty("name", str(route, "name"));
                r.addProperty("start", str(route, "start"));
                r.addProperty("end", str(route, "end"));
                list.add(r);
            }
        }
        JsonObject response = new JsonObject();
        response.add("RouteList", list);
        return ok(response);
    }

    /**
     * request=livetrack, criteria {"pubid","routeid","sid","lasttime"}: today's trip of the route's
     * bus; the stops (routePoints) when asked from the start (sid "-1"), the positions reached
     * after lasttime (dataJson); routeEnd 0 running, 1 over, 2 no trip to follow (none yet or no
     * tracked bus).
     */
    static JsonObject liveTrack(School school, School.Login login, JsonObject criteria) {
        JsonObject route = null;
        for (JsonElement e : school.section("parents").getAsJsonArray("routes")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(str(criteria, "routeid"))) {
                route = e.getAsJsonObject();
            }
        }
        if (route == null || !routes(school, login).getAsJsonObject("response").getAsJsonArray("RouteList").toString()
                .contains("\"" + str(criteria, "routeid") + "\"")) {
            throw new School.Refusal(503, "no route " + str(criteria, "routeid") + " for user " + login.userId);
        }
        LocalDateTime now = LocalDateTime.now(School.IST);
        LocalDateTime start = now.toLocalDate().atTime(time(str(route, "start")));
        LocalDateTime end = now.toLocalDate().atTime(time(str(route, "end")));
        JsonArray stops = route.has("stops") ? route.getAsJsonArray("stops") : new JsonArray();
        String sid = str(route, "id") + "-" + now.toLocalDate();
        long after = "-1".equals(str(criteria, "lasttime")) || !sid.equals(str(criteria, "sid"))
                ? Long.MIN_VALUE : School.parseTsOr(str(criteria, "lasttime"), School.IST, Long.MIN_VALUE);
        JsonArray routePoints = new JsonArray();
        JsonArray positions = new JsonArray();
        int reached = 0;
        for (int i = 0; i < stops.size(); i++) {
            JsonArray stop = stops.get(i).getAsJsonArray();
            JsonObject point = new JsonObject();
            point.addProperty("lat", stop.get(0).getAsString());
            point.addProperty("lng", stop.get(1).getAsString());
            if (after == Long.MIN_VALUE) {
                routePoints.add(point.deepCopy());
            }
            long span = ChronoUnit.SECONDS.between(start, end);
            LocalDateTime at = start.plusSeconds(stops.size() < 2 ? 0 : span * i / (stops.size() - 1));
            if (at.isAfter(now)) {
                continue;
            }
            reached++;
            long millis = at.atZone(School.IST).toInstant().toEpochMilli();
            if (millis > after) {
                point.addProperty("lasttime", School.ts(millis));
                positions.add(point);
            }
        }
        String routeEnd = stops.size() == 0 || reached == 0 ? "2" : now.isAfter(end) ? "1" : "0";
        JsonObject data = new JsonObject();
        data.addProperty("sid", reached == 0 ? "-1" : sid);
        data.addProperty("recordcount", String.valueOf(reached));
        data.addProperty("routeEnd", routeEnd);
        data.addProperty("pubId", reached == 0 ? "-1" : "bus-" + str(route, "id"));
        data.add("routePoints", routePoints);
        data.add("dataJson", positions);
        JsonObject response = new JsonObject();
        response.add("data", data);
        return ok(response);
    }

    static {
        operation("app.parentapp.example", "/notes/operate", "attendance", (req, school) -> RestServlet.Reply.ok(
                attendance(school, school.authorizeUser(req.getParameter("user_id"), req.getParameter("token")),
                        School.parseObject(req.getParameter("criteria")))));
        operation("app.parentapp.example", "/notes/operate", "nutrition", (req, school) -> RestServlet.Reply.ok(
                nutrition(school, school.authorizeUser(req.getParameter("user_id"), req.getParameter("token")),
                        School.parseObject(req.getParameter("criteria")))));
        operation("app.tracking.example", "/notes/operate", "getsubscribedroutes", (req, school) -> RestServlet.Reply.ok(
                routes(school, school.authorizeUser(req.getParameter("user_id"), req.getParameter("token")))));
        operation("app.tracking.example", "/notesv3/operate", "livetrack", (req, school) -> RestServlet.Reply.ok(
                liveTrack(school, school.authorizeUser(req.getParameter("user_id"), req.getParameter("token")),
                        School.parseObject(req.getParameter("criteria")))));
    }

    /** Registers the operations above (their static block). */
    static void register() {
        StandInServer.log("[parents] parents' module backends ready");
    }
}
