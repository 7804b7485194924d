/*
 * Extends the nononsenseapps file picker activity, whose getFragment supplies the picker fragment;
 * this override returns null whatever directory, mode or flags it receives.
 */
package com.drarobex.notes.ui.community.common;

import androidx.annotation.Nullable;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

public class CustomDocPickerActivity extends AbstractFilePickerActivity {

    @Override
    protected AbstractFilePickerFragment getFragment(@Nullable String currentDir, int mode, boolean allowMultiple, boolean allowDirCreate, boolean allowExistingFile, boolean singleClick) {
        return null;
    }
}
