/*
 * Lists the attendance groups stored in the local database, with a search box, and
 * ClassObjectAdapter opens a group's student list when its row is tapped. Each onResume calls
 * loadClasses, which rebuilds every ClassData from the database and counts either employees or
 * students for each group. It then either installs a new adapter with search wired to it or shows
 * the empty-state text. The back key and the toolbar back arrow both go through confirmExit, whose
 * dialog returns to the login screen with an exit flag, while the menu's home item opens settings.
 */
package com.drarobex.notes.attendance.quartz.attendance.classlist;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.quartz.CommonSettingsActivity;
import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;
import com.drarobex.notes.attendance.quartz.LoginActivity;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassListActivity extends BaseActivity {

    /**
     * Holds the last ClassData built by loadClasses; it is only a temporary while the list is
     * filled.
     */
    ClassData currentClass;
    ArrayList<String> classNames, classIds, classCodes, classLabels;
    ArrayList<HashMap<String, String>> classRows, extraRows;
    ArrayList<ClassData> classes;
    KonnectMeDataBase database;
    Toolbar toolbar;
    TextView appNameText, noClassText;
    private RecyclerView classRecycler;
    private ClassObjectAdapter adapter;
    private Typeface regularTypeface, boldTypeface;
    private SearchView searchView;
    private CustomDialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_class_list_new);
        this.regularTypeface = TypefaceUtils.getTypeface(this, 8);
        this.boldTypeface = TypefaceUtils.getTypeface(this, 9);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_for_class_list);
        this.toolbar.setNavigationIcon(R.drawable.ic_back_new_grey);
        setSupportActionBar(toolbar);
        this.searchView = findViewById(R.id.sv_classlist);
        this.appNameText = (TextView) findViewById(R.id.app_name_for_navDrawer);
        this.appNameText.setTypeface(regularTypeface);
        this.appNameText.setText("Attendance");
        this.noClassText = (TextView) findViewById(R.id.no_class_textview);
        this.noClassText.setTypeface(regularTypeface);
        noClassText.setVisibility(View.GONE);
        this.classRecycler = (RecyclerView) findViewById(R.id.class_recyclerview);
        this.classRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Every scroll state change, including the start of a drag, hides the soft keyboard opened
        // by the search box.
        classRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        });
        // The query text field inside the SearchView is looked up by its id so that it can take
        // the bold typeface.
        TextView searchEditText = searchView.findViewById(com.karumi.dexter.R.id.search_src_text);
        searchEditText.setTypeface(boldTypeface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the member counts each time the screen
        // comes back into view, for example after returning from a student list.
        loadClasses();
    }

    @Override
    public void onBackPressed() {
        // The back key never leaves directly; it always goes through the confirmation dialog.
        this.confirmExit();
    }

    public void loadClasses() {
        // A new database helper is created on each load and kept in the field.
        database = new KonnectMeDataBase(this);
        classRows = database.getClasses();
        extraRows = database.getActiveCategories();
        this.classNames = new ArrayList<>();
        this.classIds = new ArrayList<>();
        this.classCodes = new ArrayList<>();
        this.classLabels = new ArrayList<>();
        this.classes = new ArrayList<>();
        // Each row needs "classid", "classname" and a numeric "gtype"; Integer.parseInt throws
        // NumberFormatException when gtype is missing or not a number.
        for (int i = 0; i < classRows.size(); i++) {
            String classId = classRows.get(i).get("classid");
            String className = classRows.get(i).get("classname");
            int groupType = Integer.parseInt(classRows.get(i).get("gtype"));
            int studentCount;
            // group type 5 holds employees, every other type holds students
            if (groupType == 5) {
                // The category code "E" or "S" selects which members are counted, so a type-5
                // group with 12 employees stores 12 as its member count.
                studentCount = database.countPeopleInClassAndCatg(classId, "E");
            } else {
                studentCount = database.countPeopleInClassAndCatg(classId, "S");
            }
            currentClass = new ClassData(classId, className, studentCount, groupType);
            classes.add(currentClass);
        }
        // Every load builds a new adapter, which sorts classes in place and starts unfiltered, so
        // all classes show until the query text changes again.
        if (classes.size() > 0) {
            classRecycler.setVisibility(View.VISIBLE);
            noClassText.setVisibility(View.GONE);
            this.classRecycler.removeAllViews();
            this.adapter = new ClassObjectAdapter(this, R.layout.class_list_item, classes);
            this.classRecycler.setAdapter(adapter);
            this.searchView.setVisibility(View.VISIBLE);
            setupSearch();
        } else {
            // With no classes the search box is hidden too, since there is nothing to filter.
            classRecycler.setVisibility(View.GONE);
            noClassText.setVisibility(View.VISIBLE);
            this.searchView.setVisibility(View.GONE);
        }
    }

    void setupSearch() {
        // Links the search view to this activity's searchable configuration and removes its width
        // limit.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // The listener reads the adapter field when it fires, so after a reload it filters the
        // newest adapter, and each keystroke reruns the filter. Returning false from both
        // callbacks leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rfid_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            confirmExit();
            return true;
        } else if (id == R.id.action_home) {
            // The home menu item opens settings rather than the exit dialog.
            openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openSettings() {
        Intent intent = new Intent(getApplicationContext(), CommonSettingsActivity.class);
        // The extra's key is this class's simple name, "ClassListActivity", with the value true.
        // CLEAR_TOP removes activities stacked above an existing settings instance, and this
        // screen then finishes.
        intent.putExtra(ClassListActivity.class.getSimpleName(), true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void confirmExit() {
        // A repeated back press while the dialog is open returns here instead of stacking a second
        // dialog.
        if (this.exitDialog != null && this.exitDialog.isShowing()) {
            UoloLogger.info("TAG", "Already forcelogout dialog is visible");
            return;
        }

        this.exitDialog = new CustomDialog(ClassListActivity.this);
        exitDialog.setTitleText("Exit Attendance");
        exitDialog.setDescription("Are you sure you want to exit ?");
        exitDialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
                // Confirming goes to the login screen with CLEAR_TOP and an "exit" extra set to
                // true, then finishes this screen.
                Intent i = new Intent(ClassListActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exit", true);
                startActivity(i);
                finish();
            }
        });
        exitDialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
        // Any exception from show() is logged rather than propagated, and in that case the back
        // press does nothing visible.
        try {
            exitDialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("TAG", "exception", e);
        }
    }
}
