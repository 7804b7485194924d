/*
 * Models one quiz question as received in JSON, keeping the raw options as a JsonElement until
 * prepareQuestion turns them into Option objects. A caller first sets options and optionscount,
 * then calls prepareQuestion, which fills optionsArray once and marks it done. addOption and
 * setOptionsnew change that same list. prepareQuestionToStore later flattens qinfo, answer and
 * options into three JSON strings, and several steps log through UoloLogger.
 */
package com.drarobex.notes.commons.database.model.quiz;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will be used to store all the information related to a question
 * 
 */

public class Question {

    public static final String TAG = "Question";
    public static final int QTYPE_MULTIPLE_CHOICE = 1;
    private int weight;
    private String[] tag;
    private JsonElement options;
    private boolean systemIsDeleted;
    private String systemCreatedAt;
    private String systemCreatedBy;
    private String systemUpdatedAt;
    private String systemUpdatedBy;
    private int difficulty;
    private int optionscount;
    private String id;
    private boolean ispublic;
    private int quesid;
    /**
     * Starts at -1 and stays there until setSelectedoption is called, so -1 means no choice has
     * been recorded yet.
     */
    private int selectedoption = -1;
    private int optionsSize;
    private int qtype;
    private Stats stats;
    /**
     * Timing and hit counters start at zero; setTimetaken logs how far a new value moves from the
     * old one.
     */
    private long lastupdatedat = 0;
    private long timetaken = 0;
    private long hits = 0;
    /**
     * Guards prepareQuestion so that a second call does not append the options again.
     */
    private boolean optionsprocessed = false;

    /**
     * Parsed choices; the list starts empty, so the first prepareQuestion places options
     * 1..optionscount at indexes 0 onward.
     */
    private List<Option> optionsArray = new ArrayList<Option>();

    // Variable for storing Questioninfo object
    private QuestionInfo qinfo;
    private Answer[] answer;


    /**
     * Lets Gson build a Question through a no-argument constructor; the constructor itself only
     * logs.
     */
    public Question() {
        UoloLogger.info(TAG, "constructor");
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

    public long getTimetaken() {
        return timetaken;
    }

    public void setTimetaken(long timetaken) {
        // Logs the new value minus the old one before replacing it; for example, old 2000 and new
        // 5000 logs 3000.
        UoloLogger.info(TAG,
                "Time difference for question :: " + (timetaken - this.timetaken));
        this.timetaken = timetaken;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Stats getStats() {
        return stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public String[] getTag() {
        return tag;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

    public JsonElement getOptions() {
        return options;
    }

    public void setOptions(JsonElement options) {
        // Calls toString on the argument, so options must be non-null here.
        UoloLogger.info("Options :: ", options.toString());
        this.options = options;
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

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getOptionscount() {
        return optionscount;
    }

    public void setOptionscount(int optionscount) {
        this.optionscount = optionscount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean ispublic() {
        return ispublic;
    }

    public void setIspublic(boolean ispublic) {
        this.ispublic = ispublic;
    }

    public int getQuesid() {
        return quesid;
    }

    public void setQuesid(int quesid) {
        this.quesid = quesid;
    }

    public int getSelectedoption() {
        return selectedoption;
    }

    public void setSelectedoption(int selectedoption) {
        this.selectedoption = selectedoption;
    }

    public int getOptionsSize() {
        return optionsSize;
    }

    public void setOptionsSize(int optionsSize) {
        this.optionsSize = optionsSize;
    }

    public int getQtype() {
        return qtype;
    }

    public void setQtype(int qtype) {
        this.qtype = qtype;
    }

    public QuestionInfo getQinfo() {
        return qinfo;
    }

    public void setQinfo(QuestionInfo qinfo) {
        this.qinfo = qinfo;
    }



    public List<Option> getOptionsnew() {
        return optionsArray;
    }

    public void setOptionsnew(List<Option> optionsnew) {
        this.optionsArray = optionsnew;
    }

    public Answer[] getAnswer() {
        return answer;
    }

    public void setAnswer(Answer[] answer) {
        this.answer = answer;
    }

    public void addOption(Option opt) {
        optionsArray.add(opt);
    }

    /**
     * Sets only qtype; unlike the empty constructor, it does not log.
     */
    public Question(int qtype) {
        super();
        this.qtype = qtype;
    }


    /**
     * Written only by prepareQuestionToStore, as JSON text of options, qinfo and answer.
     */
    private String optionsString;
    private String qinfoString;
    private String answerString;


    public void prepareQuestion() {
        if (optionsprocessed) {
            return;
        }

        // options must hold a JSON object: a null options throws NullPointerException, and a
        // non-object makes getAsJsonObject throw IllegalStateException.
        JsonObject temp = options.getAsJsonObject();
        UoloLogger.info(TAG, temp.toString());
        // options are keyed "1".."optionscount"
        for (int i = 0; i < optionscount; i++) {
            // Reads the keys "1" up to optionscount, so optionscount 3 reads "1", "2" and "3" into
            // list indexes 0, 1 and 2; a missing key adds null to the list.
            optionsArray.add(new Gson().fromJson(
                    temp.get(String.valueOf(i + 1)), Option.class));

            // optionsArray.get(i) is the element just added only when the list was empty before
            // the loop.
            UoloLogger.info(TAG, new Gson().toJson(optionsArray.get(i)));
        }
        UoloLogger.info(TAG, new Gson().toJson(answer));

        // Set only after the loop finishes, so an exception during parsing leaves the flag false,
        // and a retry appends to the partly filled list.
        optionsprocessed = true;
    }

    public void prepareQuestionToStore() {
        // qinfo and answer go through Gson, so null values become the text "null"; options uses
        // toString and must be non-null.
        this.qinfoString = new Gson().toJson(this.qinfo);
        this.answerString = new Gson().toJson(this.answer);
        this.optionsString = this.options.toString();
        UoloLogger.info(TAG, this.qinfoString);
        UoloLogger.info(TAG, this.answerString);
        UoloLogger.info(TAG, this.optionsString);
    }


}
