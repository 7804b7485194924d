/*
 * Holds one row of the ORMLite table "community" and lets the same object pass between Android
 * components as a Parcelable. ORMLite builds rows through the empty constructor, and Gson fills
 * description from the JSON key "desc". CREATOR rebuilds parcelled copies through the private
 * Parcel constructor. writeToParcel and that constructor must keep the same field order, because a
 * Parcel is read back strictly in sequence.
 */
package com.drarobex.notes.commons.database.model.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "community")
public class Community implements Parcelable {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField(canBeNull = false)
    public String name;

    @SerializedName(value = "desc")
    @DatabaseField
    public String description;

    @DatabaseField
    public boolean autoapproval;

    @DatabaseField
    public boolean isdeleted;

    @DatabaseField
    public String systemCreatedBy;

    @DatabaseField
    public String systemUpdatedBy;

    @DatabaseField
    public String systemCreatedAt;

    @DatabaseField
    public String systemUpdatedAt;

    @DatabaseField
    public int ctype;

    public Community() {
        //To keep ORMLite happy
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; booleans come back from ints, so
     * a written 1 gives true and 0 gives false.
     */
    private Community(Parcel readInt) {
        this.id = readInt.readString();
        this.name = readInt.readString();
        this.description = readInt.readString();
        this.autoapproval = 1 == readInt.readInt();
        this.isdeleted = 1 == readInt.readInt();
        this.systemCreatedBy = readInt.readString();
        this.systemUpdatedBy = readInt.readString();
        this.systemCreatedAt = readInt.readString();
        this.systemUpdatedAt = readInt.readString();
        this.ctype = readInt.readInt();

    }

    /**
     * Shows the community by its name rather than its id.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeInt(this.autoapproval ? 1 : 0);
        dest.writeInt(this.isdeleted ? 1 : 0);
        dest.writeString(this.systemCreatedBy);
        dest.writeString(this.systemUpdatedBy);
        dest.writeString(this.systemCreatedAt);
        dest.writeString(this.systemUpdatedAt);
        // A new field must be added here and in the Parcel constructor at the same position, or
        // every later read shifts onto the wrong value.
        dest.writeInt(this.ctype);
    }

    public static final Parcelable.Creator<Community> CREATOR = new Parcelable.Creator<Community>() {
        @Override
        public Community createFromParcel(Parcel in) {
            return new Community(in);
        }

        @Override
        public Community[] newArray(int size) {
            return new Community[size];
        }
    };
}
