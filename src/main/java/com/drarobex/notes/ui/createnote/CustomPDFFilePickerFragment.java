package com.drarobex.notes.ui.createnote;

import com.nononsenseapps.filepicker.FilePickerFragment;
import com.drarobex.notes.utils.NotetypeUtils;

import java.io.File;

/**
 * File picker that only offers attachable files.
 */
public class CustomPDFFilePickerFragment extends FilePickerFragment {

    @Override
    protected boolean isItemVisible(Object file) {
        // Casting means any argument that is not a File throws ClassCastException.
        return h((File) file);
    }

    @Override
    protected boolean isItemVisible(File file) {
        // In the file selection modes, show only files with an attachable extension
        if (!c(file) && (c == 0
                || c == 2)) {
            String extension = NotetypeUtils.getFileExtension(file);

            return NotetypeUtils.isAttachableFile(extension);
        }
        else {
            // Entries outside the filtered case are decided by c(file) alone.
            return c(file);
        }
    }
}
