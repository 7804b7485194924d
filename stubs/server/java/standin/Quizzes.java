/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import static standin.School.str;

/**
 * Quizzes and surveys (notes S6 6.C, S3 6.4 #5). A quiz is a note of type 9 whose "msg" is the
 * quiz (school.json holds them like any note). QuizUploaderService posts a finished one to
 * https://app.notesservice.example/notesv3/operate as quiz_submit_data/v3.0 with the answers in
 * "data" ({id, quizid, hits, remainingtime, lastupdatedserverat, quizstatus, questioninsfo:[{id,
 * selectedoption, correctoption, hits, timetaken}]}). Each submission is kept per quiz and user
 * (a later one replaces it) and scored against the stored quiz, not the answers the app sends;
 * a survey has no right answers and scores 0.
 */
final class Quizzes {

    static final String SUBMIT = "quiz_submit_data/v3.0";
    static final String HOST = "app.notesservice.example";

    /** quiz note id to user id to the submission as received, with its score. */
    private static final Map<String, Map<String, JsonObject>> SUBMISSIONS = new ConcurrentHashMap<>();

    private Quizzes() {
    }

    static void register() {
        RestServlet.operation(HOST, "/notesv3/operate", SUBMIT, Quizzes::submit);
    }

    /**
     * Answers as QuizUploadResponse: {request, success, requestid, response_code,
     * lastupdatedserverat, correctanswercount}. 504 for a quiz the user does not get.
     */
    private static RestServlet.Reply submit(HttpServletRequest req, School school) {
        School.Login login = school.authorize(req.getParameter("token"), req.getParameter("login_id"));
        String user = school.actingUser(login, req.getParameter("user_id"));
        JsonObject data = School.parseObject(req.getParameter("data"));
        String noteId = req.getParameter("requestid") != null ? req.getParameter("requestid") : str(data, "id");
        School.Note note = school.visibleNote(user, noteId);
        if (note == null || note.notetype != 9) {
            throw new School.Refusal(504, "no quiz " + noteId + " for user " + user);
        }
        JsonElement answers = data.get("questioninsfo");
        if (answers == null || !answers.isJsonArray()) {
            throw new School.Refusal(503, "the answers (questioninsfo) are missing");
        }
        Map<String, Integer> right = rightOptions(note.msg);
        int correct = 0;
        for (JsonElement e : answers.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject answer = e.getAsJsonObject();
            Integer option = right.get(str(answer, "id"));
            // selectedoption counts from 0 (-1 for none), correct options from 1
            if (option != null && School.intOr(answer, "selectedoption", -1) + 1 == option) {
                correct++;
            }
        }
        long now = System.currentTimeMillis();
        JsonObject submission = data.deepCopy();
        submission.addProperty("userid", user);
        submission.addProperty("correctanswercount", correct);
        submission.addProperty("receivedat", now);
        SUBMISSIONS.computeIfAbsent(note.id, k -> new ConcurrentHashMap<>()).put(user, submission);
        StandInServer.log("[quiz] " + user + " submitted quiz " + note.id + ": " + correct + " right of "
                + answers.getAsJsonArray().size());

        JsonObject body = new JsonObject();
        body.addProperty("request", SUBMIT);
        body.addProperty("success", 1);
        body.addProperty("requestid", noteId);
        body.addProperty("response_code", 200);
        body.addProperty("lastupdatedserverat", now);
        body.addProperty("correctanswercount", correct);
        return RestServlet.Reply.ok(body);
    }

    /** Question id to its first correct option (1-based), from the quiz in the note's msg. */
    private static Map<String, Integer> rightOptions(String quizJson) {
        Map<String, Integer> right = new LinkedHashMap<>();
        JsonElement quiz;
        try {
            quiz = JsonParser.parseString(quizJson);
        } catch (RuntimeException e) {
            return right;
        }
        if (!quiz.isJsonObject() || !quiz.getAsJsonObject().has("questions")) {
            return right;
        }
        for (JsonElement q : quiz.getAsJsonObject().getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            JsonElement answer = question.get("answer");
            if (answer == null || !answer.isJsonArray() || answer.getAsJsonArray().size() == 0) {
                continue;
            }
            JsonElement options = answer.getAsJsonArray().get(0).getAsJsonObject().get("correctoption");
            if (options != null && options.isJsonArray() && options.getAsJsonArray().size() > 0) {
                right.put(str(question, "id"), options.getAsJsonArray().get(0).getAsInt());
            }
        }
        return right;
    }
}
