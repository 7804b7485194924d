/*
 * Runs the screen for writing and sending a note: onCreate loads fonts, builds the toolbar and
 * views, and passes the intent extras to a CreateNotePresenter, which drives sending, scheduling
 * and recipient choice. The activity is that presenter's view: it exposes its fields through
 * getters and shows the messages, dialogs and results the presenter asks for. loadDraft swaps a
 * group-picker fragment into a container and hideGroupList removes it, and a back press closes
 * that picker before the tag panel or the discard prompt. A picked schedule time must fall between
 * one minute and 90 days ahead; it then replaces the send menu with a schedule button and goes to
 * the presenter, and the cancel icon undoes this.
 */
package com.drarobex.notes.ui.createnote;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.views.FloatLabelLayout;
import com.drarobex.notes.inhouse.supertooltips.TooltipLayout;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.ui.grouplist.SelectGroupListActivityView;
import com.drarobex.notes.ui.grouplist.SelectGroupListFragment;
import com.drarobex.notes.ui.grouplist.SelectGroupListView;
import com.drarobex.notes.utils.DatePickerUtils;
import com.drarobex.notes.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the CreateNoteView the presenter drives, as the callback target of the group-picker
 * fragment, and as the receiver of date-picker results through onDateTimePicked.
 */
public class CreateNoteActivity extends BaseActivity implements CreateNoteView, SelectGroupListActivityView, DatePickerUtils.AfterDatePicked
{
    public MenuItem saveMenuItem;
    protected Context appContext;
    /**
     * Holds the intent's "allContacts" extra. When it is non-null, the share and schedule menu
     * items are hidden and the group picker is opened with the "allContacts" filter.
     */
    public String allContactsExtra = null;
    /**
     * Created in onCreate on the main thread, so finishNote's delayed finish runs on that thread.
     */
    protected Handler handler;
    protected Typeface boldTypeface, lightTypeface, regularTypeface;
    /**
     * Returned by getLayoutResId, which onCreate passes to setContentView. Every findViewById call
     * in the init methods relies on the ids in this layout.
     */
    protected int layoutResId = R.layout.activity_create_note_layout;
    protected Toolbar toolbar;
    protected EditText titleEditText, messageEditText;
    protected FloatLabelLayout titleLabelLayout;
    protected EditText tagEditText;
    protected FloatLabelLayout tagLabelLayout;
    protected HorizontalScrollView tagScrollView;
    protected FrameLayout tagFrame, groupListContainer;
    protected LinearLayout snackbarContainer, topLayout;
    protected CreateNotePresenter presenter;
    protected ConstraintLayout messageLayout;
    protected TextView recipientsTextView;
    int pendingCount = 0;
    protected LinearLayout tagContainer;
    protected TooltipLayout tooltipLayout;
    protected TextView charactersCountView;
    /**
     * Cleared by the first showWarning call that finds a "usersList" extra, so the recipient names
     * are built from that extra only once.
     */
    boolean firstRecipientsLoad = true;
    public MenuItem scheduleMenuItem;
    protected MenuItem shareMenuItem;
    protected ImageButton scheduleCancelButton, scheduleIconButton;
    protected TextView scheduleDateTextView, scheduleButtonView;
    protected LinearLayout scheduleCancelLayout;
    public MenuItem extraMenuItem;
    protected ImageView cancelScheduleImageView, editGroupNameIcon;
    protected Group scheduleGroup;
    private CircularProgressBar progressBar;
    private TextView textCountView;
    private int smsSignatureLength = 0;
    private int maxTextLength = 300;

    /**
     * The order matters: the layout must be set before initToolbar and initViews look up views,
     * and the views must exist before the presenter starts using them through the view getters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        UoloLogger.info("CreateNoteActivity", "onCreate");
        super.onCreate(savedInstanceState);
        handler = new Handler();
        appContext = getApplicationContext();
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Regular.ttf");

        Bundle extras = getIntent().getExtras();
        allContactsExtra =  getIntent().getStringExtra("allContacts");
        setContentView(getLayoutResId());
        initToolbar();
        initViews();
        // Passes the intent extras, not the saved instance state, as the presenter's initialize
        // bundle.
        initPresenter(extras);
        // These limits are read after initViews has run, so the length filter built there used the
        // field's initial value of 300.
        maxTextLength = NoteUtils.getMaxTextLength(App.getInstance());
        smsSignatureLength = NoteUtils.getSmsSignatureLength(App.getInstance());
        // Despite its name, this call only starts MediaUploaderService.
        removeAttachment();
    }

    /**
     * Inflates the menu and keeps references to the save and schedule items so onDateTimePicked
     * and the schedule-cancel icon can show or hide them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_create_note_activity, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        scheduleMenuItem = menu.findItem(R.id.action_schedule);

        String newMenuStr = saveMenuItem.getTitle().toString();
        if (newMenuStr != null)
        {
            SpannableString spannable = new SpannableString(newMenuStr);
            // Colors the whole save title, from index 0 to its length, with a fixed purple span.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#8181cf")), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            saveMenuItem.setTitle(spannable);
        }

        //Facebook

        shareMenuItem = menu.findItem(R.id.action_share_fb);
        // The Facebook share icon is tinted before the visibility check, so its look is the same
        // whether the check passes or throws.
        shareMenuItem.setIcon(ViewUtils.tintDrawable(getResources().getDrawable(R.drawable.fb_icon_white), getResources().getColor(com.drarobex.notes.commons.R.color.black_12_transp)));
        try
        {
            // If the Facebook lookup throws, the item is hidden and the error is logged to
            // Crashlytics instead of breaking menu creation.
            if (!isFacebookEnabled())
            {
                shareMenuItem.setVisible(false);
            }
        }
        catch (Exception e)
        {
            shareMenuItem.setVisible(false);
            UoloLogger.errorWithException("CreateNoteActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

        }

        // When the activity is in all-contacts mode, or the presenter reports the schedule as
        // locked, both sharing and scheduling are taken away regardless of the Facebook check
        // above.
        if (allContactsExtra != null || (presenter != null && presenter.isScheduleLocked()))
        {
            shareMenuItem.setVisible(false);
            scheduleMenuItem.setVisible(false);
        }
        return true;
    }

    /**
     * Save opens a confirmation dialog instead of sending at once. Schedule opens the date picker,
     * whose result comes back through onDateTimePicked. Add-tags reveals the tag panel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_save)
        {
            showShareConfirmDialog();

        }
        else if (id == R.id.action_schedule)
        {
            showDatePicker();
        }
        else if (id == android.R.id.home)
        {
            // When the message field has text, up-navigation asks the presenter for the discard
            // dialog and returns false, skipping both finish and super. When the field is empty,
            // the activity finishes.
            if (messageEditText.getText().length() > 0)
            {
                presenter.showDiscardDialog();
                return false;
            }
            finish();
        }
        else if (id == R.id.action_add_tags)
        {
            tagFrame.setVisibility(View.VISIBLE);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the Send button calls presenter.sendNote, after it dismisses the dialog. Cancel only
     * dismisses it.
     */
    private void showShareConfirmDialog()
    {
          final CustomDialog dialog = new CustomDialog(this);
					dialog.setTitleText("Share Note");
					dialog.setDescription("Please click on 'Send' to share note.");
					dialog.setPositiveButton("Send", new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
                            presenter.sendNote();
						}
					});

					dialog.setNegativeButton("Cancel", new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
						}
					});
        dialog.show();
    }

    /**
     * This activity is both the context and the AfterDatePicked callback, so the picked time
     * arrives in onDateTimePicked. "Set" is the picker's button label.
     */
    protected void showDatePicker()
    {
        DatePickerUtils datePickerUtils = new DatePickerUtils(this, this, "Set");
        datePickerUtils.show();
    }

    /**
     * Closes the topmost overlay first: the group list, then the tag panel. With neither open, a
     * non-empty message brings up the discard dialog, and only an empty message leaves the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (groupListContainer.getVisibility() == View.VISIBLE)
        {
            hideGroupList();
        }
        else if (tagFrame.getVisibility() == View.VISIBLE)
        {
            tagFrame.setVisibility(View.GONE);
        }
        else if(messageEditText != null && messageEditText.getText().length() > 0)
        {
            presenter.showDiscardDialog();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Both onPause and onStop call saveDraft, which only dismisses the soft keyboard.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        saveDraft();
    }

    /**
     * Unregisters the presenter from the event bus before teardown. The null check covers a
     * destroy that happens before initPresenter ran.
     */
    @Override
    protected void onDestroy()
    {
        if (presenter != null)
            presenter.unregisterEventBus();
        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so callers on background threads can use it too.
     */
    @Override
    public void showMessage(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // On API 26 and above it uses the Material Snackbar; older versions use the
                // mrengineer13 SnackBar builder in the same container.
                if (Build.VERSION.SDK_INT >= 26)
                    Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
                else
                    new SnackBar.Builder(CreateNoteActivity.this, snackbarContainer)
                            .withMessage(message)
                            .show();

            }
        });
    }

    /**
     * Shows a generic error toast, then finishes 1000 ms later through handler so the toast can
     * appear first.
     */
    @Override
    public void finishNote()
    {
        Toast.makeText(CreateNoteActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, 1000);
    }

    /**
     * Returns the tag container, not messageLayout; getContentView returns messageLayout.
     */
    @Override
    public View getMessageLayout()
    {
        return tagContainer;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        saveDraft();
    }

    /**
     * Hides the keyboard of whichever view has focus. When nothing is focused it only logs, and no
     * text is stored here.
     */
    @Override
    public void saveDraft()
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if(focusedView != null)
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        else
            UoloLogger.error("CreateNoteActivity", "focusedview is null");
    }

    @Override
    public void clearMessage()
    {
        finish();
    }

    /**
     * Sets start_activity_code as the activity result code. The result_code value goes into the
     * "success" extra next to "note_uid".
     */
    @Override
    public void finishWithResult(int start_activity_code, int result_code, String noteUid)
    {
        Intent it2 = new Intent();
        it2.putExtra("note_uid", noteUid);
        it2.putExtra("success", result_code);
        setResult(start_activity_code, it2);
        finish();
    }

    /**
     * Like finishWithResult, but the third argument goes into the "channel_ids" extra.
     */
    @Override
    public void showScheduleResult(int start_activity_code, int result_code, String noteUid)
    {
        UoloLogger.info("CreateNoteActivity", " FFFF " + start_activity_code + " " + result_code + " " + noteUid);
        Intent it2 = new Intent();
        it2.putExtra("channel_ids", noteUid);
        it2.putExtra("success", result_code);
        setResult(start_activity_code, it2);
        finish();
    }

    @Override
    public View getTagsView()
    {
        return topLayout;
    }

    @Override
    public View getContentView()
    {
        return messageLayout;
    }

    /**
     * The getters cross fields: title-named getters return the tag field and its label,
     * getGroupEditText returns titleEditText, and getDescriptionLayout returns the title label.
     */
    @Override
    public FloatLabelLayout getTitleLayout()
    {
        return tagLabelLayout;
    }

    @Override
    public EditText getTitleEditText()
    {
        return tagEditText;
    }

    @Override
    public EditText getMessageEditText()
    {
        return messageEditText;
    }

    @Override
    public EditText getGroupEditText()
    {
        return titleEditText;
    }

    @Override
    public FloatLabelLayout getDescriptionLayout()
    {
        return titleLabelLayout;
    }

    @Override
    public HorizontalScrollView getTagsScrollView()
    {
        return tagScrollView;
    }

    /**
     * Returns the tag field's text. getDescription returns the message field's text.
     */
    @Override
    public String getNoteMessage()
    {
        return tagEditText.getText().toString();
    }

    @Override
    public String getDescription()
    {
        return messageEditText.getText().toString();
    }

    /**
     * Writes into the tag field. setMessageText writes into titleEditText.
     */
    @Override
    public void setNoteTitle(CharSequence title)
    {
        tagEditText.setText(title);
    }

    @Override
    public String getNoteTitle()
    {
        return titleEditText.getText().toString();
    }


    @Override
    public void setMessageText(CharSequence description)
    {
        titleEditText.setText(description);
    }

    /**
     * Any exception from showing the dialog is logged to Crashlytics and swallowed, so the caller
     * continues without the dialog.
     */
    @Override
    public void showCustomDialog(CustomDialog dialog)
    {
        try
        {
            dialog.show();
        }
        catch (Exception e)
        {
            UoloLogger.errorWithException("CreateNoteActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Despite its name, this opens the group picker: a new SelectGroupListFragment that receives
     * the given bundle as its arguments and goes into the container under the tag that
     * hideGroupList looks up.
     */
    @Override
    public void loadDraft(Bundle savedInstanceState)
    {
        SelectGroupListFragment selectGroupListFragment = SelectGroupListFragment.newInstance();
        selectGroupListFragment.setArguments(savedInstanceState);
        if (allContactsExtra != null)
            selectGroupListFragment.filter = "allContacts";

        try
        {
            // commitAllowingStateLoss lets the transaction go through even after the activity's
            // state has been saved, where commit would throw. Any other failure is logged, and the
            // container is shown regardless.
            getFragmentManager().beginTransaction()
                .replace(R.id.group_list_container, selectGroupListFragment, "select_group_list_fragment")
                .commitAllowingStateLoss();
        }
        catch (Exception e)
        {
            UoloLogger.errorWithException("CreateNoteActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        groupListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the picker only when the tagged fragment exists and implements SelectGroupListView,
     * and the container is hidden only in that branch.
     */
    public void hideGroupList()
    {
        Fragment fragment = getFragmentManager().findFragmentByTag("select_group_list_fragment");
        if (fragment != null && fragment instanceof SelectGroupListView)
        {
            try
            {
                // Puts an untagged empty Fragment in the picker's place, so a later lookup by the
                // picker's tag returns null.
                getFragmentManager().beginTransaction()
                        .replace(R.id.group_list_container, new Fragment())
                        .commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                UoloLogger.errorWithException("CreateNoteActivity", "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            groupListContainer.setVisibility(View.GONE);
        }
        // Sets titleEditText to its own current text, or to "" when it is blank. TextView.setText
        // notifies the field's TextWatchers even when the text does not change.
        String str = titleEditText.getText().toString();
        UoloLogger.info("CreateNoteActivity", str);
        if(TextUtils.isEmpty(str))
            titleEditText.setText("");
        else
          titleEditText.setText(titleEditText.getText().toString());
    }

    /**
     * On the first call with a space-separated "usersList" extra, shows the names of those users.
     * Every later call shows the warning text instead.
     */
    @Override
    public void showWarning(CharSequence warning)
    {
        String usersList = getIntent().getStringExtra("usersList");
        // Example: the extra "u1 u2" looks up two users and builds "A B, C D, ". The substring
        // then drops the trailing two characters, which gives "A B, C D".
        if (usersList !=null && firstRecipientsLoad)
        {
            firstRecipientsLoad = false;
            String[] uids = usersList.split(" ");
            UserRepository userRepository = new UserRepository(getApplicationContext());
            String toText = "";
            for (int i = 0; i < uids.length; i++)
            {
                User user = userRepository.getUserById(uids[i]);
                String name = user.fname + " " + user.lname;
                name += ", ";
                toText += name;
            }
            recipientsTextView.setText(toText.substring(0, toText.length() - 2));
        }

         else
        recipientsTextView.setText(warning);
    }

    @Override
    public void onBackRequested()
    {
        hideGroupList();
    }

    /**
     * Hands the picked ids and titles to the presenter before the picker closes.
     */
    @Override
    public void onGroupsSelected(ArrayList<String> groupUids, ArrayList<String> groupTitles)
    {
        presenter.setRecipientSummary(groupUids, groupTitles);
        hideGroupList();
    }

    @Override
    public void onFinishRequested()
    {
        hideGroupList();
        showMessage("Something went wrong!");
    }

    public Activity getActivity()
    {
        return this;
    }

    /**
     * Forwards every activity result to the presenter after the base class handles it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the picked time in this order: not in the past, at least 60000 ms ahead, and at most
     * 90 days ahead. The first check that fails shows a message and leaves the schedule state
     * unchanged.
     */
    @Override
    public void onDateTimePicked(Calendar calendar)
    {
        long currTime = Calendar.getInstance().getTimeInMillis();
        long gap = calendar.getTimeInMillis() - currTime;
        // The product is computed in long arithmetic: 90 × 24 × 60 × 60 × 1000 is 7,776,000,000,
        // which is too large for an int.
        long ninetyDays = (long) 90 * 24 * 60 * 60 * 1000;
        UoloLogger.info("CreateNoteActivity", "gap " + gap + " " + ninetyDays);
        if (gap < 0)
        {
            showMessage("Your can't schedule in the past.");
            return;
        }

        // Example: a time 30 seconds ahead gives a gap of 30000, which is below 60000, so it is
        // rejected with the one-minute message.
        if (gap < 60000)
        {
            showMessage("Please select the time to be greater than one minute from now.");
            return;
        }

        if (gap > ninetyDays)
        {
            showMessage("Your schedule time is more than 90 days.");
            return;
        }


        // Once the time is accepted, the schedule row is shown, and the schedule, save and share
        // menu items are hidden. The in-layout schedule button then becomes the only way to send
        // the note.
        String dateTime = DateUtils.formatRelativeDateTime(calendar);
        scheduleDateTextView.setText(dateTime);
        scheduleGroup.setVisibility(View.VISIBLE);
        if (scheduleMenuItem != null)
            scheduleMenuItem.setVisible(false);
        scheduleButtonView.setVisibility(View.VISIBLE);
        // Sends through the same presenter.sendNote call as the Send button in the confirmation
        // dialog.
        scheduleButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.sendNote();
            }
        });
        if (saveMenuItem != null)
            saveMenuItem.setVisible(false);
        UoloLogger.info("CreateNoteActivity", "Setting calendar in presenter");
        if (shareMenuItem != null)
            shareMenuItem.setVisible(false);
        if (presenter.isFacebookSharingEnabled())
            showMessage("Scheduled Notes will not be shared on FaceBook.");
        // The date is handed to the presenter after the UI has switched to scheduled mode. The
        // cancel icon later resets it with null.
        presenter.setScheduleDate(calendar);
    }

    /**
     * Looks up the logged-in user through the "logged_in_user" key in the "app_pref" preferences
     * and lets NoteUtils decide from that user.
     */
    public boolean isFacebookEnabled()
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        String logged_in_user = prefs.getString("logged_in_user", null);
        UserRepository userRepository = new UserRepository(this);
        User user = userRepository.getUserById(logged_in_user);
        return NoteUtils.isFacebookEnabled(user);
    }

    /**
     * Any exception from startService is reported to Crashlytics and otherwise ignored, so
     * onCreate goes on.
     */
    public void removeAttachment()
    {
        UoloLogger.info("CreateNoteActivity", "starting image uploader service");
        try
        {
            Intent intent = new Intent(CreateNoteActivity.this, MediaUploaderService.class);
        startService(intent);

        }catch (Exception e)
        {
            Crashlytics.logException(e);
        }


    }

    @Override
    public int getMode()
    {
        return 1;
    }

    /**
     * A subclass can override this, or change layoutResId, to inflate another layout; the views it
     * contains must still match the ids looked up in the init methods.
     */
    protected int getLayoutResId()
    {
        return layoutResId;
    }

    /**
     * Passes this activity as both constructor arguments, then initializes the presenter with the
     * bundle it receives, which is the intent extras.
     */
    protected void initPresenter(Bundle savedInstanceState)
    {
        presenter = new CreateNotePresenterImpl(this, this);
        presenter.initialize(savedInstanceState);
    }

    /**
     * Lets a subclass replace the presenter that the activity's callbacks forward to.
     */
    protected void setPresenter(CreateNotePresenter presenter)
    {
        this.presenter = presenter;
    }

    /**
     * Starts with initScheduleViews, which also runs initTagViews, and then sets up the counter
     * views and the message field.
     */
    protected void initViews()
    {
        initScheduleViews();
        progressBar = (CircularProgressBar) findViewById(R.id.circular_progress_view);
        textCountView = (TextView) findViewById(R.id.tv_text_count);
        // A progress maximum of 0 goes with addCheckItem, which keeps the bar invisible and its
        // progress at 0.
        progressBar.setProgressMax(0F);
        messageLayout = (ConstraintLayout) findViewById(R.id.messageLayout);
        messageEditText = (EditText) findViewById(R.id.message_edittext);
        // the filter array is built but never applied to the edit text
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxTextLength);
        // Calls addCheckItem on every change to the message text, including changes made by
        // setText.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addCheckItem(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Finds the schedule, title, recipient and container views, and wires the cancel-schedule and
     * edit-group icons.
     */
    protected void initScheduleViews()
    {
        scheduleIconButton = (ImageButton) findViewById(R.id.schedule_icon);
        scheduleIconButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });
        scheduleCancelButton = (ImageButton) findViewById(R.id.schedule_cancel_button);
        cancelScheduleImageView = (ImageView) findViewById(R.id.iv_cancel_schedule);
        scheduleGroup = (Group) findViewById(R.id.group);
        // Reverses onDateTimePicked: it hides the schedule row and button, shows save and schedule
        // again, shows share only when Facebook is enabled, and clears the presenter's date with
        // null.
        cancelScheduleImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scheduleGroup.setVisibility(View.GONE);
                saveMenuItem.setVisible(true);
                scheduleMenuItem.setVisible(true);
                scheduleButtonView.setVisibility(View.GONE);
                if (isFacebookEnabled())
                    if (shareMenuItem != null)
                        shareMenuItem.setVisible(true);
                presenter.setScheduleDate(null);
            }
        });
        scheduleCancelLayout = (LinearLayout) findViewById(R.id.schedule_cancel_layout);
        scheduleDateTextView = (TextView) findViewById(R.id.tv_schedule_date_time);
        topLayout = (LinearLayout) findViewById(R.id.toplayout);
        titleEditText = (EditText) findViewById(R.id.title_edittext);
        titleLabelLayout = (FloatLabelLayout) findViewById(R.id.title_labellayout);
        titleLabelLayout.setEditText(titleEditText);
        tagScrollView = (HorizontalScrollView) findViewById(R.id.tag_scrollview);
        snackbarContainer = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        tooltipLayout = (TooltipLayout) findViewById(R.id.tooltip_layout);
        recipientsTextView = (TextView) findViewById(R.id.recipients_textview);
        editGroupNameIcon = (ImageView) findViewById(R.id.iv_edit_group_name);
        charactersCountView = (TextView) findViewById(R.id.characters_count);
        // The group-picker click on the edit icon is attached only when the layout contains a
        // characters_count view.
        if (charactersCountView != null)
            editGroupNameIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    presenter.openGroupPicker();
                }
            });
        groupListContainer = (FrameLayout) findViewById(R.id.group_list_container);
        initTagViews();
    }

    /**
     * Sets up the tag panel, which starts hidden. The add-tags menu item opens it, and the Done
     * button or a back press closes it.
     */
    protected void initTagViews()
    {
        tagFrame = (FrameLayout) findViewById(R.id.tag_frame);
        // A click listener makes the frame clickable, so taps on the panel are taken by it and do
        // not reach the views underneath.
        tagFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //do nothing;
            }
        });
        TextView tagsHelpTextView = (TextView) findViewById(R.id.tags_help_textview);
        Button doneButton = (Button) findViewById(R.id.tag_done_button);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tagFrame.setVisibility(View.GONE);
            }
        });
        tagEditText = (EditText) findViewById(R.id.tag_edittext);
        tagLabelLayout = (FloatLabelLayout) findViewById(R.id.tag_labellayout);
        tagLabelLayout.setEditText(tagEditText);
        tagContainer = (LinearLayout) findViewById(R.id.scroll_container1);
        tagFrame.setVisibility(View.GONE);
    }

    /**
     * scheduleButtonView is found here, before initViews, and onDateTimePicked and the cancel icon
     * later show or hide it.
     */
    private void initToolbar()
    {
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        TextView titleTextView = (TextView) findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
       scheduleButtonView = (TextView) findViewById(R.id.tv_schedule_btn);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_new_grey);
    }



    /**
     * Updates the counter from the message text. Empty text hides both the bar and the count.
     * Otherwise the bar stays hidden at progress 0 and the count shows the length, so "hello"
     * shows 5.
     */
    private void addCheckItem(CharSequence s) {

        if (progressBar != null)
        {
            if (s.toString().isEmpty()) {
                progressBar.setVisibility(View.INVISIBLE);
                textCountView.setVisibility(View.INVISIBLE);
            } else {
                int length = s.toString().length();
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                textCountView.setVisibility(View.VISIBLE);
                textCountView.setText(String.valueOf(length));

            }
        }
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }
}
