/*
 * Callback that reports a picked Template; TemplateSelectActivity implements it.
 */
package com.drarobex.notes.ui.community;

import com.drarobex.notes.commons.database.model.community.Template;

public interface TemplateItem {

    void onTemplateSelected(Template template);
}
