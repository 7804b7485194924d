/*
 * Shows the students passed in as absentees for one class so the user can confirm them. The caller
 * supplies the class name and a parcelable student list in the intent. onCreate styles the header,
 * shows the current date and the absentee count, then populateList attaches an adapter over that
 * same list. The submit button returns RESULT_OK with an empty result intent, while the toolbar
 * back arrow just finishes.
 */
package com.drarobex.notes.attendance.quartz.attendance.attendancelist;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.quartz.attendance.studentlist.StudentData;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;

public class AttendanceListActivity extends BaseActivity {
    RecyclerView recyclerView;
    Toolbar toolbar;
    LinearLayout dateLayout;
    TextView classText, absentText, dateText;
    Button submitButton;
    String date, className;
    /**
     * Absentee list read from the "attendance_list" extra; its size becomes the header count and
     * the adapter displays the same list object.
     */
    ArrayList<StudentData> students;
    private AttendanceObjectAdapter adapter;
    private Typeface regularTypeface, boldTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_attendance_list_new);
        this.regularTypeface = TypefaceUtils.getTypeface(this, 8);
        this.boldTypeface = TypefaceUtils.getTypeface(this, 9);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_attendance_list);
        this.dateLayout = (LinearLayout) findViewById(R.id.date_layout_attendance_list);
        this.classText = (TextView) findViewById(R.id.class_text_for_attendance_list);
        classText.setTypeface(regularTypeface);
        this.absentText = (TextView) findViewById(R.id.absent_text_for_attendance_list);
        absentText.setTypeface(boldTypeface);
        this.dateText = (TextView) findViewById(R.id.date_for_attendance_list);
        dateText.setTypeface(boldTypeface);
        this.submitButton = findViewById(R.id.submit_attendance_list_button);
        // The date is taken once, when the screen is created, and is not refreshed while the
        // screen stays open.
        this.date = KonnectEzUtil.getDate();
        dateText.setText(date);
        this.toolbar.setNavigationIcon(R.drawable.ic_back_new_grey);
        setSupportActionBar(toolbar);
        // The class name is read only when extras exist; otherwise className stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.className = bundle.getString("classname");
        }
        this.students = this.getIntent().getParcelableArrayListExtra("attendance_list");
        this.classText.setText(this.className);
        // The count covers every entry in the passed list, so a list of 3 students reads
        // "Absentees : 3".
        String text = "Absentees : " + this.students.size();
        this.absentText.setText(text);
        this.recyclerView = (RecyclerView) findViewById(R.id.attendance_list_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        populateList();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result intent carries no data: the caller learns only, through RESULT_OK,
                // that submit was pressed.
                Intent result = new Intent();
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the toolbar finishes without calling setResult, so the caller receives
        // RESULT_CANCELED. Every item returns true, so no item reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void populateList() {
        // Each call builds a fresh adapter over students, so calling it again after the list
        // changes redraws every row.
        recyclerView.removeAllViews();
        adapter = new AttendanceObjectAdapter(this,R.layout.student_list_item,students);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.refreshDrawableState();
    }
}
