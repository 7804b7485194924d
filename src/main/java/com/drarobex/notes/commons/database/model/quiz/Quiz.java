/*
 * Models a quiz or survey with its metadata, timing, status and list of Question objects, with
 * ORMLite annotations on the columns it persists. Status moves through the QUIZ_ constants, but
 * setQuizstatus stops going back once a quiz reaches QUIZ_COMPLETED. setDuration seeds
 * remainingtime the first time it runs, and processQuiz copies stats into statString as JSON.
 * Questions are added in order and read back by index.
 */
package com.drarobex.notes.commons.database.model.quiz;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class will be used to store quiz information along with question list
 *
 */

public class Quiz {

    public static final String TAG = "Quiz";
    /**
     * Status values in increasing order; setQuizstatus relies on QUIZ_COMPLETED and QUIZ_UPDATED
     * being the two highest.
     */
    public static int QUIZ_RECEIVED = 0;
    public static int QUIZ_STARTED = 1;
    public static int QUIZ_ABORTED = 2;
    public static int QUIZ_COMPLETED = 3;
    public static int QUIZ_UPDATED = 4;
    @DatabaseField
    public String systemUpdatedBy;
    @DatabaseField
    public String systemCreatedBy;
    @DatabaseField
    public String systemUpdatedAt;
    @DatabaseField
    public String systemCreatedAt;
    @DatabaseField
    public boolean systemIsDeleted;
    /**
     * Values stored in quiztype to tell a quiz from a survey.
     */
    public static int TYPE_QUIZ = 1;
    public static int TYPE_SURVEY = 2;
    @DatabaseField
    public int quiztype;
    @DatabaseField
    public String info;
    @DatabaseField
    public QuizStats stats;
    /**
     * JSON text of stats, written by processQuiz.
     */
    @DatabaseField
    public String statString;
    @DatabaseField
    private boolean ispublic;
    @DatabaseField
    private int version;
    @DatabaseField
    private boolean istimed;
    @DatabaseField
    private int quizstatus;
    private String id;
    private int difficulty;
    @DatabaseField
    private String authorId;
    @DatabaseField
    private String[] tag;
    private String title;

    @DatabaseField
    private int questioncount;
    private int quizversion;
    @DatabaseField
    private long duration = 70 * 1000;

    /**
     * Keeps insertion order, and getQuestion reads by that position.
     */
    @ForeignCollectionField
    private List<Question> questions = new ArrayList<Question>();
    private long lastupdatedat = 0;
    /**
     * -1 means not yet set; setDuration replaces it with the duration only while it is still -1.
     */
    private long remainingtime = -1;
    private long hits = 0;
    private long lastupdatedserverat = 0;

    public boolean istimed() {
        return this.istimed;
    }

    public void setIstimed(boolean istimed) {
        this.istimed = istimed;
    }

    public int getQuizstatus() {
        return this.quizstatus;
    }

    public void setQuizstatus(int quizstatus) {

        // Once the stored status is QUIZ_COMPLETED or higher, any new value is replaced by
        // QUIZ_UPDATED; for example, status 3 with set(1) becomes 4, and status 4 stays 4. Below
        // that, the argument is stored as given, so status 1 followed by set(3) gives 3.
        if (this.quizstatus >= QUIZ_COMPLETED) {
            this.quizstatus = QUIZ_UPDATED;
        } else {
            this.quizstatus = quizstatus;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getLastupdatedserverat() {
        return lastupdatedserverat;
    }

    public void setLastupdatedserverat(long lastupdatedserverat) {
        this.lastupdatedserverat = lastupdatedserverat;
    }

    public int getQuizversion() {
        return quizversion;
    }

    public void setQuizversion(int quizversion) {
        this.quizversion = quizversion;
    }

    public long getHits() {
        return hits;
    }

    public void setHits(long hits) {
        this.hits = hits;
    }

    public long getLastupdatedat() {
        return lastupdatedat;
    }

    public void setLastupdatedat(long lastupdatedat) {
        this.lastupdatedat = lastupdatedat;
    }

    public long getRemainingtime() {
        return remainingtime;
    }

    public void setRemainingtime(long remainingtime) {
        this.remainingtime = remainingtime;
    }

    public QuizStats getStats() {
        return this.stats;
    }

    public void setStats(QuizStats stats) {
        this.stats = stats;
    }

    public String[] getTag() {
        return this.tag;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

    public boolean ispublic() {
        return this.ispublic;
    }

    public void setIspublic(boolean ispublic) {
        this.ispublic = ispublic;
    }

    public int getQuiztype() {
        return quiztype;
    }

    public void setQuiztype(int quiztype) {
        this.quiztype = quiztype;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isSystemIsDeleted() {
        return systemIsDeleted;
    }

    public void setSystemIsDeleted(boolean systemIsDeleted) {
        this.systemIsDeleted = systemIsDeleted;
    }

    public String getSystemCreatedAt() {
        return systemCreatedAt;
    }

    public void setSystemCreatedAt(String systemCreatedAt) {
        this.systemCreatedAt = systemCreatedAt;
    }

    public String getSystemCreatedBy() {
        return systemCreatedBy;
    }

    public void setSystemCreatedBy(String systemCreatedBy) {
        this.systemCreatedBy = systemCreatedBy;
    }

    public String getSystemUpdatedAt() {
        return systemUpdatedAt;
    }

    public void setSystemUpdatedAt(String systemUpdatedAt) {
        this.systemUpdatedAt = systemUpdatedAt;
    }

    public String getSystemUpdatedBy() {
        return systemUpdatedBy;
    }

    public void setSystemUpdatedBy(String systemUpdatedBy) {
        this.systemUpdatedBy = systemUpdatedBy;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getQuestioncount() {
        return questioncount;
    }

    public void setQuestioncount(int questioncount) {
        this.questioncount = questioncount;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Only the first call fills remainingtime: setDuration(60000) sets it to 60000, and a
        // later setDuration(90000) leaves it at 60000 unless setRemainingtime has put it back to
        // -1.
        if (remainingtime == -1) {
            remainingtime = duration;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    /**
     * Appends at the end, so the new question's index equals the count before the call.
     */
    public void addQuestion(Question ques) {
        questions.add(ques);
    }

    /**
     * Index is zero-based; outside 0..size-1, List.get throws IndexOutOfBoundsException.
     */
    public Question getQuestion(int i) {
        return questions.get(i);
    }

    public void processQuiz() {
        // Gson turns a null stats into the text "null", so stats should be set before this call
        // fills statString.
        this.statString = new Gson().toJson(stats).toString();
        UoloLogger.info(TAG, statString);
    }

}
