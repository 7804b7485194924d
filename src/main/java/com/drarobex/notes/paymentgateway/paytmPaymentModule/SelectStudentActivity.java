/*
 * Lets the user pick one person from a list and passes that person's id on to PaymentActivity.
 * onCreate looks up the user whose id arrived in the intent and wraps it in a UserObject. It then
 * builds SelectUserModel rows from that user and, when the user has child references, from the
 * child users loaded off the main thread. The adapter reports each tapped row through
 * onItemSelected, which stores it in selectedUser, and the Next button reads that field to start
 * the payment screen. Rows rejected by isExcludedRole are left out at both stages.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.paymentgateway.PaymentActivity;
import com.drarobex.notes.services.UoloWebSocketClient;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SelectStudentActivity extends BaseActivity implements StudentListAdapter.StudentItemClickListener {
    private RecyclerView studentRecyclerView;
    private TextView noStudentView;
    private Button nextButton;
    private UserRepository userRepository;
    private User user;
    /**
     * Last row reported by the adapter; it stays null until a row is tapped, so the Next button
     * does nothing before then.
     */
    private SelectUserModel selectedUser;
    private UserObject userObject;
    /**
     * Rows shown in the list, filled in onCreate either directly or in the subscriber callback,
     * then handed to StudentListAdapter, which clears every row's selected flag.
     */
    List<SelectUserModel> students = new ArrayList<>();
    private Boolean isInitialized = false;

    /**
     * Id of the user whose own row and children are listed, read from the "user_id" extra of the
     * launching intent.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_select_student);
        userId = getIntent().getStringExtra("user_id");

        Toolbar toolbar = (Toolbar)findViewById(com.veldeto.smartparent.R.id.toolbar);
        TextView tv = (TextView)toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        // Clears the default title so only the toolbar's own views show text.
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        studentRecyclerView= findViewById(R.id.rv_student);
        nextButton = findViewById(R.id.tv_next);
        noStudentView=findViewById(R.id.no_student_view);
        userRepository = new UserRepository(App.getInstance());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation needs a stored row that is still flagged selected; the adapter sets
                // the flag on the same object it passes to onItemSelected.
                if(selectedUser!=null){
                    if(selectedUser.getSelected()){
                        Intent intent = new Intent(SelectStudentActivity.this, PaymentActivity.class);
                        // PaymentActivity receives the chosen row's user id under the same
                        // "user_id" key this screen reads.
                        intent.putExtra("user_id", selectedUser.getUserId());
                        startActivity(intent);
                    }else {
                        // When the stored row is no longer flagged, the prompt to pick a user is
                        // shown both as a snackbar and as a toast.
                        Snackbar
                                .make(nextButton, "Please select user", Snackbar.LENGTH_SHORT)
                                .show();
                        Toast.makeText(SelectStudentActivity.this,"Please select user",Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        if (userRepository == null) {
            return;
        }
        user = userRepository.getUserById(userId);
        // Any server fetch the UserObject asks for is forwarded to the shared web socket client
        // instance.
        userObject = new UserObject(user, userId, new ServerFetchRequest() {
            @Override
            public void onFetchEvent(ServerFetchEvent event) {
                UoloWebSocketClient.getInstance((App) getBaseContext().getApplicationContext()).onServerFetch(event);
            }
        });
        // With no child references the list holds at most one row, the user itself, and it is
        // built right away on the main thread.
        if (userObject.getChildReferenceList().isEmpty()) {
            if(!isExcludedRole(user.roleid)){
                SelectUserModel studentData = new SelectUserModel();
                studentData.setDisplayName(user.fname);
                studentData.setUserId(user.id);
                students.add(studentData);
            }
            // An empty list shows the no-student view and attaches no adapter.
            if(students.isEmpty()){
                noStudentView.setVisibility(View.VISIBLE);
            }else {
                noStudentView.setVisibility(View.GONE);
                StudentListAdapter adapter = new StudentListAdapter(students);
                studentRecyclerView.setAdapter(adapter);
                adapter.setItemClickListener(this);
            }
        }else {
            // Children are read from the repository on an io thread, and the rows are built back
            // on the main thread because they touch views.
            fetchUsersByIds(userObject.getChildReferenceList())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<User>>() {
                        @Override
                        public void call(List<User> users) {
                            populateStudents(users);
                        }

                        private void populateStudents(List<User> studentsList) {
                            // The user's own row goes in first, so it heads the list ahead of the
                            // children.
                            if(!isExcludedRole(user.roleid)){
                                SelectUserModel studentData = new SelectUserModel();
                                studentData.setDisplayName(user.fname);
                                studentData.setUserId(user.id);
                                students.add(studentData);
                            }
                            // Each child that passes the role filter gets one row, in the order
                            // the repository returned.
                            for (User student : studentsList) {
                                if (!isExcludedRole(student.roleid)) {
                                    SelectUserModel studentData = new SelectUserModel();
                                    studentData.setDisplayName(student.fname);
                                    studentData.setUserId(student.id);
                                    students.add(studentData);
                                }
                            }
                            // Unlike the childless branch, the adapter is attached even when the
                            // list is empty, with the no-student view shown alongside.
                            StudentListAdapter adapter = new StudentListAdapter(students);
                            studentRecyclerView.setAdapter(adapter);
                            if(students.isEmpty()){
                                noStudentView.setVisibility(View.VISIBLE);
                            }else {
                                noStudentView.setVisibility(View.GONE);
                            }
                            adapter.setItemClickListener(SelectStudentActivity.this);
                        }
                    });
        }
    }
    // Users with role id 7 are left out of the list.
    public boolean isExcludedRole(String roleId) {
        // Example: "7" is excluded, while null, "" and "12" are kept, because an empty id
        // short-circuits before the comparison.
        return !(TextUtils.isEmpty(roleId)) && (roleId.equals(String.valueOf(7)));
    }
    /**
     * Wraps the repository lookup for the given ids in an Observable that, on subscribe, emits the
     * whole list once from the subscribing thread.
     */
    private Observable<List<User>> fetchUsersByIds(final ArrayList<String> ids) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriber) {
                emitUsers((Subscriber) subscriber);
            }
            private void emitUsers(Subscriber<? super List<User>> subscriber) {
                subscriber.onNext(userRepository.getUsersByIds(ids));
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, acts as back.
        if (android.R.id.home == id) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(SelectUserModel selectedUser) {
        // Called by StudentListAdapter on each tap with the tapped row object, which the adapter
        // has already flagged selected.
        this.selectedUser=selectedUser;
    }
}
