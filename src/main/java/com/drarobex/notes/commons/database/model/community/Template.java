/*
 * Holds one row of the ORMLite table "community_template" and passes it between Android components
 * as a Parcelable. The empty constructor serves ORMLite. CREATOR and the public Parcel constructor
 * rebuild a copy from the sequence writeToParcel writes. Both sides keep one fixed order: id,
 * name, tags, type, template, isdeleted, then the four system strings.
 */
package com.drarobex.notes.commons.database.model.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "community_template")
public class Template implements Parcelable {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField
    public String tags;

    @DatabaseField
    public int type;

    @DatabaseField
    public String template;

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

    public Template() {
        //To keep ORMLite happy
    }

    /**
     * Any reordering here must be mirrored in writeToParcel; isdeleted comes back true only when
     * the stored int is exactly 1.
     */
    public Template(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.tags = in.readString();
        this.type = in.readInt();
        this.template = in.readString();
        this.isdeleted = 1 == in.readInt();
        this.systemCreatedBy = in.readString();
        this.systemUpdatedBy = in.readString();
        this.systemCreatedAt = in.readString();
        this.systemUpdatedAt = in.readString();
    }

    /**
     * Displays the template by its name.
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
        dest.writeString(this.tags);
        dest.writeInt(this.type);
        dest.writeString(this.template);
        // isdeleted travels as an int, 1 for true and 0 for false, matching the read in the Parcel
        // constructor.
        dest.writeInt(this.isdeleted ? 1 : 0);
        dest.writeString(this.systemCreatedBy);
        dest.writeString(this.systemUpdatedBy);
        dest.writeString(this.systemCreatedAt);
        dest.writeString(this.systemUpdatedAt);
    }

    public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
}
