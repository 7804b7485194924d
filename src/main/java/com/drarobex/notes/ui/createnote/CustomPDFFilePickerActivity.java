/*
 * Gives the file picker a CustomPDFFilePickerFragment, which in file-selection modes lists only
 * folders and files with an attachable extension. The caller's path, mode, multi-select and
 * folder-creation settings are passed through, but the last two flags are always set to true.
 */
package com.drarobex.notes.ui.createnote;

import androidx.annotation.Nullable;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

public class CustomPDFFilePickerActivity extends AbstractFilePickerActivity {


    @Override
    protected AbstractFilePickerFragment getFragment(@Nullable String startPath, int mode, boolean allowMultiple,
                                              boolean allowDirCreate, boolean allowExistingFile, boolean singleFileMode) {

        AbstractFilePickerFragment<File> fragment =
                new CustomPDFFilePickerFragment();
        fragment.setArgs(startPath, mode, allowMultiple, allowDirCreate, true,true);
        return fragment;
    }

}
