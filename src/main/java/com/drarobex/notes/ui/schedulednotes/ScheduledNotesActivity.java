/*
 * Hosts the scheduled-notes screen and implements the view contract for its presenter. onCreate
 * sets the layout, registers with EventBus, finds the views and sets up the action bar before it
 * builds the presenter, because the presenter's constructor calls straight back into the view for
 * the avatar, the channel name and the list. During selection a second bar carries the back and
 * delete buttons, and delete goes through a confirmation dialog to the presenter. SuccessEvent
 * codes 2 and 3 close the progress dialog and reload the list. Audio stops on each pause and on
 * back, and onDestroy undoes the registrations and dismisses any dialog.
 */
package com.drarobex.notes.ui.schedulednotes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.SuccessEvent;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.ui.imageviewer.PreviewActivity;
import com.drarobex.notes.utils.SpaceItemDecoration;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import de.greenrobot.event.EventBus;

public class ScheduledNotesActivity extends BaseActivity implements ScheduleNotesView {



    ScheduleNotesPresenter presenter;
    private RecyclerView recyclerView;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private TextView channelNameView;
    private TextView subtitleView;
    private CircularImageView avatarView;

    private Typeface titleTypeface;
    private Typeface subtitleTypeface;
    private Typeface bodyTypeface;
    private RelativeLayout dummyToolbar;
    private ImageView dummyBackButton;
    private ImageView deleteButton;
    private TextView dummyToolbarTitle;
    MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_notes);
        EventBus.getDefault().register(this);
        initViews();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_new_grey);

        // The intent extras must be non-null and hold channel_id and user_id, since the presenter
        // reads them at once.
        presenter = new ScheduleNotesPresenterImpl(this,getIntent().getExtras(),this);
    }


    @Override
    public CircularImageView getAvatarView() {
        return avatarView;
    }

    /**
     * The subtitle is always the same fixed text, whatever the channel.
     */
    @Override
    public void setChannelName(String channelName) {
        channelNameView.setText(channelName);
        subtitleView.setText("Scheduled Notes");
    }



    /**
     * The avatar, name and subtitle views are looked up inside the toolbar, not the whole layout;
     * the selection bar is wired last and starts hidden.
     */
    public void initViews(){

        titleTypeface = TypefaceUtils.getTypeface(App.getInstance(), 1);
        subtitleTypeface = TypefaceUtils.getTypeface(App.getInstance(), 5);
        bodyTypeface = TypefaceUtils.getTypeface(this, 3);

        recyclerView = (RecyclerView) findViewById(R.id.scheduled_notes_list);
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);

        avatarView = (CircularImageView) toolbar.findViewById(R.id.display_picture_imageview);
        channelNameView = (TextView)toolbar.findViewById(R.id.channel_name_textview);
        subtitleView = (TextView)toolbar.findViewById(R.id.toolbar_subtitle_textview);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_scheduled_notes_root);

        initDummyToolbar();
    }

    @Override
    public void setupList(NoteObjectRecycleAdapter adapter) {
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        int spacingInPixels = getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.separator_height);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Every menu item, including the home-as-up arrow, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Stops audio through the presenter and finishes, without calling the superclass handler.
     */
    @Override
    public void onBackPressed() {
        presenter.destroy();
        ScheduledNotesActivity.this.finish();
    }

    @Override
    public void onPause() {
        presenter.destroy();
        super.onPause();
    }

    /**
     * The empty listener makes the bar clickable, so it takes taps within its bounds instead of
     * letting them reach views under it. Its back button cancels the selection, and its delete
     * button asks for confirmation.
     */
    private void initDummyToolbar() {
        dummyToolbar = (RelativeLayout) findViewById(R.id.dummy_toolbar);
        dummyToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dummyBackButton = (ImageView) findViewById(R.id.dummy_back_button);
        dummyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearSelection();
            }
        });

        deleteButton = (ImageView) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        dummyToolbarTitle = (TextView) findViewById(R.id.dummy_toolbar_textview);

        dummyToolbar.setVisibility(View.GONE);
    }



    /**
     * Only shows or hides the bar; the presenter keeps its own inSelectionMode flag, so calling
     * this alone does not change what a tap does.
     */
    @Override
    public void setSelectionMode(boolean inSelectionMode) {
        if (inSelectionMode) {
            dummyToolbar.setVisibility(View.VISIBLE);
        } else {
            dummyToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelectionTitle(String title){
        dummyToolbarTitle.setText(title);
    }

    /**
     * Yes sends the delete request and closes the dialog; No only closes it.
     */
    public void showDeleteDialog(){

        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Delete Scheduled Notes");
        dialog.setDescription("Do you want to delete selected Notes?");

        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteSelectedNotes();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * On API 26 and later the material Snackbar is anchored to the subtitle view; earlier versions
     * use the SnackBar builder on the root layout.
     */
    @Override
    public void showMessage(String message) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Snackbar.make(subtitleView, message,Snackbar.LENGTH_LONG).show();
        else
        new SnackBar.Builder(ScheduledNotesActivity.this,rootLayout)
                .withMessage(message)
                .withStyle(SnackBar.Style.INFO)
                .show();
    }


    /**
     * Undoes the EventBus registrations of both the activity and, through release, the presenter.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        presenter.release();
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();

    }
    public void onEventMainThread(SuccessEvent e) {

        // Both handled codes dismiss any dialog created by showProgress(true), clear the selection
        // and reload. Code 3 also explains the 15-minute cutoff. Other codes are ignored and leave
        // the dialog up.
        if(e.code == 2 ){
            showProgress(false);
            presenter.clearSelection();
            presenter.loadNotes(true);
            setSelectionMode(false);
        }
        else if( e.code == 3){
            showProgress(false);
            presenter.clearSelection();
            presenter.loadNotes(true);
            setSelectionMode(false);
            showMessage("Selected note cannot be deleted now. Scheduled notes can be deleted upto before 15 minutes of scheduled time");
        }

    }

     @Override
     public void showProgress( boolean pin ) {
        // Each call with true builds a new dialog and keeps only the latest in progressDialog;
        // false dismisses that one, if there is one (a reply can come with no dialog shown).
        if(pin){
            progressDialog = new MaterialDialog.Builder(this)
                    .progress(true, 10)
                    .content("Please wait...")
                    .cancelable(false)
                    .build();
            progressDialog.show();
        }
        else if (progressDialog != null)
        progressDialog.dismiss();
    }



    /**
     * Builds an insert intent for the calendar events URI that carries the presenter's extras, and
     * starts it only if some activity resolves it. A missing handler and any exception both show
     * the same message, and an exception is also logged and sent to Crashlytics.
     */
    @Override
    public void openCalendar(Bundle eventBundle) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtras(eventBundle);


            // Only start if there is an activity present that can
            // handle the intent
            boolean isIntentSafe = intent.resolveActivityInfo(getPackageManager(),
                    0) != null;

            if (isIntentSafe) {
                startActivity(intent);

            } else {
                showMessage("Unable to find Calendar app on your phone");
            }
        } catch (Exception e) {
            UoloLogger.error("ScheduledNotesActivity","Exception"+e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showMessage("Unable to find Calendar app on your phone");
        }
    }


    /**
     * The extras carry the note_id set by the presenter's toggleFileSelection.
     */
    @Override
    public void openPreview(Bundle extras) {
        Intent i = new Intent(ScheduledNotesActivity.this,
                PreviewActivity.class);
        i.putExtras(extras);
        startActivity(i);
    }

    /**
     * The presenter passes this activity to the adapter when it builds it.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
