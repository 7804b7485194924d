/*
 * In-memory item holding a name, a quantity with its unit name, an integer status and an animation
 * flag. It is not mapped to a table.
 */
package com.drarobex.notes.commons.database.model;

public class Nutrition {

    String name;
    double qnty;
    String qntyName;
    int pstatus;
    boolean checkAnim;

    /**
     * Status starts at 0 and checkAnim at false whatever the caller passes; only name, quantity
     * and unit come from the arguments.
     */
    public Nutrition(String name, double qnty, String qntyName) {
        this.name = name;
        this.qnty = qnty;
        this.pstatus = 0;
        this.qntyName = qntyName;
        this.checkAnim=false;
    }

    public boolean isCheckAnim() {
        return checkAnim;
    }

    public void setCheckAnim(boolean checkAnim) {
        this.checkAnim = checkAnim;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getQnty() {
        return qnty;
    }

    public void setQnty(double qnty) {
        this.qnty = qnty;
    }

    public int getPstatus() {
        return pstatus;
    }

    public void setPstatus(int pstatus) {
        this.pstatus = pstatus;
    }

    public String getQntyName() {
        return qntyName;
    }

    public void setQntyName(String qntyName) {
        this.qntyName = qntyName;
    }
}
