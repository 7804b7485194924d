package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The meals table; its rows are only ever cleared (MealsRepository.dropTable).
 */
@DatabaseTable(tableName = "meal")
public class Meal {

    @DatabaseField(generatedId = true)
    private int id;
}
