/*
 * ORMLite entity for the food table, one row per food item with a name, a quantity and its unit,
 * and string ids and a timestamp. It declares no id column. It has an empty constructor for
 * ORMLite and a full constructor. Getters and setters exist for every field, including the ones
 * already public.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "food")
public class Food {
    @DatabaseField
    public String mealId;
    @DatabaseField
    public String foodName;
    @DatabaseField
    public String qtyName;
    /**
     * Quantity stored as a double, with its unit name in qtyName.
     */
    @DatabaseField
    public double foodQuantity;
    /**
     * Kept as text, so any ordering by this column is by string, not by time.
     */
    @DatabaseField
    public String timeStamp;
    @DatabaseField
    public String studentId;

    /**
     * Needed by ORMLite to create objects when reading rows.
     */
    public Food() {
    }

    /**
     * Arguments map to fields in the order given; all six are strings apart from foodQuantity.
     */
    public Food(String mealId, String foodName, String qtyName, double foodQuantity, String timeStamp, String studentId) {
        this.mealId = mealId;
        this.foodName = foodName;
        this.qtyName = qtyName;
        this.foodQuantity = foodQuantity;
        this.timeStamp = timeStamp;
        this.studentId = studentId;
    }

    public String getMealId() {
        return mealId;
    }

    public void setMealId(String mealId) {
        this.mealId = mealId;
    }

    public String getQtyName() {
        return qtyName;
    }

    public void setQtyName(String qtyName) {
        this.qtyName = qtyName;
    }

    public String getFoodName() {
        return foodName;
    }

    public void setFoodName(String foodName) {
        this.foodName = foodName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getFoodQuantity() {
        return foodQuantity;
    }

    public void setFoodQuantity(double foodQuantity) {
        this.foodQuantity = foodQuantity;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }
}
