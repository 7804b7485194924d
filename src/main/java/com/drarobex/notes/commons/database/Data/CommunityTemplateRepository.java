/*
 * Keeps community Template rows through an ORMLite DAO fetched from the helper that this
 * instance's DatabaseManager supplies. Insert and update return the DAO's row count, or 0 on
 * failure. Reads return null when they fail. A successful table clear also releases the helper.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Template;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.sql.SQLException;
import java.util.List;

public class CommunityTemplateRepository {
    private Dao<Template, String> templateDao;
    private DatabaseHelper databaseHelper;
    private DatabaseManager databaseManager;
    private  Context context;

    public CommunityTemplateRepository(Context context) {
        this.context = context;
        databaseManager = new DatabaseManager();
        databaseHelper = databaseManager.getHelper(context);
        try {
            // On SQLException only a log entry is written, and templateDao stays null.
            this.templateDao = databaseHelper.getTemplateDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugTemplateRepository", "SQLException", e);
        }
    }

    public int addTemplate(Template template) {
        try {
            return this.templateDao.create(template);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugTemplateRepository", "SQLException", e);
        }
        return 0;
    }

    public int updateTemplate(Template template) {

        // template.id is read for the log before the try block, so a null template throws outside
        // the handled SQLException.
        UoloLogger.info("CommunityDebugTemplateRepository", "updating community template-" + template.id);
        try {
            return this.templateDao.update(template);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugTemplateRepository", "SQLException", e);
        }
        return 0;
    }

    /**
     * Rows whose isdeleted column is false: empty when none match, null when the query throws.
     */
    public List<Template> getActiveTemplates() {
        try {
            QueryBuilder<Template, String> queryBuilder = this.templateDao.queryBuilder();
            PreparedQuery<Template> preparedQuery =
                    queryBuilder.where().eq("isdeleted", false).prepare();
            return this.templateDao.query(preparedQuery);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugTemplateRepository", "SQLException", e);
        }
        return null;
    }

    /**
     * Returns null when no template has this id or any exception occurs. Every exception goes to
     * Crashlytics, and SQL ones are also logged.
     */
    public Template getTemplateById(String templateId) {
        try {
            return this.templateDao.queryForId(templateId);
        } catch (SQLException e) {
            UoloLogger.errorWithException("CommunityDebugTemplateRepository", "SQLException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }catch (Exception e){
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
        return null;
    }

    /**
     * Empties the templates table; the helper is released only when clearTable returns true.
     */
    public boolean clearTemplates(){
        boolean status =  databaseHelper.clearTable(Template.class);
        if (status) {
            databaseManager.releaseHelper();
        }
        return status;
    }

}
