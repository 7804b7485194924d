/*
 * Drives the note composer screen as the presenter behind a CreateNoteView. initialize reads the
 * launch Bundle, resolves the user, the target channel and the composing account, and wires the
 * tag, title and message fields; it closes the screen early when any of these is missing. The
 * recipient selection lives in channelIds, which a space-separated usersList can override until
 * the group picker reports a choice through setRecipientSummary. sendNote checks the message and
 * recipients, builds a Note, and either posts it through the web socket client or hands it to the
 * media uploader when a schedule date is set, then stores it locally and closes the screen. Tags
 * are typed into one field, split on spaces, and mirrored as chips in two containers whose lists
 * are kept index-aligned.
 */
package com.drarobex.notes.ui.createnote;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.commons.views.FloatLabelLayout;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.NotesCallback;
import com.drarobex.notes.views.TagView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself on the default EventBus during initialize and stays registered until
 * unregisterEventBus is called. The view references it caches are set only once initialize gets
 * past its early returns.
 */
public class CreateNotePresenterImpl implements CreateNotePresenter {

    private static final String TAG = "CreateNotePresenterImpl";
    private final Context context;

    protected EventBus eventBus;
    //NOTE TITLE
    protected EditText titleEditText;
    private FloatLabelLayout titleLabelLayout;
    //NOTE MESSAGE
    protected EditText messageEditText;
    //PROPERTIES
    protected android.graphics.Typeface regularTypeface, boldTypeface, lightTypeface;
    public User user;
    protected NoteRepository noteRepository;
    protected String channelName;
    /**
     * Recipient ids for the note. initialize fills them from the Bundle and setRecipientSummary
     * replaces them wholesale; getRecipients joins them with commas when usersList is not in use.
     */
    protected ArrayList<String> channelIds = new ArrayList<>();
    /**
     * Copy of channelIds taken the first time the picker opens with allContacts set, so later
     * openings offer the same original list even after the selection changed.
     */
    protected ArrayList<String> sentChannelIds = new ArrayList<>();
    /**
     * Chooses the branch at the end of sendNote; while false, the note is inserted into the local
     * repository before the screen closes.
     */
    private boolean noteSaved = false;
    protected boolean hasChannel = false;
    protected boolean isNotecast = false;
    protected boolean isIndividualChat = false;
    protected String channelSuffix = "";
    boolean multipleMode = false;
    ServerRequestRepository serverRequestRepository;
    /**
     * Only first versus later matters: it starts at 1 and becomes 2 after the first picker launch
     * in allContacts mode, which switches openGroupPicker to sentChannelIds.
     */
    int sendCount = 1;
    /**
     * While true and usersList is set, getRecipients uses usersList; setRecipientSummary clears it
     * so the picked groups take over.
     */
    boolean usersListActive = true;
    private FloatLabelLayout tagsLabelLayout;
    /**
     * Null means send immediately over the web socket. A value makes sendNote schedule the note
     * instead and turns off Facebook sharing.
     */
    public Calendar scheduleCalendar = null;
    public boolean facebookSharingEnabled = false;
    public Date postedAt;
    private View contentView, topLayout;
    protected EditText tagEditText;
    private LinearLayout tagContainer, secondaryTagContainer;
    /**
     * Account the note is posted as. initialize sets it to the user or to the first child
     * reference listed among the channel admins, and finishes the screen if none qualifies.
     */
    protected String composerId = null;
    private HorizontalScrollView tagScrollView;

    private CreateNoteView view;
    public SwitchCompat toggleSwitch ;
    public String userId ;
    public String channelId ;
    private String usersList ;
    public String allContacts ;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    protected UserObject userObject;
    private List<TagView> tagViews, secondaryTagViews;

    public CreateNotePresenterImpl(CreateNoteView view, Context context) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void initialize(Bundle bundle) {
        // Without launch extras there is no user or channel to compose for, so the screen is
        // closed at once.
        if (bundle == null) {
            view.finishNote();
            return;
        }
        // Only presence matters: any non-null "multiple" value enables multiple mode, which later
        // lets individual chats open the group picker.
        if (bundle.getString("multiple", null) != null) {
            multipleMode = true;
        }
        // Registered before the remaining checks, so an early return below still leaves the
        // presenter registered until unregisterEventBus runs.
        registerEventBus();
        // The mode picks a label that is passed to showError; unknown modes are only logged and
        // initialization continues.
        switch (view.getMode()) {

            case 1:
                view.showError("Create Simple Note Activity");
                break;
            case 2:
                view.showError("Create Checklist Note Activity");
                break;
            case 3:
                view.showError("Create Image Note Activity");
                break;
            case 4:
                view.showError("Create RSVP Note Activity");
                break;
            case 6:
                view.showError("Create Audio Note Activity");
                break;
            default:
                UoloLogger.error(TAG, "Unknown Type " + String.valueOf(view.getMode()));
                break;
        }
        view.showProgress();
        tagViews = new ArrayList<>();
        secondaryTagViews = new ArrayList<>();

        userId = bundle.getString("user_id");
        channelId = bundle.getString("channel_id");
        usersList = bundle.getString("usersList");
        allContacts = bundle.getString("allContacts");

        if (userId == null) {
            UoloLogger.error(TAG, "userid is null");
            view.finishNote();
            return;
        }
        // An empty or missing channel id is not fatal: the note starts without a target and the
        // group picker is opened at the end of initialize.
        if (channelId == null || channelId.isEmpty()) {
            UoloLogger.error(TAG, "channel id is null");
            hasChannel = false;
        } else {
            hasChannel = true;
            // A space-separated usersList takes precedence over channelId as the starting
            // selection, e.g. "u1 u2" gives channelIds [u1, u2].
            if (usersList != null) {
                String arr[] = usersList.split(" ");
                for (int i = 0; i < arr.length; i++) {
                    channelIds.add(arr[i]);
                }
            } else {
                channelIds.add(channelId);
            }

        }

        userRepository = new UserRepository(context);
        user = userRepository.getUserById(userId);
        if (user == null) {
            UoloLogger.error(TAG, "user model is null");
            view.finishNote();
            return;
        }
        // The fetch callback forwards server fetch events to the shared web socket client, and
        // does nothing when no context is held.
        userObject = new UserObject(user, userId, new ServerFetchRequest() {
            @Override
            public void onFetchEvent(ServerFetchEvent event) {
                if (context != null) {
                    UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(event);
                }
            }

        });
        channelRepository = new ChannelRepository(context);
        if (hasChannel) {
            Channel channel = channelRepository.getChannelById(channelId);
            if (channel == null) {
                UoloLogger.error(TAG, "channel model is null");
                view.finishNote();
                return;
            }
            channelName = channel.name;
            // Type 3 marks a notecast and type 2 an individual chat. Both block the group picker,
            // and an individual chat also locks scheduling and changes how sendNote addresses the
            // note.
            if (channel.type == 3) {
                isNotecast = true;
                channelSuffix = "";
            } else if (channel.type == 2) {
                isIndividualChat = true;
                channelSuffix = "";
            }
            view.showWarning(channelName + channelSuffix);

            // The composer is the user, or a referenced account of the user that administers the channel.
            if (!isIndividualChat) {
                // admins is a comma-separated id list. For example, admins "a,b" with userId "c"
                // and child references [x, b] gives composerId b, the first child found in the
                // list.
                if (!Arrays.asList(TextUtils.split(channel.admins, ",")).contains(userId)) {
                    for (String child : userObject.getChildReferenceList()) {
                        if (Arrays.asList(TextUtils.split(channel.admins, ",")).contains(child)) {
                            composerId = child;
                            break;
                        }
                    }
                } else {
                    composerId = userId;
                }

            } else {
                // In an individual chat the user composes directly, with no admin check.
                composerId = userId;
            }
            if (composerId == null) {
                UoloLogger.error(TAG, "composer Id is null");
                view.finishNote();
                return;
            }
        } else {
            composerId = userId;
            view.showWarning("<Empty> (Click to Add groups)");
        }

        noteRepository = new NoteRepository(context);

        // topLayout and the tag field come from getTagsView and getTitleEditText; the letter
        // filter and tag watcher attached here turn that field into the tag input.
        topLayout = view.getTagsView();
        contentView = view.getContentView();
        tagsLabelLayout = view.getTitleLayout();
        tagEditText = view.getTitleEditText();
        tagEditText.addTextChangedListener(tagTextWatcher);
        InputFilter letterFilter[] = new InputFilter[1];
        letterFilter[0] = this.letterFilter;
        tagEditText.setFilters(letterFilter);
        messageEditText = view.getMessageEditText();
        // Optional prefilled message and title from the Bundle; the message is set only when the
        // view supplies a message field.
        String msgText = bundle.getString("message");
        if (msgText != null && messageEditText != null) {
            messageEditText.setText(msgText);
        }
        titleLabelLayout = view.getDescriptionLayout();
        titleEditText = view.getGroupEditText();
        String title = bundle.getString("title");
        if (title != null) {
            titleEditText.setText(title);
        }
        tagScrollView = view.getTagsScrollView();
        tagContainer = (LinearLayout) tagScrollView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.scroll_container);
        secondaryTagContainer = (LinearLayout) view.getMessageLayout();

        // Must run after the view lookups above, since it attaches listeners to titleEditText and
        // contentView.
        clearAttachment();
        isContentEmpty();
        // Sends a request event with code 1 and an empty payload to the shared web socket client.
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(1, ""));
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        lightTypeface = android.graphics.Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Light.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        serverRequestRepository = new ServerRequestRepository(context);
        titleEditText.clearFocus();
        UoloLogger.info(TAG, "cleared Focus");
        // With no starting channel, the picker opens right away so recipients can be chosen.
        // userObject and channelRepository, which openGroupPicker needs, are already set by this
        // point.
        if (!hasChannel) {
            openGroupPicker();
        }


    }

    /**
     * -1 marks an unknown height; openTopLayout does nothing until a real height is stored here.
     */
    private int topLayoutHeight = -1;

    /**
     * Created lazily on the first openTopLayout that passes its guards, and reused afterwards.
     */
    private ValueAnimator topLayoutAnimator;
    private boolean topLayoutOpen = false;
    /**
     * Drops every character that is not a letter, digit or space character from text entering the
     * tag field; e.g. typing "ab#c" is inserted as "abc".
     */
    InputFilter letterFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allCharactersAccepted = true;

            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isAllowedChar(c)) {
                    builder.append(c);
                } else {
                    allCharactersAccepted = false;
                }
            }
            // Returning null tells the EditText to accept the source unchanged, so nothing is
            // replaced when no character was dropped.
            if (allCharactersAccepted) {
                return null;
            }

            // For styled input the kept characters are rewrapped so spans from the source carry
            // over.
            if (source instanceof Spanned) {
                SpannableString spannableStr = new SpannableString(builder);
                TextUtils.copySpansFrom((Spanned) source, start,
                        builder.length(), null, spannableStr, 0);
                return spannableStr;
            } else {
                return builder;
            }
        }

        private boolean isAllowedChar(char c) {
            if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c)) {
                return true;
            }
            return false;
        }
    };
    /**
     * Turns the text typed so far into a tag chip as soon as a space is typed.
     */
    TextWatcher tagTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String msg = s.toString();

            // Clearing the field below fires this watcher again with empty text; this return stops
            // that second pass.
            if (msg.isEmpty()) return;


            Character ch = msg.charAt(msg.length() - 1);

            // Only a trailing space triggers a tag, e.g. "math " becomes the tag "math". The whole
            // field is trimmed, so typing only spaces gives empty text, which addTag ignores.
            if (ch == ' ') {
                String text = tagEditText.getText().toString().trim();
                tagEditText.setText("");

                addTag(text);
            }
        }
    };

    /**
     * Animates the topLayout height from 140 to the stored topLayoutHeight over 300 ms with
     * deceleration, then flags the layout closed and shows the tag strip.
     */
    public void openTopLayout() {
        final int topLayoutHeight = this.topLayoutHeight;
        UoloLogger.info(TAG, "topLayoutHeight: " + String.valueOf(topLayoutHeight));
        // Both guards must pass: a height other than -1 must be recorded and topLayoutOpen must be
        // true. Otherwise the call only logs.
        if (topLayoutHeight == -1) return;
        if (!topLayoutOpen) return;
        if (topLayoutAnimator == null) {
            topLayoutAnimator = ValueAnimator.ofInt(140, topLayoutHeight);
            topLayoutAnimator.setDuration(300);
            topLayoutAnimator.setRepeatCount(0);
            topLayoutAnimator.setInterpolator(new DecelerateInterpolator());
            topLayoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated value into the layout params and reapplies
                    // them, which is what resizes the layout.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    topLayout.setLayoutParams(params);
                }
            });
            topLayoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resetting the flag makes later calls return at the topLayoutOpen guard until
                    // something sets it again.
                    topLayoutOpen = false;
                    setTopLayoutVisible(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        topLayoutAnimator.start();
    }

    /**
     * True hides the tag label and scroll strip. False shows the strip and brings back the label
     * only while fewer than three tags exist, the same limit addTag uses.
     */
    private void setTopLayoutVisible(boolean visible) {
        if (visible) {
            tagsLabelLayout.setVisibility(View.GONE);
            tagScrollView.setVisibility(View.GONE);
        } else {
            tagScrollView.setVisibility(View.VISIBLE);
            if (tagViews.size() < 3) {
                tagsLabelLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showDiscardDialog() {
        // Keep Note only dismisses the dialog; Discard dismisses it and asks the view to clear the
        // message.
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard the note?");

        dialog.setPositiveButton("Keep Note", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Discard", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                view.clearMessage();
            }
        });
        view.showCustomDialog(dialog);
    }

    /**
     * Fetches the default bus once and registers only when not already registered, so repeated
     * calls do not register twice.
     */
    public void registerEventBus() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void unregisterEventBus() {
        // Covers the case where initialize returned before registering, i.e. a null Bundle.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void releaseRepositories() {
        // Each repository is created at a different point of initialize, which can return early,
        // so any of them may still be null here.
        if (userRepository != null) {
            userRepository.resetDatabase();
        }
        if (noteRepository != null) {
            noteRepository.close();
        }
        if (channelRepository != null) {
            channelRepository.releaseDatabase();
        }
    }

    @Override
    public void openGroupPicker() {
        // Requires a completed initialize; before userObject exists the call does nothing.
        if (userObject == null) return;
        if (isNotecast) {
            view.showMessage("Notecast group can not be associated with any other groups");
            return;
        }
        if (isIndividualChat && !multipleMode) {
            view.showMessage("Individual chats can not be associated with any other groups");
            return;
        }
        // Candidate admin ids are the user's child references plus the user. This local list
        // shadows the channelIds field, which is reached through this.channelIds below.
        List<String> channelIds = new ArrayList<>();
        channelIds.addAll(userObject.getChildReferenceList());
        channelIds.add(userObject.getUserId());
        List<String> group_ids = channelRepository.getAdminChannelIds(channelIds);
        if (group_ids == null || group_ids.isEmpty()) {
            UoloLogger.error(TAG, "group_ids is null");
            UoloLogger.info(TAG, "admins: " + channelIds.toString());
            view.showMessage("No Groups found where you are an admin");
        } else {

            // With allContacts set, the picker receives ids from the current selection instead of
            // the admin groups, though the admin lookup above still decides whether it opens. The
            // first call sends channelIds and snapshots it; later calls resend that snapshot.
            if (allContacts != null) {
                String allContactsIds[] = allContacts.split(" ");
                ArrayList<String> selectedContactIds = new ArrayList<String>();
                for (int i = 0; i < allContactsIds.length; i++) {
                    selectedContactIds.add(allContactsIds[i]);
                }
                Bundle bundle = new Bundle();

                if (sendCount == 1) {
                    bundle.putStringArrayList("channelIds", this.channelIds);
                    sendCount = sendCount + 1;
                    sentChannelIds.addAll(this.channelIds);
                } else {
                    bundle.putStringArrayList("channelIds", sentChannelIds);
                }


                bundle.putStringArrayList("selected_channel_ids", this.channelIds);
                view.loadDraft(bundle);
            } else {

                Bundle bundle = new Bundle();

                // Otherwise the admin groups are offered and the current channelIds are passed as
                // preselected.
                bundle.putStringArrayList("channelIds", new ArrayList<>(group_ids));
                bundle.putStringArrayList("selected_channel_ids", this.channelIds);
                view.loadDraft(bundle);
            }
        }

    }

    @Override
    public void setRecipientSummary(ArrayList<String> channelIds, ArrayList<String> names) {
        this.channelIds = channelIds;
        usersListActive = false;
        String warningText = " ";

        // Example: names [A, B, C, D] give " A, B, and 2 + more"; names [A, B] end the loop
        // without the suffix, giving " A, B, ".
        for (int i = 0; i < names.size(); i++) {
            if (i == 2) {
                warningText += "and " + String.valueOf(names.size() - 2) + " + more";
                break;
            }
            warningText += names.get(i) + ", ";
        }
        view.showWarning(warningText);
    }

    @Override
    public void sendNote() {
        // A scheduled note does not share to Facebook, so the flag is cleared before it is copied
        // into the note.
        if (scheduleCalendar != null) {
            facebookSharingEnabled = false;
            UoloLogger.info(TAG, "Facebook sharing disabled");
        }
        NoteUtils.sendScreenHit("Compose Note");
        // The draft is saved before validation, so the text is kept even when the send stops
        // below.
        view.saveDraft();
        String message = view.getDescription().trim();
        if (message.isEmpty()) {
            view.showMessage("No Message Provided");
            return;
        }
        String title = view.getNoteTitle().trim();
        if (title.isEmpty()) {

            title = "";
        }
        // Recipients form a comma-joined id string. Each id gets an individual channel created
        // locally if none exists yet.
        String recipients;
        recipients = getRecipients();
        if (recipients == null || recipients.isEmpty()) {
            UoloLogger.error(TAG, "null recipients");
            view.showMessage("Please select at least 1 group");

            return;
        }
        String[] individualIds = getRecipients().split(",");
        for (int i = 0; i < individualIds.length; i++) {
            ensureIndividualChannel(individualIds[i].trim());
        }

        view.getNoteMessage();
        int noteType = view.getMode();
        UoloLogger.info(TAG, "note_type = " + String.valueOf(noteType));

        Note note = new Note();
        // The current time in milliseconds serves as both local id and id; this id is what
        // finishWithResult returns.
        note.local_id = String.valueOf(new Date().getTime());
        note.id = note.local_id;
        note.composer_id = this.composerId;
        note.message = message;
        note.title = title;
        note.tags = getTagsString();
        // Group notes carry the recipients in channel_id with mtype 1. Individual chats put them
        // in recipient_id, with an empty channel_id and mtype 2.
        if (!isIndividualChat) {
            note.channel_id = getRecipients();
            note.mtype = 1;
        } else {
            note.channel_id = "";
            note.recipient_id = getRecipients();
            note.mtype = 2;
        }

        note.mmtype = 1;
        note.mmsize = 0L;
        note.mmpath = "";
        note.note_type = noteType;
        note.src = 1;
        note.capture_ts = new Date();
        note.state = 0;
        note.systemCreatedBy = note.composer_id;
        note.systemCreatedAt = note.capture_ts;
        UoloLogger.info(TAG, "isFacebooksharingEnabled : " + facebookSharingEnabled);
        if (facebookSharingEnabled) {
            note.fb_share_status = 1;
            UoloLogger.info(TAG, "fb_share_status : " + note.fb_share_status);


        }
        // Immediate notes are wrapped in a compose_note request and sent as a web socket request
        // event with code 2. Scheduled notes get state 1, schedulestate 1 and the schedule time,
        // and go to the media uploader through the event bus.
        if (scheduleCalendar == null) {
            UoloLogger.error(TAG, "Posting notes to WebSocketService.");
            JSONObject jsonObject;
            try {
                jsonObject = NoteUtils.getBaseRequest(user, note, context);
                jsonObject.put("request", "compose_note/v3.0");
                jsonObject.put("version", "3.0");
                jsonObject.put("composer_id", composerId);
                jsonObject.put("note", NoteUtils.getNoteRequestData(note));
            } catch (JSONException e) {
                UoloLogger.errorWithException(TAG, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                return;
            }

            // Records when the immediate send was handed off.
            postedAt = new Date();

            if (context != null)
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, jsonObject.toString()));
        } else {
            UoloLogger.error(TAG, "Posting schedule notes to MediaUploaderService.");
            note.state = 1;
            note.schedulestate = 1;
            note.schedulets = scheduleCalendar.getTime();
            eventBus.post(new MediaUploaderEvent(note, 1));
        }

        if (noteSaved) {
            if (allContacts != null) {
                // noteType 2 selects the checklist wording of the toast.
                if (noteType == 2) {

                    Toast.makeText(context, "Your Checklist Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, "Your Text Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();
                }
                UoloLogger.info(TAG, "FFFF " + getRecipients());
                view.showScheduleResult(200, 1, getRecipients());
            }

        } else {

            // For the local copy of an individual chat, channel_id becomes the composer plus the
            // recipients, e.g. composer "c" and recipient "r" give "c,r".
            if (isIndividualChat) {
                note.channel_id = this.composerId + "," + getRecipients();
            }
            note.read_status = 1;
            noteRepository.insertNote(note);
            // With allContacts set, the screen reports through showScheduleResult with the
            // recipients. Otherwise it finishes with RESULT_OK for an immediate send or
            // RESULT_CANCELED for a scheduled one, plus the note id.
            if (allContacts != null) {


                if (noteType == 2) {

                    Toast.makeText(context, "Your Checklist Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, "Your Text Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();
                }
                view.showScheduleResult(200, 1, getRecipients());
            } else {
                view.finishWithResult(scheduleCalendar == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, 1, note.id);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UoloLogger.info(TAG, "onActivityResult");
    }

    @Override
    public boolean isScheduleLocked() {
        // Scheduling is unavailable in individual chats.
        return isIndividualChat;
    }

    @Override
    public void setScheduleDate(Calendar calendar) {
        scheduleCalendar = calendar;
    }

    @Override
    public boolean isFacebookSharingEnabled() {
        return facebookSharingEnabled;
    }

    /**
     * Chip texts are lowercased and comma-joined, then any text still pending in the tag field is
     * appended as typed; e.g. chips "Math" and "Art" with pending "hw" give "math,art,hw".
     */
    public String getTagsString() {
        String output = "";
        for (int i = 0; i < tagViews.size(); i++) {
            output += tagViews.get(i).getText().toLowerCase();
            if (i != tagViews.size() - 1)
                output += ",";
        }
        if (!tagEditText.getText().toString().isEmpty()) {
            if (!output.isEmpty()) {
                output += ",";
            }
            output += tagEditText.getText().toString();
        }
        return output;
    }

    /**
     * Queues a publish_on_fb request keyed by the note's local id, but only for notes of type 3;
     * for other types the request object is built and dropped.
     */
    public void requestFacebookPublish(Note note) {
        ServerRequest request = new ServerRequest();
        request.id = String.valueOf(System.currentTimeMillis());
        request.request = "publish_on_fb";
        request.message = note.local_id;
        if (note.note_type == 3) {
            serverRequestRepository.insertRequest(request);
        }
    }

    /**
     * Uses fresh repositories rather than the shared ones. For an id with no stored channel, it
     * loads the user with that id and builds an individual channel with the current user, adding
     * it unless one with the built id already exists. Existing channels are left as they are.
     */
    public void ensureIndividualChannel(String channelId) {
        ChannelRepository channelRepo = new ChannelRepository(context);
        UserRepository userRepo = new UserRepository(context);
        Channel channel = channelRepo.getChannelById(channelId);
        if (channel == null) {
            User sender = userRepo.getUserById(channelId);

            if (user == null) return;

            channel = NoteUtils.createIndividualChannel(user, sender);
            if (channel == null) return;

            if (!channelRepo.existsChannel(channel.id)) {
                channelRepo.addChannel(channel);
            }
        }
    }

    /**
     * Chooses its source in this order: usersList while usersListActive, else a non-empty
     * channelIds, else the raw channelId. Entries are joined with commas, e.g. usersList "u1 u2
     * u3" gives "u1,u2,u3".
     */
    protected String getRecipients() {
        String recipients = "";
        if (usersList != null && usersListActive) {
            String arr[] = usersList.split(" ");
            for (int i = 0; i < arr.length - 1; i++) {
                recipients += arr[i] + ",";
            }
            recipients += arr[arr.length - 1];
            Log.e(TAG, "getRecipients: " + recipients);
        } else if (channelIds != null && channelIds.isEmpty() == false) {
            for (int i = 0; i < channelIds.size() - 1; i++) {
                recipients += channelIds.get(i) + ",";
            }
            recipients += channelIds.get(channelIds.size() - 1);
            UoloLogger.error(TAG, "getRecipients " + recipients);
            Log.e(TAG, "getRecipients: " + recipients);
        } else {
            recipients = channelId;
            Log.e(TAG, "getRecipients: " + recipients);
        }
        return recipients;
    }

    /**
     * Each tag gets two chips, one per container, added at the same index in tagViews and
     * secondaryTagViews; attachImagePath depends on that pairing. At three or more tags the label
     * is hidden.
     */
    protected void addTag(String text) {
        if (text.isEmpty()) return;
        TagView view = new TagView(context, text, new TagRemoveCallback());
        tagViews.add(view);
        tagContainer.addView(view);

        TagView view1 = new TagView(context, text, new TagRemoveCallback());
        secondaryTagViews.add(view1);
        secondaryTagContainer.addView(view1);
        if (tagViews.size() >= 3) {
            tagsLabelLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Attaches focus, click and check listeners. The title focus listener mirrors the focus state
     * on the float label and calls openTopLayout when the field gains focus.
     */
    private void clearAttachment() {

        UoloLogger.info(TAG, "setListeners");

        if (messageEditText != null)
            messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });


        titleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UoloLogger.info(TAG, "got click for title edt");
                try {
                    titleEditText.requestFocus();
                } catch (Exception e) {
                    UoloLogger.errorWithException(TAG, "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "titleEditText is null").toString()));
                }
            }
        });

        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                UoloLogger.info(TAG, "hasFoucus " + hasFocus);
                if (titleLabelLayout != null) {
                    titleLabelLayout.setLabelFocused(hasFocus);
                    UoloLogger.info(TAG, "titleFLL is not null");
                }

                if (hasFocus) {
                    UoloLogger.info(TAG, "titleEditText got focus. OpenTop Layout");
                    openTopLayout();
                }
            }
        });

        contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        if (toggleSwitch == null) return;
        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }

    /**
     * Loads open_animator with an empty listener and posts an empty task after 300 ms on a Handler
     * bound to the calling thread's looper.
     */
    private void isContentEmpty() {
        Animation animation = AnimationUtils.loadAnimation(context, com.drarobex.dave.baba.vidyalaya.R.anim.open_animator);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 300);
    }

    /**
     * EventBus delivers WebSocketResponseEvent posts to this public onEvent method, and the body
     * ignores them.
     */
    public void onEvent(WebSocketResponseEvent event) {
    }

    /**
     * Remove callback for each chip; the object passed in is cast to String and used as the text
     * of the tag to remove.
     */
    public class TagRemoveCallback implements NotesCallback {
        @Override
        public boolean matches(Object object) {
            return attachImagePath((String) object);
        }
    }

    /**
     * Removes the first tag whose text equals tagString, taking the chip at the same index out of
     * both lists and containers, and shows the label again below three tags. Returns false when no
     * tag matches.
     */
    private boolean attachImagePath(String tagString) {

        for (int i = 0; i < tagViews.size(); i++) {
            TagView tagView = tagViews.get(i);
            TagView tagView1= secondaryTagViews.get(i);
            if (tagString.equals(tagView.getText())) {
                tagContainer.removeView(tagView);
                tagViews.remove(tagView);
                secondaryTagContainer.removeView(tagView1);
                secondaryTagViews.remove(tagView1);
                if (tagViews.size() < 3) {
                    tagsLabelLayout.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }
}
