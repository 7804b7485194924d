package com.drarobex.notes.attendance.quartz.attendance.classlist;

/**
 * One row of the attendance class list: a class (or the employees group, groupType 5) and how
 * many people it has.
 */
public class ClassData {
    String classId;
    String className;
    int memberCount;
    int groupType;

    public ClassData(String classId, String className, int memberCount, int groupType) {
        this.classId = classId;
        this.className = className;
        this.memberCount = memberCount;
        this.groupType = groupType;
    }

    public String getClassName() {
        return className;
    }
}
