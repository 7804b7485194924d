/*
 * Holds one student's id, name, attendance status, note and image path, and makes it Parcelable so
 * lists of students can travel in Intent extras. StudentListActivity uses this to send the
 * selected absentees to the attendance list screen.
 */
package com.drarobex.notes.attendance.quartz.attendance.studentlist;

import android.os.Parcel;
import android.os.Parcelable;

public class StudentData implements Parcelable {
    String note;
    String status;


    public String getImagePath() {
        return imagePath;
    }

    public String getStatus() {
        return status;
    }

    String imagePath;
    String peopleId;
    String name;

    /**
     * The third argument is stored as status, which is how the activity passes each row's status
     * in; note starts empty here.
     */
    public StudentData(String peopleId, String name, String note, String imagePath) {
        this.peopleId = peopleId;
        this.name = name;
        this.note = "";
        this.status = note;
        this.imagePath = imagePath;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the five strings in the same order writeToParcel writes them. Changing either order
     * without the other puts values in the wrong fields.
     */
    public void readFromParcel(Parcel in) {
        peopleId = in.readString();
        name = in.readString();
        note = in.readString();
        status = in.readString();
        imagePath = in.readString();
    }

    public StudentData(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<StudentData> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return createStudentData(parcel);
        }

        public StudentData createStudentData(Parcel p) {
            return new StudentData(p);
        }

        @Override
        public Object[] newArray(int size) {
            return createStudentArray(size);
        }

        public StudentData[] createStudentArray(int size) {
            return new StudentData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(peopleId);
        parcel.writeString(name);
        parcel.writeString(note);
        parcel.writeString(status);
        parcel.writeString(imagePath);
    }
}
