/*
 * Mutable holder for a named setting: a string value plus a long operation time. Only the
 * operation time and the value can be read back; name has a setter but no getter.
 */
package com.drarobex.notes.attendance.quartz.common.vo;

public class OperationSettingsData {
    String name;
    String value;
    long operationTime;

    public void setName(String name) {
        this.name = name;
    }

    public long getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(long operationTime) {
        this.operationTime = operationTime;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value){
        this.value = value;
    }

}
