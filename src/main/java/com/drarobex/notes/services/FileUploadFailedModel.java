/*
 * Carries a single failure flag, set at construction and read through isFailed.
 */
package com.drarobex.notes.services;

public class FileUploadFailedModel {
    boolean failed;

    public FileUploadFailedModel(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }
}
