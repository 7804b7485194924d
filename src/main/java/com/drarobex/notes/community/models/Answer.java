/*
 * Holds one reply to a question as parsed from JSON by Gson, each field tied to a JSON key through
 * @SerializedName, with getters and setters for callers to read and change it. It also implements
 * Parcelable so it can travel inside a Question or between components: writeToParcel and the
 * private Parcel constructor must keep the same field order, and booleans travel as 1 or 0 ints.
 * The attachments list is not written to the parcel, so an Answer rebuilt from a parcel has it
 * null.
 */
package com.drarobex.notes.community.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A model class representing a reply to communitys questions
 */
public class Answer implements Parcelable {

    @SerializedName(value = "id")
    private String answerId;

    @SerializedName(value = "text")
    private String answerText;

    @SerializedName(value = "capturetime")
    private String captureTime;
    
    /**
     * The JSON key here is rejectionMsg, unlike Question, which reads rejectmsg.
     */
    @SerializedName(value = "rejectionMsg")
    private String rejectionMessage;

    /**
     * upvotes and downvotes are counts, kept apart from the upvote and downvote flags below, which
     * use their own JSON keys.
     */
    @SerializedName(value = "upvotes")
    private int upvoteCount;

    @SerializedName(value = "downvotes")
    private int downvoteCount;

    @SerializedName(value = "ismine")
    private boolean mine;

    @SerializedName(value = "status")
    private int status;

    @SerializedName(value = "upvote")
    private boolean upvoted;

    @SerializedName(value = "downvote")
    private boolean downvoted;

    @SerializedName(value = "read")
    private boolean read;

    @SerializedName(value = "composer")
    private Composer composer;

    private List<String> attachments;

    /**
     * No-argument constructor for Gson and for callers that fill an Answer through setters.
     */
    public Answer() {
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public String getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(String captureTime) {
        this.captureTime = captureTime;
    }

    public int getUpvoteCount() {
        return upvoteCount;
    }

    public void setUpvoteCount(int upvoteCount) {
        this.upvoteCount = upvoteCount;
    }

    public int getDownvoteCount() {
        return downvoteCount;
    }

    public void setDownvoteCount(int downvoteCount) {
        this.downvoteCount = downvoteCount;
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

    public boolean isUpvoted() {
        return upvoted;
    }

    public void setUpvoted(boolean upvoted) {
        this.upvoted = upvoted;
    }

    public boolean isDownvoted() {
        return downvoted;
    }

    public void setDownvoted(boolean downvoted) {
        this.downvoted = downvoted;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getRejectionMessage() {
        return rejectionMessage;
    }

    public void setRejectionMessage(String rejectionMessage) {
        this.rejectionMessage = rejectionMessage;
    }

    /*
        Parcelable implementation
     */
    private Answer(Parcel in) {
        // Reads in exactly the order writeToParcel writes; any change to one side must be mirrored
        // in the other or every later field is misread.
        answerId = in.readString();
        answerText = in.readString();
        captureTime = in.readString();
        rejectionMessage = in.readString();
        upvoteCount = in.readInt();
        downvoteCount = in.readInt();
        // Any int other than 1 reads as false, matching the 1 or 0 written for each flag.
        mine = in.readInt()==1;
        status = in.readInt();
        upvoted = in.readInt()==1;
        downvoted = in.readInt()==1;
        read = in.readInt()==1;
        // Uses Composer's class loader so its CREATOR can be found; a null composer written by
        // writeParcelable comes back as null.
        composer = in.readParcelable(Composer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(answerId);
        dest.writeString(answerText);
        dest.writeString(captureTime);
        dest.writeString(rejectionMessage);
        dest.writeInt(upvoteCount);
        dest.writeInt(downvoteCount);
        dest.writeInt(mine ? 1 : 0);
        dest.writeInt(status);
        dest.writeInt(upvoted? 1: 0);
        dest.writeInt(downvoted? 1: 0);
        dest.writeInt(read? 1: 0);
        // A flags value of 0 writes the composer with no special handling.
        dest.writeParcelable(composer, 0);
    }

    /**
     * Android looks up this CREATOR field by name to rebuild an Answer, or an array of them, from
     * a parcel.
     */
    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {

        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };


    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
