package com.drarobex.notes.ui.notelist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One profile of the logged-in account (the user or one of the children) as the assignment and
 * online-class screens need it. The main screen builds the list and hands it to the group screen
 * under "ALL_uSers_LIST_DATA". The role id is "7" or "3" for teachers and "8" for students.
 */
public class AssignmentUserModel implements Parcelable {

    private String userId;
    private String roleId;
    private String name;
    private String imageUrl;

    public AssignmentUserModel(String userId, String roleId, String name, String imageUrl) {
        this.userId = userId;
        this.roleId = roleId == null ? "" : roleId;
        this.name = name == null ? "" : name;
        this.imageUrl = imageUrl;
    }

    protected AssignmentUserModel(Parcel in) {
        userId = in.readString();
        roleId = in.readString();
        name = in.readString();
        imageUrl = in.readString();
    }

    public String getUserId() {
        return userId;
    }

    public String getRoleId() {
        return roleId;
    }

    /**
     * The same value as getRoleId; the group screen reads it under this name.
     */
    public String getUserType() {
        return roleId;
    }

    public String getName() {
        return name;
    }

    /**
     * Profile picture URL, null or empty when there is none.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(roleId);
        dest.writeString(name);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AssignmentUserModel> CREATOR = new Creator<AssignmentUserModel>() {
        @Override
        public AssignmentUserModel createFromParcel(Parcel in) {
            return new AssignmentUserModel(in);
        }

        @Override
        public AssignmentUserModel[] newArray(int size) {
            return new AssignmentUserModel[size];
        }
    };

    @Override
    public String toString() {
        return "AssignmentUserModel{" + userId + ", " + roleId + ", " + name + "}";
    }
}
