/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import static standin.RestServlet.ANY;
import static standin.School.str;

/**
 * The media store of notes (notes S6 6.B, S3 6.4 #12 and 6.5). Attachments reach the backend in
 * two ways, and both end in one bucket, "media-bucket", served publicly at
 * https://media-bucket.example/&lt;key&gt;:
 * <ul>
 * <li>compose_note_attachment/v3.0, a multipart form post to /notesv3/operate (MediaUploaderModel):
 * the note as JSON in "data" and, for images, voice notes and documents, the file in "file", which
 * is stored under a new key; a video comes without a file but with the "fileUrl" of its copy in
 * the bucket. The note is then stored like a compose_note/v3.0 and answered as the upload queues
 * expect.</li>
 * <li>S3 itself, for videos (FileUploadService, FileDownloadService, MediaDownloaderService): the
 * AWS SDK signs in through the Cognito identity pool of raw/awsconfiguration.json, which answers
 * with plain session credentials, and puts and gets objects of the bucket with them
 * (media-bucket.s3.ap-southeast-1.amazonaws.com, or path style on s3.ap-southeast-1.amazonaws.com).
 * The hosts file points those AWS names here, as it does the app's own.</li>
 * </ul>
 * Objects live in memory for the life of the server; the school's own pictures (stubs/server/media)
 * are there from the start, each under its file name.
 */
final class Media {

    static final String ATTACHMENT = "compose_note_attachment/v3.0";
    static final String PUBLIC_HOST = "media-bucket.example";
    static final String PUBLIC_URL = "https://" + PUBLIC_HOST + "/";
    static final String BUCKET = "media-bucket";
    static final String S3_HOST = "s3.ap-southeast-1.amazonaws.com";
    static final String COGNITO_HOST = "cognito-identity.ap-southeast-1.amazonaws.com";

    private static final class StoredObject {
        final byte[] bytes;
        final String contentType;
        final String etag;
        final long modified = System.currentTimeMillis();

        StoredObject(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
            this.etag = md5Hex(bytes);
        }
    }

    private static final Map<String, StoredObject> OBJECTS = new ConcurrentHashMap<>();
    /** Cognito identity id to the access key id last issued to it. */
    private static final Map<String, String> IDENTITIES = new ConcurrentHashMap<>();
    private static final Set<String> ACCESS_KEYS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    private Media() {
    }

    static void register() {
        RestServlet.operation(ANY, "/notesv3/operate", ATTACHMENT, Media::attachment);
    }

    /** Puts the files of dir into the bucket under their file names. */
    static void seed(Path dir) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                OBJECTS.put(file.getFileName().toString(), new StoredObject(Files.readAllBytes(file), Files.probeContentType(file)));
            }
        }
    }

    // ---------------------------------------------------------------- compose_note_attachment/v3.0

    /**
     * Stores the sent file (or checks the bucket for the fileUrl of an uploaded one), stores the
     * note as compose_note/v3.0 does (603 for a requestid already received) and answers with the
     * stored note: "notes":[note], or for a scheduled note "notes":{id, lid, mmpath, mmsize,
     * scheduledts}. A refusal keeps "requestid", by which the app finds its note.
     */
    private static RestServlet.Reply attachment(HttpServletRequest req, School school) throws IOException {
        String requestId = req.getParameter("requestid");
        JsonObject body = new JsonObject();
        body.addProperty("request", ATTACHMENT);
        body.addProperty("requestid", requestId);
        try {
            School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
            String user = school.actingUser(login, req.getParameter("user_id"));
            JsonObject data = School.parseObject(req.getParameter("data"));
            JsonElement noteElement = data.get("note");
            JsonObject note = noteElement != null && noteElement.isJsonObject() ? noteElement.getAsJsonObject()
                    : School.parseObject(noteElement == null ? null : noteElement.getAsString());
            if (note.size() == 0) {
                throw new School.Refusal(503, "the note is missing");
            }
            Part file = isMultipart(req) ? req.getPart("file") : null;
            String fileUrl = str(note, "fileUrl");
            if (file != null && file.getSize() > 0) {
                byte[] bytes = readAll(file.getInputStream());
                String key = newKey(file.getSubmittedFileName(), str(note, "extension"));
                OBJECTS.put(key, new StoredObject(bytes, file.getContentType()));
                note.addProperty("fileUrl", PUBLIC_URL + key);
                note.addProperty("mmsize", bytes.length / 1024);
                StandInServer.log("[media] stored " + key + " (" + bytes.length + " bytes) for note " + requestId);
            } else if (fileUrl != null && !fileUrl.isEmpty()) {
                StoredObject stored = fileUrl.startsWith(PUBLIC_URL) ? OBJECTS.get(fileUrl.substring(PUBLIC_URL.length())) : null;
                if (stored == null) {
                    throw new School.Refusal(503, "nothing was uploaded at " + fileUrl);
                }
                note.addProperty("mmsize", stored.bytes.length / 1024);
            } else if (School.intOr(note, "mmtype", 1) != 1) {
                throw new School.Refusal(503, "the attachment of the note is missing");
            }
            School.Note stored = school.compose(user, requestId, note);
            JsonObject json = school.noteJson(stored, user);
            JsonObject response = new JsonObject();
            if (json.has("scheduledts")) {
                JsonObject scheduled = new JsonObject();
                for (String key : new String[]{"id", "lid", "mmpath", "mmsize", "scheduledts"}) {
                    if (json.has(key)) {
                        scheduled.add(key, json.get(key));
                    }
                }
                response.add("notes", scheduled);
            } else {
                JsonArray notes = new JsonArray();
                notes.add(json);
                response.add("notes", notes);
            }
            body.addProperty("success", 1);
            body.addProperty("response_code", 200);
            body.add("response", response);
        } catch (School.Refusal r) {
            body.addProperty("success", 0);
            body.addProperty("response_code", r.code);
            body.addProperty("errmsg", r.getMessage());
        } catch (javax.servlet.ServletException e) {
            body.addProperty("success", 0);
            body.addProperty("response_code", 503);
            body.addProperty("errmsg", "unreadable upload: " + e.getMessage());
        }
        return RestServlet.Reply.ok(body);
    }

    private static boolean isMultipart(HttpServletRequest req) {
        return req.getContentType() != null && req.getContentType().toLowerCase(Locale.ENGLISH).startsWith("multipart/");
    }

    /** multimedia/&lt;date&gt;/&lt;random&gt;.&lt;extension of the sent file&gt; */
    private static String newKey(String fileName, String extension) {
        String ext = extension;
        if (fileName != null && fileName.lastIndexOf('.') > 0) {
            ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        ext = ext == null ? "bin" : ext.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ENGLISH);
        return "multimedia/" + LocalDate.now(School.IST) + "/" + hex(12) + "." + (ext.isEmpty() ? "bin" : ext);
    }

    // ---------------------------------------------------------------- S3, Cognito and the public URL

    /**
     * Answers the bucket's hosts before the servlets: https://media-bucket.example/&lt;key&gt;
     * (GET, HEAD), the S3 REST API of the bucket (PUT, GET, HEAD of objects) and the Cognito
     * identity service (GetId, GetCredentialsForIdentity). Other hosts go on to the servlets.
     */
    static final class Store extends AbstractHandler {
        @Override
        public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
            String host = req.getServerName() == null ? "" : req.getServerName().toLowerCase(Locale.ENGLISH);
            if (host.equals(PUBLIC_HOST)) {
                base.setHandled(true);
                String key = decodedPath(req).substring(1);
                serve(req, res, key, OBJECTS.get(key), false);
            } else if (host.equals(COGNITO_HOST)) {
                base.setHandled(true);
                cognito(req, res);
            } else if (host.equals(BUCKET + "." + S3_HOST) || host.equals(S3_HOST)) {
                base.setHandled(true);
                s3(host, req, res);
            }
        }
    }

    private static String decodedPath(HttpServletRequest req) {
        String path = req.getRequestURI();
        try {
            return java.net.URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return path;
        }
    }

    /** GetId gives an identity of the pool; GetCredentialsForIdentity plain session credentials. */
    private static void cognito(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String target = req.getHeader("X-Amz-Target");
        JsonObject in = School.parseObject(new String(readAll(req.getInputStream()), StandardCharsets.UTF_8));
        JsonObject out = new JsonObject();
        int status = 200;
        if ("AWSCognitoIdentityService.GetId".equals(target)) {
            String pool = str(in, "IdentityPoolId");
            if (pool == null || !pool.startsWith("ap-southeast-1:")) {
                status = 400;
                out.addProperty("__type", "ResourceNotFoundException");
                out.addProperty("message", "IdentityPool '" + pool + "' not found.");
            } else {
                String identity = "ap-southeast-1:" + hex(16);
                IDENTITIES.put(identity, "");
                out.addProperty("IdentityId", identity);
            }
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            String identity = str(in, "IdentityId");
            if (identity == null || !IDENTITIES.containsKey(identity)) {
                status = 400;
                out.addProperty("__type", "ResourceNotFoundException");
                out.addProperty("message", "Identity '" + identity + "' not found.");
            } else {
                String accessKey = "ASIA" + hex(8).toUpperCase(Locale.ENGLISH);
                ACCESS_KEYS.add(accessKey);
                IDENTITIES.put(identity, accessKey);
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", accessKey);
                credentials.addProperty("SecretKey", hex(20));
                credentials.addProperty("SessionToken", hex(32));
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000L + 3600L);
                out.addProperty("IdentityId", identity);
                out.add("Credentials", credentials);
            }
        } else {
            status = 400;
            out.addProperty("__type", "UnknownOperationException");
            out.addProperty("message", "unknown operation " + target);
        }
        StandInServer.log("[cognito] " + target + " -> " + status);
        byte[] bytes = School.GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        res.setStatus(status);
        res.setContentType("application/x-amz-json-1.1");
        res.setContentLength(bytes.length);
        res.getOutputStream().write(bytes);
    }

    /**
     * Objects of the one bucket, asked with credentials Cognito issued (403 otherwise). A put may
     * come in aws-chunked encoding (a streaming signature), which is decoded. ETag is the MD5 of
     * the content, which the SDK checks.
     */
    private static void s3(String host, HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = decodedPath(req);
        String key;
        if (host.equals(S3_HOST)) {
            // path style: /<bucket>/<key>
            if (!path.startsWith("/" + BUCKET + "/")) {
                s3Error(res, 404, "NoSuchBucket", "The specified bucket does not exist", path);
                return;
            }
            key = path.substring(BUCKET.length() + 2);
        } else {
            key = path.substring(1);
        }
        String authorization = req.getHeader("Authorization");
        String accessKey = null;
        if (authorization != null && authorization.contains("Credential=")) {
            String credential = authorization.substring(authorization.indexOf("Credential=") + 11);
            accessKey = credential.substring(0, Math.max(0, credential.indexOf('/')));
        }
        if (accessKey == null || !ACCESS_KEYS.contains(accessKey)) {
            s3Error(res, 403, "AccessDenied", "Access Denied", key);
            return;
        }
        String method = req.getMethod();
        if (key.isEmpty() || req.getParameter("uploads") != null || req.getParameter("uploadId") != null) {
            s3Error(res, 501, "NotImplemented", "Only single-part object puts and gets are served here", key);
        } else if ("PUT".equals(method)) {
            byte[] bytes = readAll(req.getInputStream());
            String sha = req.getHeader("x-amz-content-sha256");
            String encoding = req.getHeader("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                bytes = unchunk(bytes);
            }
            StoredObject object = new StoredObject(bytes, req.getContentType());
            OBJECTS.put(key, object);
            StandInServer.log("[s3] PUT " + key + " (" + bytes.length + " bytes) -> 200");
            res.setStatus(200);
            res.setHeader("ETag", "\"" + object.etag + "\"");
            res.setContentLength(0);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            StoredObject object = OBJECTS.get(key);
            if (object == null) {
                s3Error(res, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            serve(req, res, key, object, true);
        } else if ("DELETE".equals(method)) {
            OBJECTS.remove(key);
            res.setStatus(204);
        } else {
            s3Error(res, 405, "MethodNotAllowed", "The specified method is not allowed", key);
        }
    }

    /** An object's content, or the part a "Range: bytes=a-b" header asks for. */
    private static void serve(HttpServletRequest req, HttpServletResponse res, String key, StoredObject object, boolean s3)
            throws IOException {
        String method = req.getMethod();
        if (object == null || !("GET".equals(method) || "HEAD".equals(method))) {
            StandInServer.log("[media] " + method + " " + key + " -> 404");
            res.setStatus(404);
            res.setContentType("text/plain; charset=UTF-8");
            res.getOutputStream().write(("no such file: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0;
        int to = object.bytes.length - 1;
        String range = req.getHeader("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && object.bytes.length > 0) {
            String[] ends = range.substring(6).split("-", -1);
            try {
                from = ends[0].isEmpty() ? Math.max(0, object.bytes.length - Integer.parseInt(ends[1])) : Integer.parseInt(ends[0]);
                if (!ends[0].isEmpty() && ends.length > 1 && !ends[1].isEmpty()) {
                    to = Math.min(to, Integer.parseInt(ends[1]));
                }
                partial = from <= to;
            } catch (NumberFormatException e) {
                from = 0;
            }
            if (!partial) {
                from = 0;
                to = object.bytes.length - 1;
            }
        }
        int length = Math.max(0, to - from + 1);
        res.setStatus(partial ? 206 : 200);
        res.setContentType(object.contentType);
        res.setHeader("ETag", "\"" + object.etag + "\"");
        res.setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(object.modified)));
        res.setHeader("Accept-Ranges", "bytes");
        if (partial) {
            res.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + object.bytes.length);
        }
        res.setContentLength(length);
        StandInServer.log((s3 ? "[s3] " : "[media] ") + method + " " + key + " -> " + (partial ? 206 : 200));
        if ("GET".equals(method)) {
            res.getOutputStream().write(object.bytes, from, length);
        }
    }

    private static void s3Error(HttpServletResponse res, int status, String code, String message, String key) throws IOException {
        StandInServer.log("[s3] " + key + " -> " + status + " " + code);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key><RequestId>" + hex(8)
                + "</RequestId></Error>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        res.setStatus(status);
        res.setContentType("application/xml");
        res.setContentLength(bytes.length);
        res.getOutputStream().write(bytes);
    }

    /** aws-chunked: "&lt;hex size&gt;;chunk-signature=...\r\n&lt;data&gt;\r\n", ending with a chunk of size 0. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            i = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(in, i, Math.min(size, in.length - i));
            i += size + 2;
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
