/*
 * Stores students keyed by a String id and answers lookups by id, by first name and by pid. Each
 * call logs a SQLException and turns it into 0, null or false. The helper comes from
 * DatabaseManager for the context. resetDatabase releases it without touching data, while
 * dropTable clears the Student table first and releases the helper only when that succeeds.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StudentRepository {
    private Dao<Student, String> studentDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager = new DatabaseManager();

    public StudentRepository(Context context) {
        this.databaseHelper = databaseManager.getHelper(context);
        try {
            studentDao = databaseHelper.getStudentDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("StudentRepository", "SQLException", e);
        }
    }

    public void resetDatabase() {
        // Only the helper is released. The rows stay, and this object still holds the DAO field
        // set in the constructor.
        databaseManager.releaseHelper();
    }

    public int insertStudent(Student student) {
        try {
            return studentDao.create(student);
        } catch (SQLException e) {
            UoloLogger.errorWithException("StudentRepository", "SQLException", e);
            return 0;
        }
    }

    public int updateStudent(Student student) {
        try {
            return studentDao.update(student);
        } catch (SQLException e) {
            UoloLogger.errorWithException("StudentRepository", "SQLException", e);
            return 0;
        }
    }

    public Student getStudentById(String id) {
        try {
            // Returns null both when no student has this id and when the query fails.
            return studentDao.queryForId(id);
        } catch (SQLException e) {
            UoloLogger.errorWithException("StudentRepository", "SQLException", e);
            return null;
        }
    }

    public boolean dropTable() {
        boolean val = databaseHelper.clearTable(Student.class);
        if (val)
            databaseManager.releaseHelper();
        return val;
    }

    public String getPidByFname(String fname) {
        List<Student> studentList = new ArrayList<>();

        QueryBuilder<Student, String> qb = studentDao.queryBuilder();
        try {
            // limit 1 with no ordering means that when several students share a first name, which
            // one's pid comes back depends on the database.
            qb.limit((long) 1).where()
                    .eq("fname", fname);
            PreparedQuery<Student> bq = qb.prepare();
            studentList = studentDao.query(bq);
            if (!studentList.isEmpty()) {
                Student student = studentList.get(0);
                return student.pid;
            } else {
                // No student with that first name gives null, as a query error does.
                return null;
            }
        } catch (SQLException e) {
            UoloLogger.errorWithException("StudentRepository", "SQLException", e);
            return null;
        }
    }

    public boolean existsByPid(String pid) {
        QueryBuilder<Student, String> qb = studentDao.queryBuilder();
        Where<Student, String> where = qb.where();
        try {
            where.eq("pid", pid);
            // Counts rows whose pid column equals the value. Any count above zero returns true.
            long count = qb.countOf();
            if (count > 0)
                return true;
            else
                return false;
        } catch (SQLException e) {
            UoloLogger.errorWithException("StudentRepository", "SQLException", e);
            return false;
        }
    }
}
