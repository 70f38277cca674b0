// Stand-in for the Material File Picker screen: a list of the entries of a directory, starting at
// external storage. Tapping a directory lists it, back goes up again, and tapping a file finishes
// with RESULT_OK and the file's absolute path as RESULT_FILE_PATH.
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends Activity {
    public static final String ARG_DIRECTORIES_FILTER = "arg_directories_filter";
    public static final String ARG_SHOW_HIDDEN = "arg_show_hidden";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File root;
    private File current;
    private boolean showHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the hidden-files flag is read; ARG_DIRECTORIES_FILTER is ignored, whereas the
        // library applies it with its name filter.
        showHidden = getIntent().getBooleanExtra(ARG_SHOW_HIDDEN, false);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(list);

        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    private void show(File directory) {
        current = directory;
        setTitle(directory.getAbsolutePath());
        entries.clear();
        adapter.clear();
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (showHidden || !file.isHidden()) {
                    entries.add(file);
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (current.equals(root)) {
            super.onBackPressed();
        } else {
            show(current.getParentFile());
        }
    }
}
