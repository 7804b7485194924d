/*
 * Describes the author of a note, question or answer: full name, two picture paths and a badges
 * string, filled by Gson from JSON keys. Its Parcelable form carries only the name and the two
 * picture paths, in that order, so badges is null on any copy rebuilt from a parcel.
 * CommunitySubscriberAdapter uses the CDN path first and the plain path second when drawing
 * avatars.
 */
package com.drarobex.notes.community.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A model class representing a user who wrote any note/question/answer
 */
public class Composer implements Parcelable{

    @SerializedName(value = "fname")
    private String fullName;

    @SerializedName(value = "profilepicpath")
    private String profilePicPath;

    /**
     * The JSON key is rofilepicpathcdn exactly as spelled; Gson fills this field only when the
     * incoming JSON has that key.
     */
    @SerializedName(value = "rofilepicpathcdn")
    private String profilePicCdnPath;

    @SerializedName(value = "badges")
    private String badges;
    
    public Composer() {
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfilePicPath() {
        return profilePicPath;
    }

    public void setProfilePicPath(String profilePicPath) {
        this.profilePicPath = profilePicPath;
    }

    public String getProfilePicCdnPath() {
        return profilePicCdnPath;
    }

    public void setProfilePicCdnPath(String profilePicCdnPath) {
        this.profilePicCdnPath = profilePicCdnPath;
    }

    public String getBadges() {
        return badges;
    }

    public void setBadges(String badges) {
        this.badges = badges;
    }

    /*
        Parcelable implementation
     */
    private Composer(Parcel in) {
        // Order must match writeToParcel: name, picture path, CDN path.
        fullName = in.readString();
        profilePicPath = in.readString();
        profilePicCdnPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(profilePicPath);
        dest.writeString(profilePicCdnPath);
    }

    /**
     * Lets Answer and Question read a nested Composer through readParcelable.
     */
    public static final Parcelable.Creator<Composer> CREATOR = new Parcelable.Creator<Composer>() {

        public Composer createFromParcel(Parcel in) {
            return new Composer(in);
        }

        public Composer[] newArray(int size) {
            return new Composer[size];
        }
    };
}
