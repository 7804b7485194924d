/*
 * Models one question in the community list, filled by Gson from JSON through @SerializedName keys
 * and carried between components as a Parcelable. It nests its author as a Composer, its replies
 * as Answer objects and the communities it belongs to as Community objects, and Gson fills all of
 * these from the same JSON object. writeToParcel and the private Parcel constructor must keep one
 * field order, with flags as 1 or 0 ints and the two lists written with writeList. The attachments
 * list is not parcelled and is filled only by Gson or setAttachments.
 */
package com.drarobex.notes.community.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarobex.notes.commons.database.model.community.Community;

import java.util.ArrayList;
import java.util.List;

/**
 * A model class representing a single entity inside communitys main list
 */
public class Question implements Parcelable {

    @SerializedName(value = "id")
    private String questionId;

    @SerializedName(value = "text")
    private String questionText;

    /**
     * Tags arrive as a single string; this class neither splits nor parses them.
     */
    @SerializedName(value = "tags")
    private String tags;

    @SerializedName(value = "capturetime")
    private String captureTime;

    /**
     * This key is rejectmsg, not the rejectionMsg used by Answer.
     */
    @SerializedName(value = "rejectmsg")
    private String rejectionMessage;

    @SerializedName(value = "upvotes")
    private int upvoteCount;

    @SerializedName(value = "downvotes")
    private int downvoteCount;

    @SerializedName(value = "readcount")
    private int readCount;

    /**
     * Stored as received, not computed from the replies list, so it can differ from the size of
     * that list.
     */
    @SerializedName(value = "repliescount")
    private int repliesCount;

    @SerializedName(value = "ismine")
    private boolean mine;

    @SerializedName(value = "status")
    private int status;

    /**
     * upvote, downvote and read are flags with keys of their own, distinct from the upvotes and
     * downvotes counts above.
     */
    @SerializedName(value = "upvote")
    private boolean upvoted;

    @SerializedName(value = "downvote")
    private boolean downvoted;

    @SerializedName(value = "read")
    private boolean read;

    @SerializedName(value = "notify")
    private boolean notifyEnabled;

    /**
     * Gson builds each reply with Answer's own key mappings; if the JSON has no replies key, this
     * stays null.
     */
    @SerializedName(value = "replies")
    private List<Answer> replies;

    @SerializedName(value = "composer")
    private Composer composer;

    @SerializedName(value = "communities")
    private List<Community> communities;

    @SerializedName(value = "viewsOn")
    private int viewsOn;

    @SerializedName(value = "replyLimit")
    private int replyLimit;

    @SerializedName(value = "attachments")
    private List<String> attachments;
    
    /**
     * No-argument constructor for Gson and for code that builds a Question through setters.
     */
    public Question() {
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(String captureTime) {
        this.captureTime = captureTime;
    }

    public void setUpvoteCount(int upvoteCount) {
        this.upvoteCount = upvoteCount;
    }

    public void setDownvoteCount(int downvoteCount) {
        this.downvoteCount = downvoteCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getRepliesCount() {
        return repliesCount;
    }

    public void setRepliesCount(int repliesCount) {
        this.repliesCount = repliesCount;
    }

    public List<Answer> getReplies() {
        return replies;
    }

    public void setReplies(List<Answer> replies) {
        this.replies = replies;
    }

    public Composer getComposer() {
        return composer;
    }

    public void setComposer(Composer composer) {
        this.composer = composer;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCommunities(List<Community> communities) {
        this.communities = communities;
    }

    public void setUpvoted(boolean upvoted) {
        this.upvoted = upvoted;
    }

    public void setDownvoted(boolean downvoted) {
        this.downvoted = downvoted;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Needs at least one community: an empty list throws IndexOutOfBoundsException, and a null
     * list, as Gson leaves it when the key is missing, throws NullPointerException.
     */
    public Community getFirstCommunity() {
        return communities.get(0);
    }

    /**
     * Appends to the existing list, so replies must be non-null first; a Question rebuilt from a
     * parcel always has a list, while one from Gson may not.
     */
    public void addReplies(List<Answer> replies) {
        this.replies.addAll(replies);
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public String getRejectionMessage() {
        return rejectionMessage;
    }

    public void setRejectionMessage(String rejectionMessage) {
        this.rejectionMessage = rejectionMessage;
    }

    public int getViewsOn() {
        return viewsOn;
    }

    public void setViewsOn(int viewsOn) {
        this.viewsOn = viewsOn;
    }

    public int getReplyLimit() {
        return replyLimit;
    }

    public void setReplyLimit(int replyLimit) {
        this.replyLimit = replyLimit;
    }

    /*
        Parcelable implementation
     */
    private Question(Parcel in) {
        // Reads fields in the exact order writeToParcel wrote them; a mismatch shifts every later
        // read.
        questionId = in.readString();
        questionText = in.readString();
        tags = in.readString();
        captureTime = in.readString();
        rejectionMessage = in.readString();
        upvoteCount = in.readInt();
        downvoteCount = in.readInt();
        readCount = in.readInt();
        repliesCount = in.readInt();
        mine = in.readInt()==1;
        status = in.readInt();
        upvoted = in.readInt()==1;
        downvoted = in.readInt()==1;
        read = in.readInt()==1;
        notifyEnabled = in.readInt()==1;

        // Each list is created before readList fills it, so both are non-null after unparcelling.
        replies = new ArrayList<Answer>();
        // Answer's class loader lets readList find Answer's CREATOR for each reply.
        in.readList(replies, Answer.class.getClassLoader());
        composer = in.readParcelable(Composer.class.getClassLoader());
        communities = new ArrayList<Community>();
        in.readList(communities, Community.class.getClassLoader());
        // viewsOn and replyLimit come last here because they are written last.
        viewsOn = in.readInt();
        replyLimit = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(questionId);
        dest.writeString(questionText);
        dest.writeString(tags);
        dest.writeString(captureTime);
        dest.writeString(rejectionMessage);
        dest.writeInt(upvoteCount);
        dest.writeInt(downvoteCount);
        dest.writeInt(readCount);
        dest.writeInt(repliesCount);
        dest.writeInt(mine ? 1 : 0);
        dest.writeInt(status);
        dest.writeInt(upvoted? 1 : 0);
        dest.writeInt(downvoted? 1 : 0);
        dest.writeInt(read? 1 : 0);
        dest.writeInt(notifyEnabled? 1 : 0);
        // writeList writes each Answer through its own writeToParcel, which leaves out each
        // reply's attachments.
        dest.writeList(replies);
        dest.writeParcelable(composer, 0);
        dest.writeList(communities);
        dest.writeInt(viewsOn);
        dest.writeInt(replyLimit);
    }

    /**
     * Android looks up this CREATOR by name to rebuild a Question, or an array of them, from a
     * parcel.
     */
    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {

        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
