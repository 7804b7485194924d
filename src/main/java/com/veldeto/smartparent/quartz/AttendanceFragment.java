/*
 * Shows one attendance card for the student selected in the host activity, switching between a
 * panel with in and out times and a panel with a message. Loading, refreshing and resuming are
 * handed to an AttendancePresenter created in onCreate; every request gets a fresh
 * AttendanceUIUpdate, whose onAttendanceUpdate stops the swipe spinner, asks the presenter to
 * parse the raw reply and passes the list to showAttendances. Only the first entry of that list,
 * plus the presenter's day type for its date, decides what appears. The student id is reread from
 * the host on attach, resume and refresh.
 */
package com.veldeto.smartparent.quartz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldeto.smartparent.R;
import com.veldeto.smartparent.callback.AttendanceCallback;
import com.veldeto.smartparent.smartparent.SmartParentView;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.List;

public class AttendanceFragment extends Fragment implements AttendanceView {

    /**
     * Set only when the host implements SmartParentView; otherwise it stays null, which is why
     * every use checks it.
     */
    SmartParentView parentActivity;
    /**
     * Holds the host's selected student id, which getSelectedDate returns.
     */
    String parentId;
    private final String logTag="Attendance Fragment";
    /**
     * Set in onDestroy; showAttendances returns early afterwards, so a late reply does not touch
     * the views.
     */
    private boolean destroyed;
    private Context appContext;
    private TextView absentTextView,inTimeView,outTimeView,timeInView,timeOutView,classNameView;
    private ImageView absentImage;
    private Typeface regularTypeface,boldTypeface,lightTypeface,semiBoldTypeface;
    private CardView classCard;
    private LinearLayout absentLayout,normalLayout,absentImageLayout;
    private AttendancePresenter presenter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressDialog progressDialog;
    private int primaryColor,accentColor;
    private View rootView;

    public AttendanceFragment() {
// Required empty public constructor
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context supplies resources and font assets.
        appContext=activity.getApplicationContext();
        if (activity instanceof SmartParentView) {
            parentActivity = (SmartParentView) activity;
            if(parentActivity.getSelectedStudent()!=null){
                this.parentId = parentActivity.getSelectedStudent();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {

        UoloLogger.info(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // The presenter and dialog must exist before onCreateView, which uses the presenter at
        // once.
        presenter=new AttendancePresenterImpl(this,getActivity());
        createProgressDialog();
    }

    @SuppressLint("ResourceAsColor")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        UoloLogger.info(logTag,"onCreateView");
        // rootView survives view recreation, so it is detached from any old parent before a new
        // one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        // If inflation fails, rootView keeps whatever it held before, which is null on the first
        // call.
        try {
            rootView = inflater.inflate(R.layout.fragment_second, container, false);
        } catch (InflateException e) {

        }
        // The view is attached before the first fetch is started.
        presenter.attachView();
        Resources res=appContext.getResources();
        // The present-day card uses primaryColor; every other state uses accentColor.
        primaryColor=res.getColor(R.color.secondaryColor);
        accentColor=res.getColor(R.color.secondaryAccent);
        // bindViews must run before applyStyles and before any reply, since both read the fields
        // it sets.
        bindViews();
        applyStyles();
        presenter.fetchAttendance(new AttendanceUIUpdate());
        // A pull goes through refreshAttendance, and the spinner is stopped by AttendanceUIUpdate
        // once the reply arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refreshAttendance(new AttendanceUIUpdate());
            }
        });
        return rootView;
    }

    public void onDestroy() {
        UoloLogger.info(logTag,"onDestroy");
        super.onDestroy();
        // The dialog is dismissed before the presenter detaches, so it is not left on screen.
        hideLoading();
        presenter.detachView();
        destroyed=true;
    }

    public void onResume() {

        UoloLogger.info(logTag,"onResume");
        super.onResume();
        if (parentActivity != null) {
            if(parentActivity.getSelectedStudent()!=null){
                this.parentId = parentActivity.getSelectedStudent();
            }
        }
        presenter.resumeUpdates(new AttendanceUIUpdate());
    }

    public void bindViews() {
        swipeRefresh=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        timeInView = (TextView)rootView.findViewById(R.id.nursery_timein_id);
        classCard=(CardView)rootView.findViewById(R.id.nursery_class_card_id);
        absentLayout = (LinearLayout)rootView.findViewById(R.id.nursery_absent_layout_id);
        normalLayout = (LinearLayout)rootView.findViewById(R.id.nursery_normal_layout_id);
        absentTextView = (TextView)rootView.findViewById(R.id.nursery_absent_textView_id);
        absentImage = (ImageView)rootView.findViewById(R.id.nursery_absent_imageView_id);
        inTimeView=(TextView)rootView.findViewById(R.id.nurseryInTimeTextView);
        outTimeView=(TextView)rootView.findViewById(R.id.nurseryOutTimeTextView);
        timeOutView=(TextView)rootView.findViewById(R.id.nursery_timeout_id);
        classNameView=(TextView)rootView.findViewById(R.id.nur_class_id);
        absentImageLayout=(LinearLayout)rootView.findViewById(R.id.absent_image_layout);
        // Four typefaces are loaded from assets on every bindViews call.
        AssetManager assets=appContext.getAssets();
        regularTypeface =Typeface.createFromAsset(assets, "fonts/Dosis/Dosis-Regular.ttf");
        boldTypeface=Typeface.createFromAsset(assets, "fonts/Dosis/Dosis-Bold.ttf");
        lightTypeface=Typeface.createFromAsset(assets, "fonts/Dosis/Dosis-Light.ttf");
        semiBoldTypeface=Typeface.createFromAsset(assets, "fonts/Dosis/Dosis-SemiBold.ttf");
    }

    public void applyStyles() {

        absentTextView.setTypeface(regularTypeface);
        inTimeView.setTypeface(lightTypeface);
        outTimeView.setTypeface(lightTypeface);
        timeInView.setTypeface(regularTypeface);
        timeOutView.setTypeface(regularTypeface);
        classNameView.setTypeface(boldTypeface);
        swipeRefresh.setProgressBackgroundColorSchemeColor(primaryColor);
        // The background takes a resolved color int, while this call takes color resource ids.
        swipeRefresh.setColorSchemeResources(R.color.white, R.color.accentColor);

    }

    /**
     * The guard keeps one dialog per fragment; it cannot be dismissed by the user.
     */
    public void createProgressDialog() {
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Called from outside the fragment; before onCreate has built the presenter it only logs an
     * error.
     */
    public void refresh() {

        UoloLogger.info(logTag,"inside Refresh");
        if(parentActivity!=null){
            if(parentActivity.getSelectedStudent()!=null){
                this.parentId = parentActivity.getSelectedStudent();
            }
        }
        if(presenter!=null){
            presenter.loadAttendance(new AttendanceUIUpdate(),getActivity());
        }
        else{
            UoloLogger.error(logTag,"presenter is null");
        }
    }

    @Override
    public void showLoading() {
        // Any exception from show is printed and ignored, so a failed dialog does not stop the
        // load.
        if (progressDialog != null && !progressDialog.isShowing()){
            try {
                progressDialog.show();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public SwipeRefreshLayout getRefreshLayout() {
        return swipeRefresh;
    }

    /**
     * Branches in order on the first entry: holiday shows "Holiday"; day type 3 shows "No Data
     * Exist" with the card hidden; a no-working day shows that text; in time, out time and class
     * name all set show the times; both times null show "Yet To Receive Data" for day type 2, else
     * "ABSENT"; anything else shows "ABSENT". An empty list shows "No Data Exist".
     */
    @Override
    public void showAttendances(List<Attendance> attendances) {

        if(destroyed){
            UoloLogger.error(logTag,"fragment is destroyed");
            return;
        }
        if(!attendances.isEmpty()){
            if(attendances.get(0).isHoliday()){
                normalLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                classCard.setVisibility(View.VISIBLE);
                classCard.setCardBackgroundColor(accentColor);
                classNameView.setText(attendances.get(0).getClassName());
                absentTextView.setVisibility(View.VISIBLE);
                absentImage.setVisibility(View.GONE);
                absentTextView.setGravity(Gravity.CENTER);
                absentImageLayout.setVisibility(View.GONE);
                absentTextView.setText("Holiday");
            }
            else if(presenter.getDayType(attendances.get(0).getDate())==3&&!attendances.get(0).isHoliday()){
                normalLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                absentLayout.setGravity(Gravity.CENTER);
                classCard.setCardBackgroundColor(accentColor);
                classCard.setVisibility(View.GONE);
                classNameView.setText("");
                absentTextView.setVisibility(View.VISIBLE);
                absentImage.setVisibility(View.GONE);
                absentTextView.setGravity(Gravity.CENTER);
                absentImageLayout.setVisibility(View.GONE);
                absentTextView.setText("No Data Exist");
            }
            else if(attendances.get(0).isNoWorkingDay()){
                normalLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                classCard.setVisibility(View.VISIBLE);
                classCard.setCardBackgroundColor(accentColor);
                classNameView.setText(attendances.get(0).getClassName());
                absentTextView.setVisibility(View.VISIBLE);
                absentImage.setVisibility(View.GONE);
                absentTextView.setGravity(Gravity.CENTER);
                absentImageLayout.setVisibility(View.GONE);
                absentTextView.setText("No Working Day");
            }
            else if(attendances.get(0).getInTime() != null&&attendances.get(0).getOutTime() != null&&attendances.get(0).getClassName() != null){
                normalLayout.setVisibility(View.VISIBLE);
                absentLayout.setVisibility(View.GONE);
                classCard.setVisibility(View.VISIBLE);
                classCard.setCardBackgroundColor(primaryColor);
                timeInView.setText(attendances.get(0).getInTime());
                timeOutView.setText(attendances.get(0).getOutTime());
                classNameView.setText(attendances.get(0).getClassName());
            }
            else if(attendances.get(0).getInTime()==null&&attendances.get(0).getOutTime()==null&&!attendances.get(0).isHoliday()&&!attendances.get(0).isNoWorkingDay()){
                // This branch and both ABSENT branches leave absentTextView's visibility as an
                // earlier call set it.
                if(presenter.getDayType(attendances.get(0).getDate())==2){
                    normalLayout.setVisibility(View.GONE);
                    absentLayout.setVisibility(View.VISIBLE);
                    classCard.setVisibility(View.VISIBLE);
                    classCard.setCardBackgroundColor(accentColor);
                    classNameView.setText(attendances.get(0).getClassName());
                    absentImage.setVisibility(View.GONE);
                    absentImageLayout.setVisibility(View.GONE);
                    absentTextView.setGravity(Gravity.CENTER);
                    absentTextView.setText("Yet To Receive Data");
                }
                else{
                    normalLayout.setVisibility(View.GONE);
                    absentLayout.setVisibility(View.VISIBLE);
                    classCard.setVisibility(View.VISIBLE);
                    classCard.setCardBackgroundColor(accentColor);
                    classNameView.setText(attendances.get(0).getClassName());
                    absentTextView.setGravity(Gravity.LEFT);
                    absentImageLayout.setVisibility(View.VISIBLE);
                    absentTextView.setText("ABSENT");
                    absentImage.setVisibility(View.VISIBLE);
                }
            }
            else{
                normalLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                classCard.setVisibility(View.VISIBLE);
                classCard.setCardBackgroundColor(accentColor);
                classNameView.setText(attendances.get(0).getClassName());
                absentTextView.setGravity(Gravity.LEFT);
                absentImageLayout.setVisibility(View.VISIBLE);
                absentTextView.setText("ABSENT");
                absentImage.setVisibility(View.VISIBLE);
            }
        }
        else{
            normalLayout.setVisibility(View.GONE);
            absentLayout.setVisibility(View.VISIBLE);
            // absentLayout gravity is set to CENTER only here and in the day-type-3 branch, and no
            // branch resets it.
            absentLayout.setGravity(Gravity.CENTER);
            classCard.setVisibility(View.GONE);
            classCard.setCardBackgroundColor(accentColor);
            classNameView.setText("");
            absentTextView.setVisibility(View.VISIBLE);
            absentImage.setVisibility(View.GONE);
            absentTextView.setGravity(Gravity.CENTER);
            absentImageLayout.setVisibility(View.GONE);
            absentTextView.setText("No Data Exist");
        }
    }

    /**
     * Returns the selected student id held in parentId.
     */
    @Override
    public String getSelectedDate() {
        return parentId;
    }

    @Override
    public void showNoStudentError() {
        if(parentActivity!=null)
        parentActivity.showNoConnection();
    }

    /**
     * An inner class, so each instance reaches the fragment's views and presenter.
     */
    public class AttendanceUIUpdate implements AttendanceCallback{

        @Override
        public void onAttendanceUpdate(String response) {

            swipeRefresh.setRefreshing(false);
            // The parsed list must be non-null, because showAttendances calls isEmpty on it.
            List<Attendance> attendances = presenter.parseAttendance(response);
            showAttendances(attendances);
        }
    }
}
