/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static standin.School.str;

/**
 * The HTTP side (Retrofit 1 form posts of commons/utils/NotesAPI and the login presenter). A
 * route is found by host and path, falling back to any host, so hosts whose paths collide (for
 * example /notesv3/operate on app.notesapp.example and on app.notesservice.example) can be told
 * apart; the /operate paths are further dispatched by their "request" field. Area handlers add
 * routes with {@link #route} and operations with {@link #operation}.
 */
public final class RestServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;


    /** An answer: HTTP status and JSON body, or other content (a page, a file, a redirect). */
    public static final class Reply {
        final int status;
        final JsonObject body;
        String contentType;
        byte[] bytes;
        String location;

        public Reply(int status, JsonObject body) {
            this(status, body, null, null);
        }

        public Reply(int status, String contentType, byte[] raw) {
            this(status, null, contentType, raw);
        }

        private Reply(int status, JsonObject body, String contentType, byte[] raw) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.bytes = raw;
        }

        public static Reply ok(JsonObject body) {
            return new Reply(200, body);
        }

        /** Content of the given type (an HTML page, an attachment). */
        public static Reply content(int status, String contentType, byte[] bytes) {
            Reply reply = new Reply(status, new JsonObject());
            reply.contentType = contentType;
            reply.bytes = bytes;
            return reply;
        }

        /** A 302 to the URL, as a web page (a payment gateway) sends the browser on. */
        public static Reply redirect(String url) {
            Reply reply = content(302, "text/html; charset=UTF-8", new byte[0]);
            reply.location = url;
            return reply;
        }
    }

    /** Handles a request to one path; may throw a Refusal. */
    public interface Route {
        Reply handle(HttpServletRequest request, School school) throws IOException;
    }

    /** Any host. */
    public static final String ANY = "*";

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Route> OPERATIONS = new ConcurrentHashMap<>();

    /** Registers a path for a host (or {@link #ANY}). */
    public static void route(String host, String path, Route route) {
        ROUTES.put(host.toLowerCase(Locale.ENGLISH) + " " + path, route);
    }

    /** Registers a "request" value of an /operate path (e.g. "/notesv3/operate") for a host (or {@link #ANY}). */
    public static void operation(String host, String path, String request, Route route) {
        OPERATIONS.put(host.toLowerCase(Locale.ENGLISH) + " " + path + " " + request, route);
        if (!ROUTES.containsKey(ANY + " " + path)) {
            route(ANY, path, RestServlet::operate);
        }
    }

    private final School school;

    public RestServlet(School school) {
        this.school = school;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String host = request.getServerName() == null ? "" : request.getServerName().toLowerCase(Locale.ENGLISH);
        String path = request.getRequestURI();
        Route route = ROUTES.get(host + " " + path);
        if (route == null) {
            route = ROUTES.get(ANY + " " + path);
        }
        if (route == null && path.lastIndexOf('/') > 0) {
            // a path ending in an id (/paytmpay/payment-list/<login id>) goes to the route of its prefix
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            route = ROUTES.get(host + " " + prefix);
            route = route != null ? route : ROUTES.get(ANY + " " + prefix);
        }
        Reply reply;
        if (route == null) {
            JsonObject body = new JsonObject();
            body.addProperty("statusCode", 0);
            body.addProperty("success", 0);
            body.addProperty("response_code", 501);
            body.addProperty("errmsg", "no such path on the stand-in server: " + path);
            reply = new Reply(404, body);
        } else {
            try {
                reply = route.handle(request, school);
            } catch (RuntimeException e) {
                School.Refusal r = e instanceof School.Refusal ? (School.Refusal) e
                        : new School.Refusal(503, "incorrect data: " + e);
                JsonObject body = new JsonObject();
                String name = request.getParameter("request");
                if (name != null) {
                    body.addProperty("request", name);
                }
                body.addProperty("success", 0);
                body.addProperty("statusCode", 0);
                body.addProperty("response_code", r.code);
                body.addProperty("errmsg", r.getMessage());
                reply = new Reply(r.code == 401 ? 401 : 200, body);
            }
        }
        StandInServer.log("[rest] " + request.getMethod() + " " + host + path
                + (request.getParameter("request") == null ? "" : " " + request.getParameter("request"))
                + " -> " + reply.status + (reply.body != null && reply.body.has("errmsg") ? " (" + str(reply.body, "errmsg") + ")" : ""));
        byte[] bytes = reply.bytes != null ? reply.bytes : School.GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        response.setStatus(reply.status);
        response.setContentType(reply.contentType != null ? reply.contentType : "application/json; charset=UTF-8");
        if (reply.location != null) {
            response.setHeader("Location", reply.location);
        }
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    /** Dispatches an /operate path by its "request" field. */
    private static Reply operate(HttpServletRequest request, School school) throws IOException {
        String host = request.getServerName() == null ? "" : request.getServerName().toLowerCase(Locale.ENGLISH);
        String name = request.getParameter("request");
        String path = request.getRequestURI();
        Route op = OPERATIONS.get(host + " " + path + " " + name);
        if (op == null) {
            op = OPERATIONS.get(ANY + " " + path + " " + name);
        }
        if (op == null && path.equals("/notes/operate")) {
            throw new School.Refusal(501, "this server takes no payments: " + name + " stays unpaid");
        }
        if (op == null) {
            throw new School.Refusal(501, "unknown request " + name);
        }
        return op.handle(request, school);
    }

    private static JsonObject status(int statusCode) {
        JsonObject body = new JsonObject();
        body.addProperty("statusCode", statusCode);
        return body;
    }

    private static JsonObject success(String request) {
        JsonObject body = new JsonObject();
        body.addProperty("request", request);
        body.addProperty("success", 1);
        return body;
    }

    static {
        // login: Basic authorization header and the device details
        route(ANY, "/rest/loginuser/3.1", (req, school) -> {
            if (!"POST".equals(req.getMethod())) {
                throw new School.Refusal(405, "POST only");
            }
            School.Login login = school.login(req.getHeader("Authorization"), req.getParameter("deviceinfo"));
            JsonObject body = status(1);
            body.add("data", school.loginData(login));
            return Reply.ok(body);
        });
        route(ANY, "/rest/resetpwd", (req, school) -> {
            String token = school.resetPassword(req.getHeader("Authorization"), req.getParameter("new_password"));
            JsonObject body = status(1);
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            body.add("data", data);
            return Reply.ok(body);
        });

        // password recovery by OTP: the SMS goes to the log (StandIn.lastSms), as none can be sent
        route(ANY, "/notesv3/requestotp", (req, school) -> {
            String username = req.getParameter("username");
            School.Otp otp = school.requestOtp(username);
            StandInServer.log(StandIn.SMS + username + ": Use " + otp.code + " as OTP to reset your password."
                    + " It is valid for 15 minutes.");
            JsonObject body = status(1);
            body.addProperty("response_code", 0);
            JsonObject data = new JsonObject();
            data.addProperty("key", otp.key);
            body.add("data", data);
            return Reply.ok(body);
        });
        route(ANY, "/notesv3/verifyotp", (req, school) -> {
            String key = school.verifyOtp(req.getParameter("username"), req.getParameter("otp"), req.getParameter("key"));
            JsonObject body = status(1);
            body.addProperty("response_code", 0);
            JsonObject data = new JsonObject();
            data.addProperty("key", key);
            body.add("data", data);
            return Reply.ok(body);
        });
        route(ANY, "/notesv3/changepwd", (req, school) -> {
            school.changePasswordWithKey(req.getParameter("username"), req.getParameter("password"), req.getParameter("key"));
            JsonObject body = status(1);
            body.addProperty("response_code", 0);
            return Reply.ok(body);
        });

        // sign-up and availability checks
        route(ANY, "/notesv3/signup", (req, school) -> {
            String userId = school.signup(School.parseObject(req.getParameter("data")));
            JsonObject body = status(1);
            JsonObject data = new JsonObject();
            data.addProperty("user_id", userId);
            body.add("data", data);
            return Reply.ok(body);
        });
        route(ANY, "/notes/userexists", (req, school) -> {
            JsonObject body = status(1);
            JsonObject data = new JsonObject();
            data.addProperty("exists", school.emailExists(req.getParameter("email")) ? 1 : 0);
            body.add("data", data);
            return Reply.ok(body);
        });
        route(ANY, "/notes/phoneexists", (req, school) -> {
            JsonObject body = status(1);
            JsonObject data = new JsonObject();
            data.addProperty("exists", school.phoneExists(req.getParameter("phoneno")) ? 1 : 0);
            body.add("data", data);
            return Reply.ok(body);
        });

        // /notesv3/operate, told apart by "request"
        operation(ANY, "/notesv3/operate", "logout/v3.0", (req, school) -> {
            School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
            school.logout(login);
            return Reply.ok(success("logout/v3.0"));
        });
        operation(ANY, "/notesv3/operate", "upgrade_app/v3.0", (req, school) -> {
            School.Login login = school.authorizeUser(req.getParameter("user_id"), req.getParameter("token"));
            school.updateDevice(login, School.parseObject(req.getParameter("deviceinfo")));
            JsonObject body = success("upgrade_app/v3.0");
            JsonObject data = new JsonObject();
            data.add("logindetails", school.loginDetails(login));
            body.add("data", data);
            return Reply.ok(body);
        });
        operation(ANY, "/notesv3/operate", "change_password/v3.0", (req, school) -> {
            School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
            String token = school.changePassword(login, req.getParameter("new_password"));
            JsonObject body = success("change_password/v3.0");
            JsonObject response = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            response.add("data", data);
            body.add("response", response);
            return Reply.ok(body);
        });
        operation(ANY, "/notesv3/operate", "delete_scheduled_notes/v3.0", (req, school) -> {
            School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
            String user = school.actingUser(login, req.getParameter("user_id"));
            JsonElement notes = JsonParser.parseString(req.getParameter("notes") == null ? "[]" : req.getParameter("notes"));
            JsonObject body = success("delete_scheduled_notes/v3.0");
            JsonObject response = new JsonObject();
            response.add("notes", school.deleteScheduled(user, notes.isJsonArray() ? notes.getAsJsonArray() : null));
            body.add("response", response);
            return Reply.ok(body);
        });

        // area handlers
        Payments.register();
        Community.register();
    }
}
