// Stand-in for the Material File Picker builder: start() opens FilePickerActivity for result on
// the given activity, which gets the chosen path back as FilePickerActivity.RESULT_FILE_PATH.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private boolean filterDirectories;
    private boolean showHidden;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Whether a name filter would apply to directories too; no filter is ever set here. */
    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_DIRECTORIES_FILTER, filterDirectories);
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, showHidden);
        activity.startActivityForResult(intent, requestCode);
    }
}
