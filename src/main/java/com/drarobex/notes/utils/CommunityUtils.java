/*
 * Gathers the community feature's shared helpers: a lazily built Retrofit client, lazily created
 * local repositories, values kept in the "community_prefs" SharedPreferences, Gson parsers that
 * turn server JSON into Question, Answer, Composer, Community, Attachment, Template and Leader
 * objects, and builders for request bodies. Every request builder starts from createBaseRequest,
 * so each body carries the login id and token. Sync requests read the last-sync timestamps stored
 * here, and saveCommunities and saveTemplates write parsed results back through the repositories.
 * Parsing an attachment also stores it locally, and notification ids are counted in the same
 * preferences.
 */
package com.drarobex.notes.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.AttachmentRepository;
import com.drarobex.notes.commons.database.Data.CommunityRepository;
import com.drarobex.notes.commons.database.Data.CommunityTemplateRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Attachment;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.database.model.community.Template;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Answer;
import com.drarobex.notes.community.models.AttachmentItem;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.community.models.Leader;
import com.drarobex.notes.community.models.Question;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

import retrofit.RestAdapter;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class CommunityUtils {
    public static boolean enabled = false;
    /**
     * Public, so it can be read or replaced directly; getApi builds a client only while this is
     * null.
     */
    public static NotesAPI api;

    /**
     * Each repository is created once, from the Context passed to the first call of its init
     * method, and then kept in this static field; contexts passed to later calls are ignored.
     */
    private static CommunityRepository communityRepository;
    private static CommunityTemplateRepository communityTemplateRepository;
    private static AttachmentRepository attachmentRepository;

    /**
     * Keys are ascending powers of a thousand held in a TreeMap, each mapped to a one-letter
     * suffix, so a NavigableMap floor lookup returns the largest threshold not above a value.
     */
    private static final NavigableMap<Long, String> unitSuffixes;
    static {
        unitSuffixes = new TreeMap<Long, String>();
        unitSuffixes.put(1_000L, "k");
        unitSuffixes.put(1_000_000L, "M");
        unitSuffixes.put(1_000_000_000L, "G");
        unitSuffixes.put(1_000_000_000_000L, "T");
        unitSuffixes.put(1_000_000_000_000_000L, "P");
        // 1e18 is the largest power of a thousand below Long.MAX_VALUE (about 9.2e18), so no
        // larger entry fits in a long key.
        unitSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Builds the client on the first call and caches it in api; later calls return that same
     * instance, including one assigned to api directly.
     */
    public static NotesAPI getApi() {
        if (api == null) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint("https://community.example/")
                    .build();
            UoloLogger.info("CommunityDebugUtils", "https://community.example/");
            api = adapter.create(NotesAPI.class);
        }
        return api;
    }

    public static void initCommunityRepository(Context context) {
        if (communityRepository == null) {
            communityRepository = new CommunityRepository(context);
        }
    }

    public static void initAttachmentRepository(Context context) {
        if (attachmentRepository == null) {
            attachmentRepository = new AttachmentRepository(context);
        }
    }

    public static void initTemplateRepository(Context context) {
        if (communityTemplateRepository == null) {
            communityTemplateRepository = new CommunityTemplateRepository(context);
        }
    }

    /**
     * Creates the repository first if needed, so this works before any init call; the result is
     * whatever findById gives, including for an unknown id.
     */
    public static Attachment getAttachment(Context context, String attachmentId) {
        initAttachmentRepository(context);
        return attachmentRepository.findById(attachmentId);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("community_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the community preferences, so afterwards both last-sync getters return
     * "-1" and getNotificationId returns 11 again; commit writes synchronously before returning.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns "-1" when no sync has been recorded; communitiesSyncRequest sends this value
     * unchanged as lastsyncts.
     */
    public static  String getLastSyncCommunities(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("lastsyncts_communities", "-1");
    }

    /**
     * The pattern "#.#" keeps at most one decimal and drops a trailing zero, using DecimalFormat's
     * default half-even rounding: 1.56 gives "1.6" and 2.0 gives "2".
     */
    public static String formatDecimal(double number) {
        DecimalFormat format = new DecimalFormat("#.#");
        return format.format(number);
    }

    /**
     * Counts of one million and more are shown in millions with suffix "M", counts from 1000 in
     * thousands with "K", and smaller or negative counts as plain digits. Examples: 999 gives
     * "999", 1560 gives "1.6K", 2500000 gives "2.5M".
     */
    public static String formatCount(int count) {
        String resultCount = count + "";
        String subfix = "";
        if (count >= 1000000) {
            resultCount = formatDecimal(count/1000000.0) + "";
            subfix = "M";
        } else if (count >= 1000) {
            resultCount = formatDecimal(count/1000.0) + "";
            subfix = "K";
        }
        // Removes any ".0" left in the number; with formatDecimal's pattern it is normally already
        // absent, and plain integer strings never contain a dot.
        resultCount = resultCount.replace(".0", "");
        return resultCount + subfix;
    }



    /**
     * commit is used so the timestamp is on disk before the caller continues; the next
     * communitiesSyncRequest sends it as lastsyncts.
     */
    public static void setLastSyncCommunities(String timestamp, Context context)  {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("lastsyncts_communities", timestamp);
        editor.commit();
        UoloLogger.info("CommunityDebugUtils", "Set Communities lastsyncts : " + timestamp);
    }

    /**
     * Returns 1 when nothing is stored under "attachmentslimit".
     */
    public static int getAttachmentsLimit(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("attachmentslimit", 1);
    }
    /**
     * Returns 5 when nothing is stored under "sizelimit".
     */
    public static int getSizeLimit(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("sizelimit", 5);
    }

    /**
     * Overwrites any earlier message under "community-msg" and commits synchronously.
     */
    public static void setCommunityMessage(String message, Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("community-msg", message);
        editor.commit();
        UoloLogger.info("CommunityDebugUtils", "Set Community Message : " + message);
    }

    /**
     * Returns "-1" until setLastSyncTemplates has stored a value; templatesSyncRequest sends it as
     * lastsyncts.
     */
    public static String getLastSyncTemplates(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("lastsyncts_templates", "-1");
    }

    public static void setLastSyncTemplates(String timestamp, Context context)  {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("lastsyncts_templates", timestamp);
        editor.commit();
        UoloLogger.info("CommunityDebugUtils", "Set Templates lastsyncts : " + timestamp);
    }
    /**
     * getDimensionPixelSize converts the dimension to whole pixels for the current display
     * density.
     */
    public static int getTileFontSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.note_object_tile_font_size);
    }

    public static int getCommunityTileSize(Context context) {
        return context.getResources()
                .getDimensionPixelSize(com.drarobex.dave.baba.vidyalaya.R.dimen.community_object_tile_size);
    }

    /**
     * Every element must be a JSON object, since getAsJsonObject throws otherwise and aborts the
     * whole list; the array's order is kept.
     */
    public static List<Question> parseQuestions(JsonArray questionsArray) {
        List<Question> questions = new ArrayList<>();
        for (int i=0; i < questionsArray.size(); i++) {

            questions.add(parseQuestion(questionsArray.get(i).getAsJsonObject()));
        }
        return questions;
    }

    public static Question parseQuestion(JsonObject questionObj) {
        Question question = new Question();
        // The whole body is one try block: a missing required key makes get return null and the
        // next call on it throw, so parsing stops there and the Question keeps only the fields set
        // before that point. For example, an object without "tags" comes back with id and text but
        // no replies, composer, communities or counts.
        try {
            question.setQuestionId(questionObj.get("id").getAsString());
            question.setQuestionText(questionObj.get("text").getAsString());
            question.setTags(questionObj.get("tags").getAsString());
            // parseAnswer has no catch of its own, so one malformed reply ends this question's
            // parsing at this step.
            question.setReplies(parseAnswers(questionObj.get("replies").getAsJsonArray()));
            question.setComposer(parseComposer(questionObj.get("composer").getAsJsonObject()));
            question.setCommunities(parseCommunities(questionObj.get("communities").getAsJsonArray()));
            if (questionObj.has("capturetime")) {
                question.setCaptureTime(questionObj.get("capturetime").getAsString());
            }
            // Each flag is true only when the key is present with the integer 1; a missing key or
            // any other number gives false, and a non-numeric value throws into the catch below.
            if (questionObj.has("upvote") && questionObj.get("upvote").getAsInt() == 1) {
                question.setUpvoted(true);
            } else {
                question.setUpvoted(false);
            }
            if (questionObj.has("downvote") && questionObj.get("downvote").getAsInt() == 1) {
                question.setDownvoted(true);
            } else {
                question.setDownvoted(false);
            }
            if (questionObj.has("read") && questionObj.get("read").getAsInt() == 1) {
                question.setRead(true);
            } else {
                question.setRead(false);
            }

            if (questionObj.has("notify") && questionObj.get("notify").getAsInt() == 1) {
                question.setNotifyEnabled(true);
            } else {
                question.setNotifyEnabled(false);
            }
            if (questionObj.has("ismine") && questionObj.get("ismine").getAsInt() == 1) {
                question.setMine(true);
            } else {
                question.setMine(false);
            }
            if (questionObj.has("rejectmsg")) {
                question.setRejectionMessage(questionObj.get("rejectmsg").getAsString());
            }
            // Parsing attachments also inserts each unseen attachment into the local repository;
            // only their ids are kept on the question.
            if (questionObj.has("attachments")) {
                question.setAttachments(parseAttachmentIds(questionObj.getAsJsonArray("attachments")));
                UoloLogger.info("CommunityDebugUtils", "Attachments Size :: " + question.getAttachments());
            }
            // These counts and limits are required; each must be present and numeric, or every
            // setter after the failing one is skipped.
            question.setStatus(questionObj.get("status").getAsInt());
            question.setUpvoteCount(questionObj.get("upvotes").getAsInt());
            question.setDownvoteCount(questionObj.get("downvotes").getAsInt());
            question.setReadCount(questionObj.get("readcount").getAsInt());
            question.setRepliesCount(questionObj.get("repliescount").getAsInt());

            question.setViewsOn(questionObj.get("viewsOn").getAsInt());
            question.setReplyLimit(questionObj.get("replyLimit").getAsInt());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return question;
    }

    public static List<Answer> parseAnswers(JsonArray answersArray) {
        List<Answer> answers = new ArrayList<>();

        for (int i=0; i < answersArray.size(); i++) {
            answers.add(parseAnswer(answersArray.get(i).getAsJsonObject()));
        }
        return answers;
    }

    /**
     * Unlike parseQuestion this has no try block, so a missing required key or a non-numeric flag
     * throws to the caller. The composer is parsed last, after status and counts.
     */
    public static Answer parseAnswer(JsonObject answerObj) {
        Answer answer = new Answer();
        answer.setAnswerId(answerObj.get("id").getAsString());
        answer.setAnswerText(answerObj.get("text").getAsString());
        if (answerObj.has("capturetime")) {
            answer.setCaptureTime(answerObj.get("capturetime").getAsString());
        }
        // Flags follow the same rule as in parseQuestion: present and equal to 1 means true,
        // anything else false.
        if (answerObj.has("upvote") && answerObj.get("upvote").getAsInt() == 1) {
            answer.setUpvoted(true);
        } else {
            answer.setUpvoted(false);
        }
        if (answerObj.has("downvote") && answerObj.get("downvote").getAsInt() == 1) {
            answer.setDownvoted(true);
        } else {
            answer.setDownvoted(false);
        }
        if (answerObj.has("read") && answerObj.get("read").getAsInt() == 1) {
            answer.setRead(true);
        } else {
            answer.setRead(false);
        }
        if (answerObj.has("ismine") && answerObj.get("ismine").getAsInt() == 1) {
            answer.setMine(true);
        } else {
            answer.setMine(false);
        }
        if (answerObj.has("rejectmsg")) {
            answer.setRejectionMessage(answerObj.get("rejectmsg").getAsString());
        }
        if (answerObj.has("attachments")) {
            answer.setAttachments(parseAttachmentIds(answerObj.getAsJsonArray("attachments")));
            UoloLogger.info("CommunityDebugUtils", "Attachments Size :: " + answer.getAttachments());
        }
        answer.setStatus(answerObj.get("status").getAsInt());
        answer.setUpvoteCount(answerObj.get("upvotes").getAsInt());
        answer.setDownvoteCount(answerObj.get("downvotes").getAsInt());
        answer.setComposer(parseComposer(answerObj.get("composer").getAsJsonObject()));
        return answer;
    }

    public static List<Composer> parseComposers(JsonArray composersArray) {
        List<Composer> composers = new ArrayList<>();
        for (int i=0; i < composersArray.size(); i++) {
            composers.add(parseComposer(composersArray.get(i).getAsJsonObject()));
        }
        return composers;
    }

    public static Composer parseComposer(JsonObject composerObj) {
        Composer composer = new Composer();
        // Only "fname" is required; if it is missing the exception is swallowed and the optional
        // picture paths and badges are skipped as well, leaving an empty Composer.
        try {
            composer.setFullName(composerObj.get("fname").getAsString());
            if (composerObj.has("profilepicpath")) {
                composer.setProfilePicPath(composerObj.get("profilepicpath").getAsString());
            }
            if (composerObj.has("profilepicpathcdn")) {
                composer.setProfilePicCdnPath(composerObj.get("profilepicpathcdn").getAsString());
            }
            if (composerObj.has("badges")) {
                composer.setBadges(composerObj.get("badges").getAsString());
            }

        } catch (Exception e) {

        }
        return composer;
    }

    public static List<Community> parseCommunities(JsonArray communitiesArray) {
        List<Community> communities = new ArrayList<>();
        for (int i=0; i < communitiesArray.size(); i++) {
            communities.add(parseCommunity(communitiesArray.get(i).getAsJsonObject()));
        }
        return communities;
    }

    /**
     * All ten keys are required and a missing one throws to the caller. The server key "desc"
     * fills description, and isdeleted and autoapproval are read as JSON booleans.
     */
    public static Community parseCommunity(JsonObject communityObj) {
        Community community = new Community();
        community.id = communityObj.get("id").getAsString();
        community.name = communityObj.get("name").getAsString();
        community.description = communityObj.get("desc").getAsString();
        community.isdeleted = communityObj.get("isdeleted").getAsBoolean();
        community.ctype = communityObj.get("ctype").getAsInt();
        community.autoapproval = communityObj.get("autoapproval").getAsBoolean();
        community.systemCreatedBy = communityObj.get("systemCreatedBy").getAsString();
        community.systemUpdatedBy = communityObj.get("systemUpdatedBy").getAsString();
        community.systemCreatedAt= communityObj.get("systemCreatedAt").getAsString();
        community.systemUpdatedAt = communityObj.get("systemUpdatedAt").getAsString();
        return community;
    }

    /**
     * Each element is fully parsed, and stored if new, by parseAttachment before its id is kept,
     * so this call writes to the attachment repository.
     */
    public static List<String> parseAttachmentIds(JsonArray attachmentsArray) {
        List<String> attachments = new ArrayList<>();
        for (int i=0; i < attachmentsArray.size(); i++) {
            attachments.add(parseAttachment(attachmentsArray.get(i).getAsJsonObject()).id);
        }

        return attachments;
    }

    public static List<Attachment> parseAttachments(JsonArray attachmentsArray) {
        List<Attachment> attachments = new ArrayList<>();
        for (int i=0; i < attachmentsArray.size(); i++) {
            attachments.add(parseAttachment(attachmentsArray.get(i).getAsJsonObject()));
        }

        return attachments;
    }

    /**
     * Every key but "attachtype" is required, and size is read as an int.
     */
    public static Attachment parseAttachment(JsonObject attachmentObj) {
        Attachment attachment = new Attachment();
        attachment.id = attachmentObj.get("id").getAsString();
        attachment.ext = attachmentObj.get("ext").getAsString();
        attachment.type = attachmentObj.get("type").getAsString();
        attachment.name = attachmentObj.get("name").getAsString();
        attachment.size = attachmentObj.get("size").getAsInt();
        attachment.mmpath = attachmentObj.get("mmpath").getAsString();
        attachment.relpath = attachmentObj.get("relpath").getAsString();
        // A missing or non-numeric "attachtype" falls back to 2.
        try {
            attachment.attachtype = attachmentObj.get("attachtype").getAsInt();
        } catch (Exception e) {
            attachment.attachtype = 2;
        }
        // Parsers can run before any init call, so the repository is created here from the
        // application instance.
        if (attachmentRepository  == null) {
            CommunityUtils.initAttachmentRepository(App.getInstance());
        }

        // Parsed attachments are stored locally the first time they are seen
        if (attachmentRepository.findById(attachment.id) == null) {
            // An attachment already stored under the same id is left as it was; newer server data
            // for it is not written.
            attachmentRepository.create(attachment);
        }
        return attachment;
    }

    public static List<Template> parseTemplates(JsonArray templatesArray) {
        List<Template> templates = new ArrayList<>();
        for (int i=0; i < templatesArray.size(); i++) {
            templates.add(parseTemplate(templatesArray.get(i).getAsJsonObject()));
        }

        return templates;
    }

    /**
     * Reads the server key "tag" into tags; all ten keys are required and a missing one throws.
     */
    public static Template parseTemplate(JsonObject templateObj) {
        Template template = new Template();
        template.id = templateObj.get("id").getAsString();
        template.name = templateObj.get("name").getAsString();
        template.tags = templateObj.get("tag").getAsString();
        template.type = templateObj.get("type").getAsInt();
        template.template = templateObj.get("template").getAsString();
        template.isdeleted = templateObj.get("isdeleted").getAsBoolean();
        template.systemCreatedBy = templateObj.get("systemCreatedBy").getAsString();
        template.systemUpdatedBy = templateObj.get("systemUpdatedBy").getAsString();
        template.systemCreatedAt= templateObj.get("systemCreatedAt").getAsString();
        template.systemUpdatedAt = templateObj.get("systemUpdatedAt").getAsString();
        return template;
    }

    /**
     * Every request builder below starts here, so each body carries loginid and token read through
     * NoteUtils at call time.
     */
    public static JsonObject createBaseRequest(Context context) {
        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("loginid", NoteUtils.getLoginId(context));
        requestObj.addProperty("token", NoteUtils.getToken(context));
        return requestObj;
    }

    public static JsonObject communityRequest(String communityId, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("communityid", communityId);
        return requestObj;
    }

    /**
     * Produces the same body shape as discussionIdRequest.
     */
    public static JsonObject discussionRequest(String discussionId, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("discussionid", discussionId);
        return requestObj;
    }

    /**
     * Sends "-1" as lastsyncts before the first recorded sync.
     */
    public static JsonObject communitiesSyncRequest(Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("lastsyncts", getLastSyncCommunities(context));
        return requestObj;
    }


    public static JsonObject templatesSyncRequest(Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("lastsyncts", getLastSyncTemplates(context));
        return requestObj;
    }


    public static JsonObject timestampRequest(String timestamp, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("timestamp", timestamp);
        return requestObj;
    }

    public static JsonObject discussionIdRequest(String id, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("discussionid", id);
        return requestObj;
    }


    public static JsonObject discussionTimestampRequest(String discussionid, String timestamp, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("discussionid", discussionid);
        requestObj.addProperty("timestamp", timestamp);
        return requestObj;
    }


    /**
     * capturetime comes from currentTimestamp in the device's time zone with second precision, and
     * requestid is a 17-digit timestamp that is unique only to the millisecond.
     */
    public static JsonObject createReplyRequest(String discussionid, String text, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("discussionid", discussionid);
        requestObj.addProperty("text", text);
        requestObj.addProperty("capturetime", currentTimestamp());
        requestObj.addProperty("requestid", requestIdTimestamp());
        return requestObj;
    }

    /**
     * The JSON body goes in a part named "json", followed by one "attachments[]" part per file in
     * the order KnitAttachmentUtils.toTypedFiles returns them. Credentials come from the
     * application instance, not from a passed Context.
     */
    public static MultipartTypedOutput createReplyMultipart(String discussionid, String text, List<AttachmentItem> attachments) {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        String json = createReplyRequest(discussionid, text, App.getInstance()).toString();
        multipartTypedOutput.addPart("json", new TypedString(json));

        TypedFile[] typedFiles = KnitAttachmentUtils.toTypedFiles(attachments);
        for (TypedFile typedFile: typedFiles) {
            multipartTypedOutput.addPart("attachments[]", typedFile);
        }
        return multipartTypedOutput;
    }
    


    /**
     * notifycomposer is passed through as given; communityids goes through communityIdsArray, so
     * "ALL-COMMUNITIES" becomes the ids of the active local communities.
     */
    public static JsonObject createQuestionRequest(String text, String communityids, int notifycomposer, String tags, String templateid, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        requestObj.addProperty("text", text);
        requestObj.addProperty("capturetime", currentTimestamp());
        requestObj.addProperty("templateid", templateid);
        requestObj.addProperty("requestid",requestIdTimestamp());
        requestObj.addProperty("notifycomposer", notifycomposer);
        requestObj.addProperty("tags", tags);
        requestObj.add("communities", communityIdsArray(communityids, context));
        return requestObj;
    }


    /**
     * Uses the same part layout as createReplyMultipart, with the question body as the "json"
     * part.
     */
    public static MultipartTypedOutput createQuestionMultipart(String text, String communityids, int notifycomposer, String tags, String templateid, List<AttachmentItem> attachments) {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        String json = createQuestionRequest(text, communityids, notifycomposer, tags, templateid, App.getInstance()).toString();
        multipartTypedOutput.addPart("json", new TypedString(json));

        TypedFile[] typedFiles = KnitAttachmentUtils.toTypedFiles(attachments);
        for (TypedFile typedFile: typedFiles) {
            multipartTypedOutput.addPart("attachments[]", typedFile);
        }
        return multipartTypedOutput;
    }

    /**
     * The question id comes first, then each reply id in reply order; a question with two replies
     * gives a three-element discussions array.
     */
    public static JsonObject questionDiscussionsRequest(Question question, Context context) {
        JsonObject requestObj = createBaseRequest(context);

        JsonArray discussions = new JsonArray();
        discussions.add(new JsonPrimitive(question.getQuestionId()));

        for (Answer answer: question.getReplies()) {
            discussions.add(new JsonPrimitive(answer.getAnswerId()));
        }
        requestObj.add("discussions", discussions);

        return requestObj;
    }

    /**
     * An empty list yields an empty discussions array, still with loginid and token.
     */
    public static JsonObject answersDiscussionsRequest(List<Answer> answers, Context context) {
        JsonObject requestObj = createBaseRequest(context);
        JsonArray discussions = new JsonArray();
        for (Answer answer: answers) {
            discussions.add(new JsonPrimitive(answer.getAnswerId()));
        }
        requestObj.add("discussions", discussions);
        return requestObj;
    }

    /**
     * Any value other than "ALL-COMMUNITIES", even one containing commas, is wrapped as a single
     * id without splitting. A null argument throws, since equals is called on it.
     */
    public static JsonArray communityIdsArray(String communityIds, Context context) {

        JsonArray resultCommunityIds = new JsonArray();
        // "ALL-COMMUNITIES" expands to the ids of every stored community
        if (communityIds.equals("ALL-COMMUNITIES")) {
            // Only the communities returned by getActiveCommunities are included.
            for (Community community: getCommunities(context)) {
                resultCommunityIds.add(new JsonPrimitive(community.id));
            }
        } else {
            resultCommunityIds.add(new JsonPrimitive(communityIds));
        }
        return resultCommunityIds;
    }

    /**
     * Uses the device's default time zone; formatRelativeTime, by contrast, reads capture times as
     * Asia/Kolkata time.
     */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The capture time is read as Asia/Kolkata local time whatever the device zone, then passed to
     * NoteUtils.getChatDisplayableTime. Unparseable input is logged and shown as "On " followed by
     * the raw string.
     */
    public static String formatRelativeTime(String capturetime) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String result = "";
        try {
            result = NoteUtils.getChatDisplayableTime(df.parse(capturetime));
        } catch (Exception e) {
            UoloLogger.info("CommunityDebugUtils", e.toString());
            result = "On " + capturetime;
        }
        return result;
    }

    /**
     * Parses in the device's default zone and keeps only the date, so input in "yyyy-MM-dd
     * HH:mm:ss" becomes "Created At dd/MM/yyyy"; on failure the raw timestamp follows "Created
     * At".
     */
    public static String formatCreatedAt(String timestamp) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = "";
        try {
            Date date = df.parse(timestamp);
            df = new SimpleDateFormat("dd/MM/yyyy");
            result = "Created At " + df.format(date);
        } catch (Exception e) {
            UoloLogger.info("CommunityDebugUtils", e.toString());
            result = "Created At " + timestamp;
        }
        return result;
    }

    /**
     * 0 gives "No Members", 1 gives "1 Member", and anything else, including negatives, gives the
     * number followed by "Members".
     */
    public static String formatMemberCount(int members) {
        String result = "";
        if (members == 0) {
            result = "No Members";
        } else if (members == 1) {
            result = "1 Member";
        } else {
            result = members + " Members";
        }
        return result;
    }

    /**
     * Millisecond precision in the device zone, 17 digits with no separators.
     */
    public static String requestIdTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * Text longer than 150 characters is cut to 147 plus "...", giving exactly 150; a
     * 150-character text is returned unchanged, and null or empty input is returned as is.
     */
    public static String truncateText(String text) {
        String truncatedText = "";
        if (text != null && !text.isEmpty() && text.length() > 150) {
            truncatedText = text.substring(0, 147) + "...";
        } else {
            truncatedText = text;
        }
        return truncatedText;
    }

    /**
     * Applies the same 150-character rule as truncateText.
     */
    public static String truncateDescription(String text) {
        String truncatedText = "";
        if (text != null && !text.isEmpty() && text.length() > 150) {
            truncatedText = text.substring(0, 147) + "...";
        } else {
            truncatedText = text;
        }
        return truncatedText;
    }

    /**
     * Upserts by id: a community not yet stored is added and an existing one is overwritten with
     * the server copy. Records absent from the array are left untouched.
     */
    public static void saveCommunities(Context context, JsonArray communitiesArray) {
        initCommunityRepository(context);
        List<Community> communities = parseCommunities(communitiesArray);
        for (Community community: communities) {
            Community existingCommunity =  communityRepository.getCommunityById(community.id);
            if (existingCommunity == null) {
                communityRepository.addCommunity(community);
            } else {
                communityRepository.updateCommunity(community);
            }
        }
    }

    /**
     * Same upsert-by-id rule as saveCommunities, applied to templates.
     */
    public static void saveTemplates(Context context, JsonArray templatesArray) {
        initTemplateRepository(context);
        List<Template> templates = parseTemplates(templatesArray);
        for (Template template: templates) {
            Template existing = communityTemplateRepository.getTemplateById(template.id);
            if (existing == null) {
                communityTemplateRepository.addTemplate(template);
            } else {
                communityTemplateRepository.updateTemplate(template);
            }
        }
    }

    /**
     * Returns the repository's active communities, which also drive the "ALL-COMMUNITIES"
     * expansion.
     */
    public static List<Community> getCommunities(Context context) {
        initCommunityRepository(context);

        return communityRepository.getActiveCommunities();
    }

    public static List<Template> getTemplates(Context context) {
        initTemplateRepository(context);

        return communityTemplateRepository.getActiveTemplates();
    }

    /**
     * Cancels notifications tagged "community-notify-clear" with ids from 11 up to, but not
     * including, the stored counter, then resets the counter. With a stored value of 14 it cancels
     * 11, 12 and 13.
     */
    public static void clearNotifications() {
        UoloLogger.info("CommunityDebugUtils", "Clearing all the notifications");

        NotificationManager nManager = (NotificationManager) (App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
        // The bound is read from preferences again on every pass of the loop.
        for (int i = 11; i < getNotificationId(App.getInstance()); i++) {
            try {
                UoloLogger.info("CommunityDebugUtils", "Removing the notification ID :: " + i);
                // Each cancel has its own catch, so one failure does not stop the rest.
                nManager.cancel("community-notify-clear", i);
            } catch (Exception e) {
                UoloLogger.info("CommunityDebugUtils", e.toString());
            }
        }
        resetNotificationId(App.getInstance());
    }

    /**
     * Reads, increments and commits the counter; starting from the default 11, the first call
     * stores 12.
     */
    public static void nextNotificationId(Context context) {
        int notifId = getNotificationId(context);
        notifId = notifId + 1;
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("notif-id", notifId);
        editor.commit();
        UoloLogger.info("CommunityDebugUtils", "Set Community NOTIFICATION ID : " + "notif-id");
    }

    /**
     * Returns 11 when no counter is stored, which is also where clearNotifications starts
     * cancelling.
     */
    public static int getNotificationId(Context context) {
        return  getPrefs(context).getInt("notif-id", 11);
    }

    /**
     * Removing the key rather than writing a value makes getNotificationId fall back to its
     * default of 11.
     */
    public static void resetNotificationId(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove("notif-id");
        editor.commit();
        UoloLogger.info("CommunityDebugUtils", "notification id has removed");

    }

    /**
     * Throws if "response_code" is missing or non-numeric.
     */
    public static int parseResponseCode(JsonObject responseObj) {
        return responseObj.get("response_code").getAsInt();
    }

    /**
     * All six keys are required. Both picture paths go through setImageUrl, so the
     * "profilepicpathcdn" value is the one kept.
     */
    public static Leader parseLeader(JsonObject leaderObj) {
        Leader leader = new Leader();
        leader.setName(leaderObj.get("fname").getAsString());
        leader.setImageUrl(leaderObj.get("profilepicpath").getAsString());
        leader.setImageUrl(leaderObj.get("profilepicpathcdn").getAsString());
        leader.setPoints(leaderObj.get("points").getAsInt());
        leader.setRank(leaderObj.get("rank").getAsInt());
        leader.setTitle(leaderObj.get("title").getAsString());
        return leader;
    }

    /**
     * Leaders are read from the "result" array of the response, in array order.
     */
    public static List<Leader> parseLeaders(JsonObject responseObj) {
        JsonArray leadersArray = responseObj.get("result").getAsJsonArray();
        List<Leader> leaders = new ArrayList<>();
        for (int i=0; i < leadersArray.size(); i++) {
            leaders.add(parseLeader(leadersArray.get(i).getAsJsonObject()));
        }
        return leaders;
    }


    /**
     * Levels 1 to 5 map to the bronze, silver, gold, diamond and platinum drawables; any other
     * level is logged to Crashlytics and yields null, which callers must handle.
     */
    public static Drawable getLevelBadge(Context context, int level) {
        switch (level) {
            case 1:
                return ContextCompat.getDrawable(context, com.drarobex.dave.baba.vidyalaya.R.drawable.bronze);
            case 2:
                return ContextCompat.getDrawable(context, com.drarobex.dave.baba.vidyalaya.R.drawable.silver);
            case 3:
                return ContextCompat.getDrawable(context, com.drarobex.dave.baba.vidyalaya.R.drawable.gold);
            case 4:
                return ContextCompat.getDrawable(context, com.drarobex.dave.baba.vidyalaya.R.drawable.diamond);
            case 5:
                return ContextCompat.getDrawable(context, com.drarobex.dave.baba.vidyalaya.R.drawable.platinum);
            default:
                Crashlytics.log("No level found in knit for user");
                return null;
        }
    }

    /**
     * Follows response, then discussion, then id; a missing level throws.
     */
    public static String parseDiscussionId(JsonObject responseObj) {
        return responseObj.getAsJsonObject("response").getAsJsonObject("discussion").get("id").getAsString();
    }

    /**
     * Follows response, then reply, then id; a missing level throws.
     */
    public static String parseReplyId(JsonObject responseObj) {
        return responseObj.getAsJsonObject("response").getAsJsonObject("reply").get("id").getAsString();
    }

    /**
     * True only when ctype equals 7.
     */
    public static boolean isRestrictedCommunity(Community community) {
        boolean restricted = false;

        if (community.ctype == 7) {
            restricted = true;
        }
        return restricted;
    }

    /**
     * Returns "Members" for every community; the argument is not read.
     */
    public static String getMembersLabel(Community community) {
        return "Members";

    }
}
