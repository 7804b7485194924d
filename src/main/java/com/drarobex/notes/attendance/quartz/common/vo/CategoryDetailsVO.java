package com.drarobex.notes.attendance.quartz.common.vo;

/**
 * One people category of the attendance master data ("S" students, "E" employees), as read from
 * the server and written to the category table.
 */
public class CategoryDetailsVO {
    String catgCode;
    String name;
    String isDeleted;

    public String getCatgCode() {
        return catgCode;
    }

    public void setCategoryCode(String catgCode) {
        this.catgCode = catgCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }
}
