/*
 * Maps one student to a row of the students table through ORMLite annotations, keyed by pid; every
 * column is a public string and the implicit no-argument constructor serves ORMLite.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Represents a student.
 */
@DatabaseTable(tableName = "students")
public class Student {

    @DatabaseField(id = true)
    public String pid;

    @DatabaseField
    public String fname;

    @DatabaseField
    public String lname;

    @DatabaseField
    public String class_id;

    @DatabaseField
    public String class_name;

    @DatabaseField
    public String profile_pic_local_path;

    @DatabaseField
    public String profile_pic_url;
}
