/*
 * Holds one progress value, fixed at construction and read back through getProgress.
 */
package com.drarobex.notes.services;

public class FileUploadCompleteProgressModel {
    private int progress;

    public FileUploadCompleteProgressModel(int progress) {

        this.progress = progress;
    }

    public int getProgress() {

        return progress;
    }
}
