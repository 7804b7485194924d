/*
 * Holds one user's account record as an ORMLite row in the users table and lets it cross Android
 * component boundaries as a Parcelable. Fields annotated with DatabaseField become columns, while
 * students, the two JSONArray fields, changePassword and localBitmap live only in memory.
 * writeToParcel flattens fields in a fixed order and the protected Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so the two must always be edited together.
 * The two Date fields, students and the JSON arrays have no slot in the parcel, so a copy rebuilt
 * from a Parcel has them null.
 */
package com.drarobex.notes.commons.database.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Represents a user
 */
@DatabaseTable(tableName = "users")
public class User implements Parcelable {
    /**
     * Primary key column (id = true), so ORMLite identifies the stored row by this string; it has
     * to be set before a row can be looked up or updated by id.
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * Declared not-null in the table schema, so inserting a User whose fname is still null is
     * rejected by the database.
     */
    @DatabaseField(canBeNull = false)
    public String fname;

    @DatabaseField
    public String lname;

    @DatabaseField
    public String authtoken;

    /**
     * Not-null column with an empty-string default, so a User built by the no-argument constructor
     * meets the constraint even before a username is assigned.
     */
    @DatabaseField(canBeNull = false)
    public String username = "";

    @DatabaseField
    public String email;

    /**
     * Stored as one string column; json_subscribed_channels is a separate in-memory field, and
     * nothing in this class keeps the two in step.
     */
    @DatabaseField
    public String subscribedChannels;

    @DatabaseField
    public String adminChannels;

    @DatabaseField
    public String roleid;

    @DatabaseField
    public String modules;

    @DatabaseField
    public String mobile1;

    @DatabaseField
    public String mobile2;

    @DatabaseField
    public int status;

    @DatabaseField
    public boolean emailverfied;

    @DatabaseField
    public String divid;

    @DatabaseField
    public boolean systemIsDeleted;

    @DatabaseField
    public String systemCreatedBy;

    @DatabaseField
    public String systemUpdatedBy;

    /**
     * Persisted by ORMLite but not written by writeToParcel, so a parceled copy of this User has
     * this date null; the same holds for systemUpdatedAt.
     */
    @DatabaseField
    public Date systemCreatedAt;

    @DatabaseField
    public Date systemUpdatedAt;

    @DatabaseField
    public String profile_pic_url;

    @DatabaseField
    public String profile_pic_local_path;

    @DatabaseField
    public String uid;

    @DatabaseField
    public String gcm_id;

    @DatabaseField
    public String old_gcm_id;

    @DatabaseField
    public String child_list;

    @DatabaseField
    public String child_references;

    @DatabaseField
    public String pid;

    @DatabaseField
    public String class_id;

    @DatabaseField
    public String class_name;

    /**
     * Defaults to the empty string rather than null, so a freshly built User reads as having no
     * individual channels; wmtext_individual below follows the same rule.
     */
    @DatabaseField
    public String individual_channels = "";

    @DatabaseField
    public String wmtext_individual = "";

    @DatabaseField
    public long barcode;

    @DatabaseField
    public String blood_group;

    @DatabaseField
    public String dob;

    @DatabaseField
    public String parent_name;

    @DatabaseField
    public String div_info;

    @DatabaseField
    public String address;
    @DatabaseField
    public boolean isverified;

    @DatabaseField
    public boolean isclientadmin;

    @DatabaseField
    public String validity;

    /**
     * No DatabaseField annotation, so ORMLite neither stores nor loads this list; it is filled
     * only in memory and is also left out of the parcel.
     */
    public List<Student> students;

    /**
     * In-memory JSON form of the channel lists, not persisted and not parceled, so it is null
     * after a database load or a parcel round trip unless set.
     */
    public JSONArray json_subscribed_channels;

    public JSONArray json_admin_channels;

    /**
     * In-memory value defaulting to -1; unlike the other unannotated fields it is carried through
     * the parcel as an int, so the parceled copy keeps the sender's value.
     */
    public int changePassword = -1;

    /**
     * Not stored in the database; it travels in the parcel through writeParcelable and
     * readParcelable, so the bitmap data itself is copied into the Parcel.
     */
    public Bitmap localBitmap;

    public User() {
        // empty constructor needed by ormlite
    }

    /**
     * Android calls createFromParcel to rebuild a User from a Parcel and newArray to allocate
     * typed arrays, so this public static field named CREATOR must remain for the class to be read
     * back as a Parcelable.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; each read consumes the next
     * slot, so one reordered or missing read shifts every later field, for example swapping the
     * lname and authtoken reads would put the token into lname.
     */
    protected User(Parcel in) {
        this.id = in.readString();
        this.fname = in.readString();
        this.lname = in.readString();
        this.authtoken = in.readString();
        this.username = in.readString();
        this.email = in.readString();
        this.subscribedChannels = in.readString();
        this.adminChannels = in.readString();
        this.roleid = in.readString();
        this.modules = in.readString();
        this.mobile1 = in.readString();
        this.mobile2 = in.readString();
        this.status = in.readInt();
        // Booleans travel as one byte each: writeToParcel stores 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        this.emailverfied = in.readByte() != 0;
        this.divid = in.readString();
        this.systemIsDeleted = in.readByte() != 0;
        this.systemCreatedBy = in.readString();
        this.systemUpdatedBy = in.readString();
        this.profile_pic_url = in.readString();
        this.profile_pic_local_path = in.readString();
        this.uid = in.readString();
        this.gcm_id = in.readString();
        this.old_gcm_id = in.readString();
        this.child_list = in.readString();
        this.child_references = in.readString();
        this.pid = in.readString();
        this.class_id = in.readString();
        this.class_name = in.readString();
        this.individual_channels = in.readString();
        this.wmtext_individual = in.readString();
        // Read as a long to match writeLong; reading it as an int would consume fewer bytes and
        // misalign every field after it.
        this.barcode = in.readLong();
        this.blood_group = in.readString();
        this.dob = in.readString();
        this.parent_name = in.readString();
        this.div_info = in.readString();
        this.address = in.readString();
        this.isverified = in.readByte() != 0;
        this.isclientadmin = in.readByte() != 0;
        this.validity = in.readString();
        // Overwrites the -1 default with whatever value the sender had, since writeToParcel always
        // writes this int second to last.
        this.changePassword = in.readInt();
        // Passing Bitmap's class loader lets the Parcelable be instantiated; a null bitmap written
        // by writeParcelable reads back as null.
        this.localBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSubscribedChannels() {
        return subscribedChannels;
    }

    public void setSubscribedChannels(String subscribedChannels) {
        this.subscribedChannels = subscribedChannels;
    }

    public String getAdminChannels() {
        return adminChannels;
    }

    public void setAdminChannels(String adminChannels) {
        this.adminChannels = adminChannels;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getModules() {
        return modules;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isEmailverfied() {
        return emailverfied;
    }

    public void setEmailverfied(boolean emailverfied) {
        this.emailverfied = emailverfied;
    }

    public String getDivid() {
        return divid;
    }

    public void setDivid(String divid) {
        this.divid = divid;
    }

    public boolean isSystemIsDeleted() {
        return systemIsDeleted;
    }

    public void setSystemIsDeleted(boolean systemIsDeleted) {
        this.systemIsDeleted = systemIsDeleted;
    }

    public String getSystemCreatedBy() {
        return systemCreatedBy;
    }

    public void setSystemCreatedBy(String systemCreatedBy) {
        this.systemCreatedBy = systemCreatedBy;
    }

    public String getSystemUpdatedBy() {
        return systemUpdatedBy;
    }

    public void setSystemUpdatedBy(String systemUpdatedBy) {
        this.systemUpdatedBy = systemUpdatedBy;
    }

    public Date getSystemCreatedAt() {
        return systemCreatedAt;
    }

    public void setSystemCreatedAt(Date systemCreatedAt) {
        this.systemCreatedAt = systemCreatedAt;
    }

    public Date getSystemUpdatedAt() {
        return systemUpdatedAt;
    }

    public void setSystemUpdatedAt(Date systemUpdatedAt) {
        this.systemUpdatedAt = systemUpdatedAt;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public String getProfile_pic_local_path() {
        return profile_pic_local_path;
    }

    public void setProfile_pic_local_path(String profile_pic_local_path) {
        this.profile_pic_local_path = profile_pic_local_path;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGcm_id() {
        return gcm_id;
    }

    public void setGcm_id(String gcm_id) {
        this.gcm_id = gcm_id;
    }

    public String getOld_gcm_id() {
        return old_gcm_id;
    }

    public void setOld_gcm_id(String old_gcm_id) {
        this.old_gcm_id = old_gcm_id;
    }

    public String getChild_list() {
        return child_list;
    }

    public void setChild_list(String child_list) {
        this.child_list = child_list;
    }

    public String getChild_references() {
        return child_references;
    }

    public void setChild_references(String child_references) {
        this.child_references = child_references;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getClass_id() {
        return class_id;
    }

    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getIndividual_channels() {
        return individual_channels;
    }

    public void setIndividual_channels(String individual_channels) {
        this.individual_channels = individual_channels;
    }

    public String getWmtext_individual() {
        return wmtext_individual;
    }

    public void setWmtext_individual(String wmtext_individual) {
        this.wmtext_individual = wmtext_individual;
    }

    public long getBarcode() {
        return barcode;
    }

    public void setBarcode(long barcode) {
        this.barcode = barcode;
    }

    public String getBlood_group() {
        return blood_group;
    }

    public void setBlood_group(String blood_group) {
        this.blood_group = blood_group;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getParent_name() {
        return parent_name;
    }

    public void setParent_name(String parent_name) {
        this.parent_name = parent_name;
    }

    public String getDiv_info() {
        return div_info;
    }

    public void setDiv_info(String div_info) {
        this.div_info = div_info;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isIsverified() {
        return isverified;
    }

    public void setIsverified(boolean isverified) {
        this.isverified = isverified;
    }

    public boolean isIsclientadmin() {
        return isclientadmin;
    }

    public void setIsclientadmin(boolean isclientadmin) {
        this.isclientadmin = isclientadmin;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    /**
     * Returns the stored list reference itself, so changes the caller makes to it show up on this
     * User.
     */
    public List<Student> getStudents() {
        return students;
    }

    public void setStudents(List<Student> students) {
        this.students = students;
    }

    /**
     * Returns the stored JSONArray itself, so edits by the caller change this User's in-memory
     * copy; getJson_admin_channels below behaves the same way.
     */
    public JSONArray getJson_subscribed_channels() {
        return json_subscribed_channels;
    }

    public void setJson_subscribed_channels(JSONArray json_subscribed_channels) {
        this.json_subscribed_channels = json_subscribed_channels;
    }

    public JSONArray getJson_admin_channels() {
        return json_admin_channels;
    }

    public void setJson_admin_channels(JSONArray json_admin_channels) {
        this.json_admin_channels = json_admin_channels;
    }

    public int getChangePassword() {
        return changePassword;
    }

    public void setChangePassword(int changePassword) {
        this.changePassword = changePassword;
    }

    public Bitmap getLocalBitmap() {
        return localBitmap;
    }

    public void setLocalBitmap(Bitmap _localbitmap) {
        localBitmap = _localbitmap;
    }

    /**
     * Returns 0, declaring that the flattened object carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the read order in User(Parcel); adding a parceled field means adding one
     * write here and one read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.fname);
        dest.writeString(this.lname);
        dest.writeString(this.authtoken);
        dest.writeString(this.username);
        dest.writeString(this.email);
        dest.writeString(this.subscribedChannels);
        dest.writeString(this.adminChannels);
        dest.writeString(this.roleid);
        dest.writeString(this.modules);
        dest.writeString(this.mobile1);
        dest.writeString(this.mobile2);
        // status is written as an int, matching readInt in the Parcel constructor.
        dest.writeInt(this.status);
        // A true flag becomes byte 1 and false becomes byte 0, which the reader turns back into a
        // boolean with a nonzero test.
        dest.writeByte((byte) (this.emailverfied ? 1 : 0));
        dest.writeString(this.divid);
        dest.writeByte((byte) (this.systemIsDeleted ? 1 : 0));
        dest.writeString(this.systemCreatedBy);
        dest.writeString(this.systemUpdatedBy);
        dest.writeString(this.profile_pic_url);
        dest.writeString(this.profile_pic_local_path);
        dest.writeString(this.uid);
        dest.writeString(this.gcm_id);
        dest.writeString(this.old_gcm_id);
        dest.writeString(this.child_list);
        dest.writeString(this.child_references);
        dest.writeString(this.pid);
        dest.writeString(this.class_id);
        dest.writeString(this.class_name);
        dest.writeString(this.individual_channels);
        dest.writeString(this.wmtext_individual);
        // barcode is written with writeLong; the reader uses readLong at the same position.
        dest.writeLong(this.barcode);
        dest.writeString(this.blood_group);
        dest.writeString(this.dob);
        dest.writeString(this.parent_name);
        dest.writeString(this.div_info);
        dest.writeString(this.address);
        dest.writeByte((byte) (this.isverified ? 1 : 0));
        dest.writeByte((byte) (this.isclientadmin ? 1 : 0));
        dest.writeString(this.validity);
        // changePassword and localBitmap are the last two slots, so they are the only unannotated
        // fields that survive the round trip.
        dest.writeInt(this.changePassword);
        // The incoming flags are passed on to the bitmap's own writeToParcel; a null bitmap is
        // written as a null marker.
        dest.writeParcelable(this.localBitmap, flags);
    }
}
