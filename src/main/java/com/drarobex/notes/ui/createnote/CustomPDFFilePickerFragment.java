package com.drarobex.notes.ui.createnote;

import com.nononsenseapps.filepicker.FilePickerFragment;
import com.drarobex.notes.utils.NotetypeUtils;

import java.io.File;

/**
 * File picker that only offers attachable files.
 */
public class CustomPDFFilePickerFragment extends FilePickerFragment {

    @Override
    protected boolean isItemVisible(File file) {
        // In the file selection modes, show only files with an attachable extension
        if (!isDir(file) && (mode == 0
                || mode == 2)) {
            String extension = NotetypeUtils.getFileExtension(file);

            return NotetypeUtils.isAttachableFile(extension);
        }
        else {
            // Entries outside the filtered case are decided by isDir(file) alone.
            return isDir(file);
        }
    }
}
