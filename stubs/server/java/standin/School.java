/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The school's data, held in memory and loaded from stubs/server/school.json at start, and the
 * backend's rules on it: accounts and passwords, logins with expiring tokens, groups with members,
 * admins and join codes, notes per group or per user with read receipts, scheduled notes, OTPs.
 * Every public method is synchronized; a broken rule is thrown as a {@link Refusal} carrying the
 * response_code of the contract.
 */
public final class School {

    static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    static final DateTimeFormatter TS_MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A request the backend turns down, with the response_code the app acts on. */
    public static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        String id, username, password, fname, lname = "", email, mobile1 = "", mobile2, uid, classname = "",
                profilepicpath = "", parentId, pid, dob = "", address = "", bloodgroup = "", validity = "",
                parentname = "", createdBy;
        /** 1 while the user must change the password given to them (chngpwd of the login data) */
        int roleid, chngpwd;
        long barcodeid, created, updated;
        boolean isverified, isclientadmin, attendance, emailverified, deleted;
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<JsonObject> events = new ArrayList<>();
    }

    static final class Group {
        String id, name, desc = "", code, createdBy, updatedBy, profilepicpath = "";
        int commtype = 1, gtype = 1;
        boolean showmembers = true, deleted;
        long created, updated;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> admins = new LinkedHashSet<>();
    }

    static final class Note {
        String id, lid, composer, recipient, title = "", msg = "", tags = "", mmpath = "", filename, extension;
        int msgtype = 1, notetype = 1, mmtype = 1, mmsize, src = 1;
        boolean haswm, deleted;
        long created, updated, capture, marksUpdated;
        Long scheduledAt;
        final List<String> groups = new ArrayList<>();
        /** user id to {read time, time the server recorded it} */
        final Map<String, long[]> reads = new LinkedHashMap<>();
        final Map<String, String> responses = new HashMap<>();
        final Map<String, Integer> opinions = new HashMap<>();
        final Map<String, Integer> questions = new HashMap<>();
        final Set<String> hiddenFor = new LinkedHashSet<>();
    }

    static final class Login {
        String id, userId, deviceuniqid, token, previousToken;
        long tokenIssued;
        boolean active = true;
        JsonObject deviceinfo = new JsonObject();
        /** Replies already given to state-changing requests, by request name and requestid. */
        final Map<String, JsonObject> replies = new LinkedHashMap<String, JsonObject>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, JsonObject> eldest) {
                return size() > 500;
            }
        };
    }

    static final class Otp {
        String code, key, verifiedKey;
        long issued;
    }

    private final JsonObject settings;
    /** The whole data file, for the area handlers that read their own sections of it. */
    final JsonObject data;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private final Map<String, Login> logins = new LinkedHashMap<>();
    private final Map<String, Set<String>> exitedGroups = new HashMap<>();
    /** composer id + "|" + compose requestid to note id */
    private final Map<String, String> composed = new HashMap<>();
    /** user id to the OTP last sent, and to the times OTPs were asked for */
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, List<Long>> otpRequests = new HashMap<>();
    private final long tokenMillis;
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 10001, nextGroupId = 20001, nextNoteId = 300001, nextLoginId = 700001;

    private School(JsonObject data, long tokenSeconds) {
        this.tokenMillis = tokenSeconds * 1000L;
        this.settings = data.getAsJsonObject("school");
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "id");
            u.username = str(o, "username");
            u.password = str(o, "password");
            u.fname = str(o, "fname");
            u.lname = strOr(o, "lname", "");
            u.email = str(o, "email");
            u.mobile1 = strOr(o, "mobile1", "");
            u.mobile2 = str(o, "mobile2");
            u.uid = str(o, "uid");
            u.classname = strOr(o, "classname", "");
            u.profilepicpath = strOr(o, "profilepicpath", "");
            u.parentId = str(o, "parent");
            u.pid = str(o, "pid");
            u.dob = strOr(o, "dob", "");
            u.address = strOr(o, "address", "");
            u.bloodgroup = strOr(o, "bloodgroup", "");
            u.validity = strOr(o, "validity", "");
            u.parentname = strOr(o, "parentname", "");
            u.roleid = intOr(o, "roleid", 6);
            u.chngpwd = intOr(o, "chngpwd", 0);
            u.barcodeid = o.has("barcodeid") ? o.get("barcodeid").getAsLong() : 0L;
            u.isverified = boolOr(o, "isverified", true);
            u.isclientadmin = boolOr(o, "isclientadmin", false);
            u.attendance = boolOr(o, "attendance", false);
            u.emailverified = boolOr(o, "emailverified", u.email != null);
            u.created = u.updated = parseTs(strOr(o, "createdAt", TS.format(LocalDateTime.now(IST))), IST);
            u.createdBy = strOr(o, "createdBy", u.id);
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, Long.parseLong(u.id) + 1);
        }
        for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = str(o, "id");
            g.name = str(o, "name");
            g.desc = strOr(o, "desc", "");
            g.code = str(o, "code").toUpperCase(Locale.ENGLISH);
            g.commtype = intOr(o, "commtype", 1);
            g.gtype = intOr(o, "gtype", 1);
            g.createdBy = g.updatedBy = str(o, "createdBy");
            for (JsonElement m : o.getAsJsonArray("members")) {
                g.members.add(m.getAsString());
            }
            for (JsonElement m : o.getAsJsonArray("admins")) {
                g.admins.add(m.getAsString());
                g.members.add(m.getAsString());
            }
            g.created = g.updated = parseTs(str(o, "createdAt"), IST);
            groups.put(g.id, g);
            nextGroupId = Math.max(nextGroupId, Long.parseLong(g.id) + 1);
        }
        for (JsonElement e : data.getAsJsonArray("notes")) {
            JsonObject o = e.getAsJsonObject();
            Note n = new Note();
            n.id = str(o, "id");
            n.composer = str(o, "composer");
            if (o.has("recipient")) {
                n.msgtype = 2;
                n.recipient = str(o, "recipient");
            } else {
                for (JsonElement g : o.getAsJsonArray("groups")) {
                    n.groups.add(g.getAsString());
                }
            }
            n.title = strOr(o, "title", "");
            n.msg = strOr(o, "msg", "");
            n.tags = strOr(o, "tags", "");
            n.notetype = intOr(o, "notetype", 1);
            n.mmtype = intOr(o, "mmtype", 1);
            n.mmpath = strOr(o, "mmpath", "");
            n.created = n.updated = n.capture = parseTs(str(o, "createdAt"), IST);
            if (o.has("reads")) {
                for (Map.Entry<String, JsonElement> r : o.getAsJsonObject("reads").entrySet()) {
                    long at = parseTs(r.getValue().getAsString(), IST);
                    n.reads.put(r.getKey(), new long[]{at, at});
                }
            }
            notes.put(n.id, n);
            nextNoteId = Math.max(nextNoteId, Long.parseLong(n.id) + 1);
        }
    }

    /** Reads the school's data file; tokens issued later live tokenSeconds. */
    public static School load(Path file, long tokenSeconds) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            return new School(data, tokenSeconds);
        }
    }

    // ---------------------------------------------------------------- accounts, logins, tokens

    /**
     * Checks the Basic authorization header the app sends (Base64 of "username:password", possibly
     * wrapped with line breaks) and opens a login with a fresh token. Refusal 401 otherwise.
     */
    public synchronized Login login(String authorization, String deviceinfo) {
        String[] credentials = basicCredentials(authorization);
        User user = credentials == null ? null : account(credentials[0]);
        if (user == null || !same(user.password, credentials[1])) {
            throw new Refusal(401, "Invalid username or password");
        }
        Login login = new Login();
        login.id = String.valueOf(nextLoginId++);
        login.userId = user.id;
        login.deviceuniqid = "d" + login.id + "-" + randomHex(6);
        login.token = randomHex(24);
        login.tokenIssued = System.currentTimeMillis();
        login.deviceinfo = parseObject(deviceinfo);
        logins.put(login.id, login);
        return login;
    }

    /** The login a request names, if its token is the login's current and unexpired one; else 502. */
    public synchronized Login authorize(String token, String loginId) {
        Login login = loginId == null ? null : logins.get(loginId);
        if (login == null || !login.active || token == null || !token.equals(login.token)) {
            throw new Refusal(502, "token is not valid");
        }
        if (System.currentTimeMillis() - login.tokenIssued > tokenMillis) {
            throw new Refusal(502, "token has expired");
        }
        return login;
    }

    /** The login whose current token is this one and whose user is userId (REST calls without login_id). */
    public synchronized Login authorizeUser(String userId, String token) {
        for (Login login : logins.values()) {
            if (login.active && token != null && token.equals(login.token)
                    && (userId == null || userId.equals(login.userId) || childrenOf(login.userId).contains(userId))) {
                return authorize(token, login.id);
            }
        }
        throw new Refusal(502, "token is not valid");
    }

    /** The user a request acts for: the login's user or one of their children; 503 otherwise. */
    public synchronized String actingUser(Login login, String userId) {
        if (userId == null || userId.isEmpty() || userId.equals(login.userId)) {
            return login.userId;
        }
        if (childrenOf(login.userId).contains(userId)) {
            return userId;
        }
        throw new Refusal(503, "user " + userId + " does not belong to this login");
    }

    /**
     * new_token/v3.0: the app asks with the token that was refused. The login's current token
     * (expired or not) gets a fresh one; the token it replaced gets the current one back, so a
     * request that crossed the renewal does not end the session. Anything else is refused (502).
     */
    public synchronized String renewToken(String loginId, String token, String userId) {
        Login login = loginId == null ? null : logins.get(loginId);
        if (login == null || !login.active || token == null
                || (userId != null && !userId.isEmpty() && !userId.equals(login.userId)
                && !childrenOf(login.userId).contains(userId))) {
            throw new Refusal(502, "login is not known");
        }
        long now = System.currentTimeMillis();
        if (token.equals(login.previousToken) && now - login.tokenIssued <= tokenMillis) {
            return login.token;
        }
        if (!token.equals(login.token) && !token.equals(login.previousToken)) {
            throw new Refusal(502, "token does not belong to this login");
        }
        return rotate(login);
    }

    private String rotate(Login login) {
        login.previousToken = login.token;
        login.token = randomHex(24);
        login.tokenIssued = System.currentTimeMillis();
        return login.token;
    }

    public synchronized void logout(Login login) {
        login.active = false;
    }

    /** change_password/v3.0 of a logged-in user: sets the password and gives the login a new token. */
    public synchronized String changePassword(Login login, String newPassword) {
        if (newPassword == null || newPassword.trim().length() < 4) {
            throw new Refusal(503, "the new password is too short");
        }
        User user = users.get(login.userId);
        user.password = newPassword;
        user.chngpwd = 0;
        user.updated = System.currentTimeMillis();
        return rotate(login);
    }

    /**
     * /rest/resetpwd: Basic header with the old password. Sets the new password and returns a new
     * token for the user's latest login (a new login when there is none).
     */
    public synchronized String resetPassword(String authorization, String newPassword) {
        String[] credentials = basicCredentials(authorization);
        User user = credentials == null ? null : account(credentials[0]);
        if (user == null || !same(user.password, credentials[1])) {
            throw new Refusal(401, "Current password does not match");
        }
        if (newPassword == null || newPassword.trim().length() < 4) {
            throw new Refusal(503, "the new password is too short");
        }
        user.password = newPassword;
        user.chngpwd = 0;
        user.updated = System.currentTimeMillis();
        Login latest = null;
        for (Login login : logins.values()) {
            if (login.active && login.userId.equals(user.id)) {
                latest = login;
            }
        }
        if (latest == null) {
            String header = "Basic " + Base64.getEncoder().encodeToString(
                    (credentials[0] + ":" + newPassword).getBytes(StandardCharsets.UTF_8));
            return login(header, null).token;
        }
        return rotate(latest);
    }

    /** /notesv3/requestotp: keeps a 4-digit OTP (logged by the caller, as no SMS can be sent). */
    public synchronized Otp requestOtp(String username) {
        User user = account(username);
        if (user == null) {
            throw new Refusal(600, "no such user");
        }
        List<Long> requests = otpRequests.computeIfAbsent(user.id, k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        requests.removeIf(t -> now - t > 3600_000L);
        if (requests.size() >= 5) {
            throw new Refusal(601, "too many OTP requests; try again in an hour");
        }
        requests.add(now);
        Otp otp = new Otp();
        otp.code = String.format(Locale.ENGLISH, "%04d", random.nextInt(10000));
        otp.key = randomHex(12);
        otp.issued = now;
        otps.put(user.id, otp);
        return otp;
    }

    /** /notesv3/verifyotp: 607 when the key is not the one given, 608 when the OTP is wrong or old. */
    public synchronized String verifyOtp(String username, String code, String key) {
        User user = account(username);
        Otp otp = user == null ? null : otps.get(user.id);
        if (otp == null || otp.key == null || !otp.key.equals(key)) {
            throw new Refusal(607, "key mismatch");
        }
        if (code == null || otp.code == null || !code.trim().equals(otp.code)
                || System.currentTimeMillis() - otp.issued > 900_000L) {
            throw new Refusal(608, "otp mismatch");
        }
        otp.verifiedKey = randomHex(12);
        otp.code = null;
        return otp.verifiedKey;
    }

    /** /notesv3/changepwd: sets the password when the key is the one verifyotp returned. */
    public synchronized void changePasswordWithKey(String username, String password, String key) {
        User user = account(username);
        Otp otp = user == null ? null : otps.get(user.id);
        if (otp == null || otp.verifiedKey == null || !otp.verifiedKey.equals(key)) {
            throw new Refusal(607, "key mismatch");
        }
        if (password == null || password.trim().length() < 4) {
            throw new Refusal(503, "the new password is too short");
        }
        user.password = password;
        user.chngpwd = 0;
        user.updated = System.currentTimeMillis();
        otps.remove(user.id);
    }

    /** /notesv3/signup: a new account of the school; the e-mail (or the phone) is its user name. */
    public synchronized String signup(JsonObject data) {
        String email = str(data, "email");
        String cell = str(data, "cell");
        String pwd = str(data, "pwd");
        String fname = str(data, "fname");
        if (fname == null || fname.trim().isEmpty() || pwd == null || pwd.length() < 4
                || ((email == null || email.isEmpty()) && (cell == null || cell.isEmpty()))) {
            throw new Refusal(503, "name, password and an e-mail or phone are needed");
        }
        if ((email != null && !email.isEmpty() && emailExists(email)) || (cell != null && !cell.isEmpty() && phoneExists(cell))) {
            throw new Refusal(503, "an account with this e-mail or phone exists");
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = email != null && !email.isEmpty() ? email : cell;
        u.password = pwd;
        u.fname = fname.trim();
        u.lname = strOr(data, "lname", "");
        u.email = email;
        u.mobile1 = cell == null ? "" : cell;
        u.roleid = intOr(data, "roleid", 6);
        u.uid = "GVS-N-" + u.id;
        u.classname = u.roleid == 7 ? "Staff" : "Parent";
        u.created = u.updated = System.currentTimeMillis();
        u.createdBy = u.id;
        users.put(u.id, u);
        return u.id;
    }

    public synchronized boolean emailExists(String email) {
        return email != null && account(email) != null;
    }

    public synchronized boolean phoneExists(String phone) {
        if (phone == null) {
            return false;
        }
        String p = phone.trim();
        for (User u : users.values()) {
            if (!u.deleted && u.password != null && (p.equals(u.mobile1) || p.equals(u.mobile2))) {
                return true;
            }
        }
        return false;
    }

    public synchronized void updateDevice(Login login, JsonObject deviceinfo) {
        if (deviceinfo != null) {
            login.deviceinfo = deviceinfo;
        }
    }

    /** A reply already given to this state-changing request of this login, if any. */
    public synchronized JsonObject replyGiven(Login login, String key) {
        return login.replies.get(key);
    }

    public synchronized void rememberReply(Login login, String key, JsonObject reply) {
        login.replies.put(key, reply);
    }

    // ---------------------------------------------------------------- login data (login, refresh_me, upgrade_app)

    /** The "data" object of the login reply and of refresh_me (NoteUtils.decodeLoginData). */
    public synchronized JsonObject loginData(Login login) {
        User self = users.get(login.userId);
        JsonArray list = new JsonArray();
        list.add(selfJson(self, false));
        for (String childId : childrenOf(self.id)) {
            list.add(selfJson(users.get(childId), true));
        }
        JsonObject data = new JsonObject();
        data.add("users", list);
        data.add("modules", modules(self));
        data.add("logindetails", loginDetails(login));
        data.addProperty("attendance", self.attendance);
        String fuze = str(settings, "fuzemsg");
        if (fuze != null && !fuze.isEmpty()) {
            data.addProperty("fuzemsg", fuze);
        }
        return data;
    }

    public synchronized JsonObject loginDetails(Login login) {
        User self = users.get(login.userId);
        JsonObject details = settings.getAsJsonObject("logindetails").deepCopy();
        details.addProperty("divname", str(settings, "divname"));
        details.addProperty("loginid", login.id);
        details.addProperty("deviceuniqid", login.deviceuniqid);
        details.addProperty("token", login.token);
        details.addProperty("username", self.username);
        details.addProperty("chngpwd", self.chngpwd);
        String welcome = self.settings.get("welcome-screen");
        if (welcome != null) {
            // the user's own choice in the settings: 2 shows the welcome screen, 1 does not
            details.addProperty("userwelcomescreen", "1".equals(welcome) ? 2 : 1);
        }
        return details;
    }

    private JsonArray modules(User user) {
        JsonObject byRole = settings.getAsJsonObject("modules");
        JsonElement list = byRole == null ? null : byRole.get(String.valueOf(user.roleid));
        return list == null ? new JsonArray() : list.getAsJsonArray().deepCopy();
    }

    /** users[0] (child false) or users[1..] (child true) of the login data. */
    private JsonObject selfJson(User u, boolean child) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("fname", u.fname);
        o.addProperty("lname", u.lname);
        o.addProperty("uid", u.uid == null ? u.id : u.uid);
        o.addProperty("classname", u.classname);
        o.addProperty("roleid", u.roleid);
        o.addProperty("mobile1", u.mobile1);
        if (u.mobile2 != null && !u.mobile2.isEmpty()) {
            o.addProperty("mobile2", u.mobile2);
        }
        if (u.email != null) {
            o.addProperty("email", u.email);
        }
        if (u.username != null) {
            o.addProperty("username", u.username);
        }
        o.add("admingroups", adminGroupsOf(u.id));
        o.add("groups", listedGroupIdsOf(u.id));
        o.addProperty("divid", settings.get("divid").getAsInt());
        o.addProperty("divinfo", GSON.toJson(settings.get("divinfo")));
        o.addProperty("systemIsDeleted", u.deleted);
        o.addProperty("systemCreatedBy", u.createdBy);
        o.addProperty("systemUpdatedBy", u.createdBy);
        o.addProperty("systemCreatedAt", ts(u.created));
        o.addProperty("systemUpdatedAt", ts(u.updated));
        o.addProperty("profilepicpath", u.profilepicpath);
        o.addProperty("emailverified", u.emailverified);
        o.addProperty("isclientadmin", u.isclientadmin);
        if (child || u.parentId != null || !u.dob.isEmpty()) {
            o.addProperty("parentname", u.parentname);
            o.addProperty("bloodgroup", u.bloodgroup);
            o.addProperty("barcodeid", u.barcodeid);
            o.addProperty("dob", u.dob);
            o.addProperty("address", u.address);
            o.addProperty("isverified", u.isverified);
            o.addProperty("validity", u.validity);
        }
        if (u.pid != null) {
            o.addProperty("pid", u.pid);
        }
        if (!child) {
            o.addProperty("chngpwd", u.chngpwd);
            o.addProperty("attendance", u.attendance);
        }
        return o;
    }

    // ---------------------------------------------------------------- users

    /** The user shape of usersdetail and get_updated_users (NoteUtils.parseUser). */
    synchronized JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        if (u.username != null) {
            o.addProperty("username", u.username);
        }
        o.addProperty("fname", u.fname);
        o.addProperty("lname", u.lname);
        o.addProperty("status", 1);
        o.addProperty("emailverified", u.emailverified);
        o.addProperty("roleid", u.roleid);
        o.add("admingroups", adminGroupsOf(u.id));
        o.add("groups", groupIdsOf(u.id));
        o.addProperty("mobile1", u.mobile1);
        if (u.mobile2 != null && !u.mobile2.isEmpty()) {
            o.addProperty("mobile2", u.mobile2);
        }
        o.addProperty("divid", settings.get("divid").getAsInt());
        o.addProperty("systemIsDeleted", u.deleted);
        o.addProperty("systemCreatedBy", u.createdBy);
        o.addProperty("systemUpdatedBy", u.createdBy);
        o.addProperty("systemCreatedAt", ts(u.created));
        o.addProperty("systemUpdatedAt", ts(u.updated));
        o.addProperty("isclientadmin", u.isclientadmin);
        o.addProperty("profilepicpath", u.profilepicpath);
        return o;
    }

    /** usersdetail/v3.0: the users of the school among the ids asked for. */
    public synchronized JsonArray usersDetail(JsonArray ids) {
        JsonArray out = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        if (ids != null) {
            for (JsonElement e : ids) {
                String id = e.isJsonNull() ? null : e.getAsString();
                User u = id == null ? null : users.get(id);
                if (u != null && seen.add(id)) {
                    out.add(userJson(u));
                }
            }
        }
        return out;
    }

    /** get_updated_users/v3.0: the viewer's children and the members of the viewer's groups changed since. */
    public synchronized JsonArray updatedUsers(String viewer, long since) {
        Set<String> ids = new LinkedHashSet<>(childrenOf(viewer));
        for (Group g : visibleGroups(viewer)) {
            ids.addAll(g.members);
        }
        JsonArray out = new JsonArray();
        for (String id : ids) {
            User u = users.get(id);
            if (u != null && u.updated >= since) {
                out.add(userJson(u));
            }
        }
        return out;
    }

    /** edit_profileinfo: new phone numbers of the acting user; 503 if one is another account's. */
    public synchronized JsonObject editProfileInfo(String userId, String mobile1, String mobile2) {
        User user = users.get(userId);
        if (mobile1 == null || !mobile1.trim().matches("\\+?[0-9]{6,15}")) {
            throw new Refusal(503, "the phone number is not valid");
        }
        if (mobile2 != null && !mobile2.trim().isEmpty() && !mobile2.trim().matches("\\+?[0-9]{6,15}")) {
            throw new Refusal(503, "the second phone number is not valid");
        }
        for (User other : users.values()) {
            if (!other.id.equals(userId) && other.password != null
                    && (mobile1.trim().equals(other.mobile1) || mobile1.trim().equals(other.mobile2))) {
                throw new Refusal(503, "this phone number belongs to another account");
            }
        }
        user.mobile1 = mobile1.trim();
        user.mobile2 = mobile2 == null || mobile2.trim().isEmpty() ? null : mobile2.trim();
        user.updated = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("mobile1", user.mobile1);
        data.addProperty("mobile2", user.mobile2 == null ? "" : user.mobile2);
        return data;
    }

    /** edit_user/v3.0: the profile fields a user (or a parent for a child) may change. */
    public synchronized JsonObject editUser(String userId, JsonObject details) {
        User user = users.get(userId);
        if (details == null || details.size() == 0) {
            throw new Refusal(503, "nothing to change");
        }
        for (Map.Entry<String, JsonElement> e : details.entrySet()) {
            String value = e.getValue().isJsonNull() ? "" : e.getValue().getAsString().trim();
            switch (e.getKey()) {
                case "dob":
                    if (!value.isEmpty()) {
                        try {
                            // the student card sends the month and day unpadded ("2015-3-7")
                            value = java.time.LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-M-d")).toString();
                        } catch (DateTimeParseException ex) {
                            throw new Refusal(503, "the date of birth is not yyyy-MM-dd");
                        }
                    }
                    user.dob = value;
                    break;
                case "address":
                    user.address = value;
                    break;
                case "bloodgroup":
                    user.bloodgroup = value;
                    break;
                case "fname":
                    if (value.isEmpty()) {
                        throw new Refusal(503, "the first name is empty");
                    }
                    user.fname = value;
                    break;
                case "lname":
                    user.lname = value;
                    break;
                case "email":
                    user.email = value;
                    break;
                default:
                    throw new Refusal(503, "field " + e.getKey() + " cannot be changed");
            }
        }
        user.updated = System.currentTimeMillis();
        return userJson(user);
    }

    /** A new profile picture of the user (or a child): its address is given with the user from now on. */
    public synchronized JsonObject setProfilePicture(String userId, String url) {
        User user = users.get(userId);
        user.profilepicpath = url;
        user.updated = System.currentTimeMillis();
        return userJson(user);
    }

    /** event/v3.0 (settings and notification acks), appinstalls and ping: kept on the user. */
    public synchronized void recordEvent(String userId, String request, JsonObject body) {
        User user = users.get(userId);
        JsonObject event = new JsonObject();
        event.addProperty("request", request);
        event.addProperty("at", ts(System.currentTimeMillis()));
        if (body.has("type")) {
            event.add("type", body.get("type"));
        }
        if (body.has("data")) {
            event.add("data", body.get("data"));
        }
        user.events.add(event);
        if ("settings".equals(str(body, "type")) && body.get("data") != null && body.get("data").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("data")) {
                if (e.isJsonObject()) {
                    JsonObject kv = e.getAsJsonObject();
                    String key = str(kv, "key");
                    if (key != null) {
                        user.settings.put(key, strOr(kv, "value", ""));
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- groups

    /** The group shape of mygroups, group details and join/create replies (NoteUtils.parseChannel). */
    synchronized JsonObject groupJson(Group g, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("commtype", g.commtype);
        o.addProperty("name", g.name);
        o.addProperty("desc", g.desc);
        o.addProperty("gtype", g.gtype);
        o.addProperty("systemCreatedBy", g.createdBy);
        o.addProperty("channelid", g.id);
        o.addProperty("uniquecode", g.code);
        JsonArray members = new JsonArray();
        g.members.forEach(members::add);
        o.add("members", members);
        JsonArray admins = new JsonArray();
        g.admins.forEach(admins::add);
        o.add("admins", admins);
        o.addProperty("divid", settings.get("divid").getAsInt());
        o.addProperty("systemIsDeleted", g.deleted);
        o.addProperty("systemUpdatedBy", g.updatedBy);
        o.addProperty("systemCreatedAt", ts(g.created));
        o.addProperty("systemUpdatedAt", ts(g.updated));
        o.addProperty("profilepicpath", g.profilepicpath);
        o.addProperty("wmenabled", 0);
        o.addProperty("showmembers", g.showmembers);
        o.addProperty("isexited", viewer != null && !isMember(g, viewer)
                && exitedGroups.getOrDefault(viewer, new LinkedHashSet<>()).contains(g.id));
        return o;
    }

    /** The groups the viewer or one of their children is in, and the ones they left and did not dismiss. */
    synchronized List<Group> visibleGroups(String viewer) {
        List<Group> out = new ArrayList<>();
        Set<String> exited = exitedGroups.getOrDefault(viewer, new LinkedHashSet<>());
        for (Group g : groups.values()) {
            if (isMember(g, viewer) || exited.contains(g.id)) {
                out.add(g);
            }
        }
        return out;
    }

    /** mygroups (since = 0) and get_updated_groups. */
    public synchronized JsonArray groupsFor(String viewer, long since) {
        JsonArray out = new JsonArray();
        for (Group g : visibleGroups(viewer)) {
            if (g.updated >= since) {
                out.add(groupJson(g, viewer));
            }
        }
        return out;
    }

    /** group_details and multiple_groups_details: groups the viewer can see; 504 for one that is not. */
    public synchronized JsonObject groupDetails(String viewer, String groupId) {
        Group g = groupId == null ? null : groups.get(groupId.trim());
        if (g == null || !visibleGroups(viewer).contains(g)) {
            throw new Refusal(504, "no such group");
        }
        return groupJson(g, viewer);
    }

    /** create_group/v3.0: teachers only; the creator is its first member and admin, with a new join code. */
    public synchronized JsonObject createGroup(String userId, String name, String description) {
        User user = users.get(userId);
        if (user.roleid != 7) {
            throw new Refusal(503, "only teachers can create groups");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new Refusal(503, "the group needs a name");
        }
        Group g = new Group();
        g.id = String.valueOf(nextGroupId++);
        g.name = name.trim();
        g.desc = description == null ? "" : description.trim();
        g.code = newJoinCode();
        g.createdBy = g.updatedBy = userId;
        g.members.add(userId);
        g.admins.add(userId);
        g.created = g.updated = System.currentTimeMillis();
        groups.put(g.id, g);
        return groupJson(g, userId);
    }

    /** join_group/v3.0 by join code, for the login's user or one of their children; 504 for a wrong code. */
    public synchronized JsonObject joinGroup(String loginUser, String code, String joiner) {
        String who = joiner == null || joiner.isEmpty() ? loginUser : joiner;
        if (!who.equals(loginUser) && !childrenOf(loginUser).contains(who)) {
            throw new Refusal(503, "user " + who + " cannot be joined by this login");
        }
        Group found = null;
        for (Group g : groups.values()) {
            if (!g.deleted && code != null && g.code.equalsIgnoreCase(code.trim())) {
                found = g;
            }
        }
        if (found == null) {
            throw new Refusal(504, "no group has this code");
        }
        if (found.members.add(who)) {
            found.updated = System.currentTimeMillis();
            found.updatedBy = who;
            users.get(who).updated = found.updated;
        }
        exitedGroups.getOrDefault(who, new LinkedHashSet<>()).remove(found.id);
        exitedGroups.getOrDefault(loginUser, new LinkedHashSet<>()).remove(found.id);
        return groupJson(found, loginUser);
    }

    /**
     * leave_group/v3.0: a user (or parent for a child) leaves, or a group admin removes a member.
     * The one who is out sees the group as exited until remove_exited_group.
     */
    public synchronized JsonObject leaveGroup(String actor, String groupId, String removeId) {
        Group g = groupId == null ? null : groups.get(groupId);
        if (g == null || g.deleted) {
            throw new Refusal(504, "no such group");
        }
        String who = removeId == null || removeId.isEmpty() ? actor : removeId;
        boolean self = who.equals(actor) || childrenOf(actor).contains(who);
        if (!self && !g.admins.contains(actor)) {
            throw new Refusal(503, "only a group admin can remove a member");
        }
        if (!g.members.contains(who)) {
            throw new Refusal(503, "user " + who + " is not a member of the group");
        }
        if (g.admins.contains(who) && g.admins.size() == 1 && g.members.size() > 1) {
            throw new Refusal(503, "the group's only admin cannot leave it; make another admin first");
        }
        g.members.remove(who);
        g.admins.remove(who);
        g.updated = System.currentTimeMillis();
        g.updatedBy = actor;
        users.get(who).updated = g.updated;
        exitedGroups.computeIfAbsent(who, k -> new LinkedHashSet<>()).add(g.id);
        User user = users.get(who);
        if (user.parentId != null && !isMember(g, user.parentId)) {
            exitedGroups.computeIfAbsent(user.parentId, k -> new LinkedHashSet<>()).add(g.id);
        }
        return groupJson(g, actor);
    }

    /** make_admin/v3.0: a group admin makes a member an admin. */
    public synchronized JsonObject makeAdmin(String actor, String groupId, String adminId) {
        Group g = groupId == null ? null : groups.get(groupId);
        if (g == null || g.deleted) {
            throw new Refusal(504, "no such group");
        }
        if (!g.admins.contains(actor)) {
            throw new Refusal(503, "only a group admin can make admins");
        }
        if (adminId == null || !g.members.contains(adminId)) {
            throw new Refusal(503, "only a member can be made admin");
        }
        if (g.admins.add(adminId)) {
            g.updated = System.currentTimeMillis();
            g.updatedBy = actor;
        }
        return groupJson(g, actor);
    }

    /** update_group/v3.0: a group admin gives the group a new picture, kept at the url given. */
    public synchronized JsonObject setGroupPicture(String actor, String groupId, String url) {
        Group g = groupId == null ? null : groups.get(groupId);
        if (g == null || g.deleted) {
            throw new Refusal(504, "no such group");
        }
        if (!g.admins.contains(actor)) {
            throw new Refusal(503, "only a group admin can change the group picture");
        }
        g.profilepicpath = url;
        g.updated = System.currentTimeMillis();
        g.updatedBy = actor;
        return groupJson(g, actor);
    }

    /** remove_exited_group/v3.0: the user dismisses a group they are out of. */
    public synchronized void removeExitedGroup(String actor, String groupId, String userId) {
        String who = userId == null || userId.isEmpty() ? actor : userId;
        if (!who.equals(actor) && !childrenOf(actor).contains(who)) {
            throw new Refusal(503, "user " + who + " is not this login's");
        }
        Set<String> exited = exitedGroups.get(who);
        if (exited != null) {
            exited.remove(groupId);
        }
    }

    // ---------------------------------------------------------------- notes

    /**
     * compose_note/v3.0: stores the note the app sends (NoteUtils.getNoteRequestData) under a new
     * id. A second compose with the same requestid from the same composer is refused with 603, so
     * the app asks duplicate_note for the stored copy. Group notes need the composer to be a group
     * admin (or a member where everyone may post).
     */
    public synchronized Note compose(String composer, String requestId, JsonObject in) {
        if (in == null) {
            throw new Refusal(503, "the note is missing");
        }
        String key = composer + "|" + requestId;
        if (requestId != null && composed.containsKey(key)) {
            throw new Refusal(603, "this note was already received");
        }
        String composerId = strOr(in, "composer_id", composer);
        if (!composerId.equals(composer)) {
            throw new Refusal(503, "composer_id is not the requesting user");
        }
        Note n = new Note();
        n.msgtype = intOr(in, "msgtype", 1);
        if (n.msgtype == 1) {
            for (String id : strOr(in, "receivergroupids", "").split(",")) {
                String gid = id.trim();
                if (gid.isEmpty() || n.groups.contains(gid)) {
                    continue;
                }
                Group g = groups.get(gid);
                if (g == null || g.deleted) {
                    throw new Refusal(503, "no such group " + gid);
                }
                if (!g.admins.contains(composer) && !(g.commtype == 2 && g.members.contains(composer))) {
                    throw new Refusal(503, "only the admins of " + g.name + " can send notes to it");
                }
                n.groups.add(gid);
            }
            if (n.groups.isEmpty()) {
                throw new Refusal(503, "the note names no group");
            }
        } else if (n.msgtype == 2) {
            String to = strOr(in, "receiveruserids", "").split(",")[0].trim();
            if (!users.containsKey(to) || to.equals(composer)) {
                throw new Refusal(503, "no such recipient " + to);
            }
            n.recipient = to;
        } else {
            throw new Refusal(503, "msgtype must be 1 or 2");
        }
        long now = System.currentTimeMillis();
        ZoneId zone = zone(str(in, "timezone"));
        n.id = String.valueOf(nextNoteId++);
        n.lid = str(in, "lid");
        n.composer = composer;
        n.title = strOr(in, "title", "");
        n.msg = strOr(in, "msg", "");
        n.tags = strOr(in, "tags", "");
        n.notetype = intOr(in, "note_type", intOr(in, "notetype", 1));
        n.mmtype = intOr(in, "mmtype", 1);
        n.mmpath = strOr(in, "fileUrl", strOr(in, "mmpath", ""));
        n.mmsize = intOr(in, "mmsize", 0);
        n.src = intOr(in, "src", 1);
        n.haswm = boolOr(in, "haswm", false);
        n.filename = str(in, "filename");
        n.extension = str(in, "extension");
        String capture = str(in, "capturetime");
        n.capture = capture == null || capture.isEmpty() ? now : parseTsOr(capture, zone, now);
        n.created = n.updated = now;
        String scheduled = str(in, "scheduledts");
        if (scheduled != null && !scheduled.isEmpty() && (boolOr(in, "isschedulednote", true))) {
            long at = parseTs(scheduled, zone);
            if (at > now) {
                n.scheduledAt = at;
                n.updated = at;
            }
        }
        notes.put(n.id, n);
        if (requestId != null) {
            composed.put(key, n.id);
        }
        return n;
    }

    /** duplicate_note/v3.0: the stored note of that compose request (or local id), or null. */
    public synchronized Note findComposed(String composer, String previousRequestId, String lid) {
        String id = composed.get(composer + "|" + previousRequestId);
        if (id == null && lid != null) {
            for (Note n : notes.values()) {
                if (composer.equals(n.composer) && lid.equals(n.lid)) {
                    id = n.id;
                }
            }
        }
        Note n = id == null ? null : notes.get(id);
        return n == null || n.deleted ? null : n;
    }

    private boolean due(Note n, long now) {
        return n.scheduledAt == null || n.scheduledAt <= now;
    }

    /** Whether the viewer (for themselves or a child) gets this note. */
    private boolean visible(Note n, String viewer, long now) {
        if (n.deleted || n.hiddenFor.contains(viewer)) {
            return false;
        }
        if (viewer.equals(n.composer)) {
            return true;
        }
        if (!due(n, now)) {
            return false;
        }
        if (n.msgtype == 2) {
            return viewer.equals(n.recipient) || childrenOf(viewer).contains(n.recipient);
        }
        for (String gid : n.groups) {
            Group g = groups.get(gid);
            if (g != null && isMember(g, viewer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * notes/v3.2: the notes of the viewer's groups and one-to-one notes to or from them (or their
     * children) delivered since the given time, newest first; scheduled notes only once due.
     */
    public synchronized List<Note> notesFor(String viewer, long since) {
        long now = System.currentTimeMillis();
        List<Note> out = new ArrayList<>();
        for (Note n : notes.values()) {
            if (!visible(n, viewer, now)) {
                continue;
            }
            if (!due(n, now)) {
                continue; // the composer's pending ones go to schedulednotes
            }
            long delivered = n.scheduledAt == null ? n.updated : Math.max(n.updated, n.scheduledAt);
            if (delivered >= since) {
                out.add(n);
            }
        }
        out.sort(Comparator.comparingLong((Note n) -> n.scheduledAt == null ? n.created : n.scheduledAt).reversed());
        return out;
    }

    /**
     * The changes since the given time to notes delivered before: "onetoone" (read times of the
     * viewer's one-to-one notes, {id, indvidrecpreadts}), "opinion" ({id, opinion, opinioncount})
     * and "quesCount" ({id, ques, quescount}), as NoteRepository applies them.
     */
    public synchronized JsonObject noteChanges(String viewer, long since) {
        long now = System.currentTimeMillis();
        JsonArray onetoone = new JsonArray();
        JsonArray opinion = new JsonArray();
        JsonArray ques = new JsonArray();
        for (Note n : notes.values()) {
            if (!visible(n, viewer, now) || !due(n, now)) {
                continue;
            }
            long[] read = n.msgtype == 2 && viewer.equals(n.composer) ? n.reads.get(n.recipient) : null;
            if (read != null && read[1] >= since) {
                JsonObject o = new JsonObject();
                o.addProperty("id", n.id);
                o.addProperty("indvidrecpreadts", ts(read[0]));
                onetoone.add(o);
            }
            if (n.marksUpdated > 0 && n.marksUpdated >= since) {
                JsonObject o = new JsonObject();
                o.addProperty("id", n.id);
                o.addProperty("opinion", n.opinions.getOrDefault(viewer, 0));
                o.addProperty("opinioncount", count(n.opinions));
                opinion.add(o);
                JsonObject q = new JsonObject();
                q.addProperty("id", n.id);
                q.addProperty("ques", n.questions.getOrDefault(viewer, 0));
                q.addProperty("quescount", count(n.questions));
                ques.add(q);
            }
        }
        JsonObject changes = new JsonObject();
        changes.add("onetoone", onetoone);
        changes.add("opinion", opinion);
        changes.add("quesCount", ques);
        return changes;
    }

    /** The composer's scheduled notes that are not due yet. */
    public synchronized List<Note> pendingScheduled(String composer) {
        long now = System.currentTimeMillis();
        List<Note> out = new ArrayList<>();
        for (Note n : notes.values()) {
            if (!n.deleted && composer.equals(n.composer) && !due(n, now) && !n.groups.isEmpty()) {
                out.add(n);
            }
        }
        return out;
    }

    /** A note the viewer (or their child) gets, by id; null for one they do not. */
    synchronized Note visibleNote(String viewer, String id) {
        Note n = id == null ? null : notes.get(id);
        return n != null && visible(n, viewer, System.currentTimeMillis()) ? n : null;
    }

    /** The note shape of replies (NoteUtils.parseNote), as the viewer sees it. */
    public synchronized JsonObject noteJson(Note n, String viewer) {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        boolean composer = viewer.equals(n.composer);
        if (composer && n.lid != null) {
            o.addProperty("lid", n.lid);
        }
        if (composer && !due(n, now)) {
            o.addProperty("scheduledts", ts(n.scheduledAt));
            JsonArray gs = new JsonArray();
            for (String gid : n.groups) {
                JsonObject g = new JsonObject();
                g.addProperty("id", gid);
                gs.add(g);
            }
            o.add("groups", gs);
        } else {
            o.addProperty("group", n.msgtype == 1 ? String.join(",", n.groups) : "");
        }
        o.addProperty("msgtype", n.msgtype);
        o.addProperty("src", n.src);
        o.addProperty("state", 1);
        if (n.msgtype == 2) {
            o.addProperty("indvidrecpid", n.recipient);
            long[] read = n.reads.get(n.recipient);
            if (read != null) {
                o.addProperty("indvidrecpreadts", ts(read[0]));
            }
        }
        o.addProperty("systemCreatedBy", n.composer);
        o.addProperty("systemUpdatedBy", n.composer);
        o.addProperty("tags", n.tags);
        o.addProperty("title", n.title);
        o.addProperty("msg", n.msg);
        if (n.notetype == 9) {
            // a quiz travels as "message" (NoteUtils.QUIZ), which the app keeps as the quiz
            o.addProperty("message", n.msg);
        }
        o.addProperty("notetype", n.notetype);
        o.addProperty("mmtype", n.mmtype);
        o.addProperty("mmpath", n.mmpath);
        o.addProperty("mmsize", n.mmsize);
        if (n.filename != null) {
            o.addProperty("filename", n.filename);
        }
        if (n.extension != null) {
            o.addProperty("extension", n.extension);
        }
        o.addProperty("divid", settings.get("divid").getAsInt());
        o.addProperty("systemIsDeleted", n.deleted);
        long shownAt = n.scheduledAt != null && due(n, now) ? n.scheduledAt : n.created;
        o.addProperty("systemCreatedAt", ts(shownAt));
        o.addProperty("systemUpdatedAt", ts(Math.max(shownAt, n.updated)));
        o.addProperty("capturetime", ts(n.capture));
        o.addProperty("haswm", n.haswm);
        long[] read = n.reads.get(viewer);
        if (read != null) {
            o.addProperty("msgreadts", ts(read[0]));
        }
        String response = n.responses.get(viewer);
        if (response != null) {
            o.addProperty("resptxt", response);
        }
        o.addProperty("opinion", n.opinions.getOrDefault(viewer, 0));
        o.addProperty("opinioncount", count(n.opinions));
        o.addProperty("ques", n.questions.getOrDefault(viewer, 0));
        o.addProperty("quescount", count(n.questions));
        return o;
    }

    private static int count(Map<String, Integer> marks) {
        int c = 0;
        for (int v : marks.values()) {
            if (v > 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * update_notes/v3.1: read receipts (readts, in the sender's time zone), RSVP answers (resptxt),
     * upvotes (opinion), questions (ques) and deletions for oneself (isdeleted). Answers the ids it took.
     */
    public synchronized JsonArray updateNotes(String viewer, JsonArray entries, String timezone) {
        long now = System.currentTimeMillis();
        ZoneId zone = zone(timezone);
        JsonArray done = new JsonArray();
        if (entries == null) {
            throw new Refusal(503, "notes are missing");
        }
        for (JsonElement e : entries) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject u = e.getAsJsonObject();
            Note n = notes.get(str(u, "id"));
            if (n == null || !visible(n, viewer, now)) {
                continue;
            }
            if (intOr(u, "isdeleted", 0) == 1) {
                n.hiddenFor.add(viewer);
                done.add(n.id);
                continue;
            }
            String readTs = str(u, "readts");
            if (readTs != null && !readTs.isEmpty() && !viewer.equals(n.composer) && !n.reads.containsKey(viewer)) {
                n.reads.put(viewer, new long[]{Math.min(parseTsOr(readTs, zone, now), now), now});
            }
            String response = str(u, "resptxt");
            if (response != null && !response.isEmpty() && !"null".equals(response)) {
                n.responses.put(viewer, response);
            }
            if (u.has("opinion") && intOr(u, "opinion", 0) != n.opinions.getOrDefault(viewer, 0)) {
                n.opinions.put(viewer, intOr(u, "opinion", 0));
                n.marksUpdated = now;
            }
            if (u.has("ques") && intOr(u, "ques", 0) != n.questions.getOrDefault(viewer, 0)) {
                n.questions.put(viewer, intOr(u, "ques", 0));
                n.marksUpdated = now;
            }
            done.add(n.id);
        }
        return done;
    }

    /**
     * notes_stat/v3.0 for the composer or a group admin: recipients (total; a child counts as its
     * parent, who reads the note), RSVP answers as the app's RSVPOptionsAdapter gives them (1
     * attending = positive, 3 not attending = negative, 2 maybe = neutral) and the readers recorded
     * since lastsyncts.
     */
    public synchronized JsonArray noteStats(String viewer, JsonArray ids, long since) {
        JsonArray out = new JsonArray();
        if (ids == null) {
            return out;
        }
        for (JsonElement e : ids) {
            Note n = e.isJsonNull() ? null : notes.get(e.getAsString());
            if (n == null || n.deleted || !(viewer.equals(n.composer) || adminOfAny(viewer, n.groups))) {
                continue;
            }
            Set<String> recipients = new LinkedHashSet<>();
            if (n.msgtype == 2) {
                recipients.add(n.recipient);
            } else {
                for (String gid : n.groups) {
                    Group g = groups.get(gid);
                    if (g != null) {
                        for (String member : g.members) {
                            // a child's notes reach their parent, who reads them
                            User u = users.get(member);
                            recipients.add(u != null && u.parentId != null ? u.parentId : member);
                        }
                    }
                }
                recipients.remove(n.composer);
            }
            int positive = 0, negative = 0, neutral = 0;
            for (String r : n.responses.values()) {
                if ("1".equals(r)) {
                    positive++;
                } else if ("3".equals(r)) {
                    negative++;
                } else if ("2".equals(r)) {
                    neutral++;
                }
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("total", recipients.size());
            stats.addProperty("positive", positive);
            stats.addProperty("negative", negative);
            stats.addProperty("neutral", neutral);
            JsonArray details = new JsonArray();
            for (Map.Entry<String, long[]> r : n.reads.entrySet()) {
                if (r.getValue()[1] >= since) {
                    JsonObject d = new JsonObject();
                    d.addProperty("userid", r.getKey());
                    d.addProperty("readts", ts(r.getValue()[0]));
                    details.add(d);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.add("stats", stats);
            o.add("details", details);
            out.add(o);
        }
        return out;
    }

    /**
     * delete_scheduled_notes/v3.0: takes groups off the composer's scheduled notes that are due
     * in 15 minutes or more (a note left with no group is dropped). 512 when one is due sooner, is
     * already sent or is unknown: the app then says "Scheduled notes can be deleted upto before 15
     * minutes of scheduled time".
     */
    public synchronized JsonArray deleteScheduled(String composer, JsonArray entries) {
        long now = System.currentTimeMillis();
        if (entries == null || entries.size() == 0) {
            throw new Refusal(503, "notes are missing");
        }
        for (JsonElement e : entries) {
            Note n = notes.get(str(e.getAsJsonObject(), "id"));
            if (n == null || n.deleted || !composer.equals(n.composer) || due(n, now + 15 * 60_000L)) {
                throw new Refusal(512, "the note is sent in less than 15 minutes or already sent");
            }
        }
        JsonArray done = new JsonArray();
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            Note n = notes.get(str(entry, "id"));
            String gid = str(entry, "group_id");
            if (gid == null || gid.isEmpty()) {
                n.groups.clear();
            } else {
                n.groups.remove(gid.replace(",", "").trim());
            }
            if (n.groups.isEmpty()) {
                n.deleted = true;
            }
            n.updated = now;
            done.add(n.id);
        }
        return done;
    }

    // ---------------------------------------------------------------- helpers

    private User account(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        for (User u : users.values()) {
            if (u.deleted || u.password == null) {
                continue;
            }
            if (n.equalsIgnoreCase(u.username) || n.equalsIgnoreCase(u.email) || n.equals(u.mobile1)) {
                return u;
            }
        }
        return null;
    }

    /** An open login by its id, or null (pages that carry the login id and no token). */
    synchronized Login openLogin(String loginId) {
        Login login = loginId == null ? null : logins.get(loginId);
        return login != null && login.active ? login : null;
    }

    List<String> childrenOf(String userId) {
        List<String> out = new ArrayList<>();
        for (User u : users.values()) {
            if (userId != null && userId.equals(u.parentId) && !u.deleted) {
                out.add(u.id);
            }
        }
        return out;
    }

    /** Member of the group themselves or through a child. */
    private boolean isMember(Group g, String userId) {
        if (g.deleted) {
            return false;
        }
        if (g.members.contains(userId)) {
            return true;
        }
        for (String child : childrenOf(userId)) {
            if (g.members.contains(child)) {
                return true;
            }
        }
        return false;
    }

    private boolean adminOfAny(String userId, List<String> groupIds) {
        for (String gid : groupIds) {
            Group g = groups.get(gid);
            if (g != null && g.admins.contains(userId)) {
                return true;
            }
        }
        return false;
    }

    private JsonArray groupIdsOf(String userId) {
        JsonArray out = new JsonArray();
        for (Group g : groups.values()) {
            if (!g.deleted && g.members.contains(userId)) {
                out.add(g.id);
            }
        }
        return out;
    }

    /**
     * The login's own list: the groups the user is in and the ones they left (or were removed
     * from) and did not dismiss yet with remove_exited_group, as mygroups lists them.
     */
    private JsonArray listedGroupIdsOf(String userId) {
        JsonArray out = groupIdsOf(userId);
        for (String id : exitedGroups.getOrDefault(userId, new LinkedHashSet<>())) {
            Group g = groups.get(id);
            if (g != null && !g.deleted && !out.contains(new JsonPrimitive(id))) {
                out.add(id);
            }
        }
        return out;
    }

    private JsonArray adminGroupsOf(String userId) {
        JsonArray out = new JsonArray();
        for (Group g : groups.values()) {
            if (!g.deleted && g.admins.contains(userId)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", g.id);
                out.add(o);
            }
        }
        return out;
    }

    private String newJoinCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                code.append(letters.charAt(random.nextInt(letters.length())));
            }
            boolean taken = false;
            for (Group g : groups.values()) {
                taken |= g.code.equalsIgnoreCase(code.toString());
            }
            if (!taken) {
                return code.toString();
            }
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- for the area backends

    /** A section of the "school" object of school.json (area data), or an empty object. */
    synchronized JsonObject section(String name) {
        JsonElement e = settings.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject().deepCopy() : new JsonObject();
    }

    synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    synchronized List<User> allUsers() {
        return new ArrayList<>(users.values());
    }

    synchronized List<Group> allGroups() {
        return new ArrayList<>(groups.values());
    }

    synchronized Set<String> children(String parentId) {
        return new LinkedHashSet<>(childrenOf(parentId));
    }

    synchronized String newToken() {
        return randomHex(24);
    }

    private static boolean same(String a, String b) {
        return a != null && b != null
                && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** "Basic <base64>" (line breaks and spaces allowed inside) to {user, password}, or null. */
    static String[] basicCredentials(String header) {
        if (header == null || !header.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getMimeDecoder().decode(header.trim().substring(6).replaceAll("\\s", "")),
                    StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static JsonObject parseObject(String text) {
        try {
            JsonElement e = text == null ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" in Asia/Kolkata, the form every timestamp of the contract takes. */
    static String ts(long millis) {
        return TS.format(Instant.ofEpochMilli(millis).atZone(IST));
    }

    /** A "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm" time in the zone; 503 when unreadable. */
    static long parseTs(String text, ZoneId zone) {
        if (text == null) {
            throw new Refusal(503, "a time is missing");
        }
        String t = text.trim();
        try {
            LocalDateTime local = t.length() <= 16 ? LocalDateTime.parse(t, TS_MINUTES) : LocalDateTime.parse(t, TS);
            return local.atZone(zone).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Refusal(503, "unreadable time " + text);
        }
    }

    static long parseTsOr(String text, ZoneId zone, long fallback) {
        try {
            return parseTs(text, zone);
        } catch (Refusal e) {
            return fallback;
        }
    }

    /** lastsyncts: "-1", empty or missing means from the beginning. */
    static long since(String lastsyncts) {
        if (lastsyncts == null || lastsyncts.trim().isEmpty() || lastsyncts.trim().equals("-1")) {
            return Long.MIN_VALUE;
        }
        return parseTsOr(lastsyncts, IST, Long.MIN_VALUE);
    }

    static ZoneId zone(String id) {
        try {
            return id == null || id.isEmpty() ? IST : ZoneId.of(id);
        } catch (RuntimeException e) {
            return IST;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : GSON.toJson(e);
    }

    static String strOr(JsonObject o, String key, String fallback) {
        String s = str(o, key);
        return s == null ? fallback : s;
    }

    static int intOr(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean() ? 1 : 0;
        }
        try {
            return (int) Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    static boolean boolOr(JsonObject o, String key, boolean fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        String s = p.getAsString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }
}
