/*
 * Collects a community question and posts it through CommunityUtils' API. onCreate loads the
 * communities, closing at once if there are none, and wires the pickers; onActivityResult feeds
 * the chosen community, template and files back into the form and the AttachmentAdapter;
 * postQuestion checks the input and sends a plain request, or a multipart one when files are
 * attached, and onPosted acts on the server's response_code. The posting flag, changed only
 * through setPosting, blocks a second post and the back button while a request is in flight.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.database.model.community.Template;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.AttachmentAdapter;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.community.models.AttachmentItem;
import com.drarobex.notes.utils.AllFileUtils;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.KnitAttachmentUtils;

import java.io.File;
import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks a question in the community ("Knit"): the text, the community it goes to (all of them
 * unless one is picked in CommunitySelectActivity), an optional template (TemplateSelectActivity)
 * whose text and tags prefill the question, whether to be notified of answers, and up to the
 * allowed number of attachments (one image at most). Posted with CommunityUtils' question
 * request, as multipart when there are attachments. Closes with RESULT_OK once posted, or with 100
 * when the user logged out meanwhile.
 */
public class AskQuestionActivity extends BaseActivity implements AskQuestionView {

    private static final String TAG = "AskQuestionActivity";
    /**
     * The community and template pickers answer with result codes 11 and 12, not RESULT_OK; see
     * onActivityResult.
     */
    private static final int REQUEST_COMMUNITY = 11;
    private static final int REQUEST_TEMPLATE = 12;
    private static final int REQUEST_IMAGE = 21;
    private static final int REQUEST_DOCUMENT = 22;
    /**
     * Sent as communityId when the question is not tied to a single community.
     */
    private static final String ALL_COMMUNITIES = "ALL-COMMUNITIES";

    private EditText questionEditText;
    private EditText tagsEditText;
    private TextView communityView;
    private TextView templateView;
    private CheckBox notifyCheckBox;
    private Button postButton;
    private ProgressBar progressBar;
    private AttachmentAdapter attachmentAdapter;

    /**
     * Replaced when exactly one community exists or the user picks one.
     */
    private String communityId = ALL_COMMUNITIES;
    /**
     * Empty when no template is chosen, and sent as is in both request kinds.
     */
    private String templateId = "";
    /**
     * True from sending a question until its callback runs.
     */
    private boolean posting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_ask_question_layout);

        // With none, the screen finishes before any view is bound and before the EventBus
        // registration at the end of onCreate.
        List<Community> communities = CommunityUtils.getCommunities(getApplicationContext());
        if (communities == null || communities.isEmpty()) {
            Toast.makeText(this, "No community to ask in yet", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.community_toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title_textview);
        titleView.setText("Ask a Question");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        questionEditText = (EditText) findViewById(R.id.ask_question_edittext);
        tagsEditText = (EditText) findViewById(R.id.ask_question_tags_edittext);
        communityView = (TextView) findViewById(R.id.ask_question_community_textview);
        templateView = (TextView) findViewById(R.id.ask_question_template_textview);
        notifyCheckBox = (CheckBox) findViewById(R.id.ask_question_notify_checkbox);
        postButton = (Button) findViewById(R.id.ask_question_post_button);
        progressBar = (ProgressBar) findViewById(R.id.ask_question_progress);
        RecyclerView attachmentRecycler = (RecyclerView) findViewById(R.id.ask_question_attachment_recycler);
        attachmentAdapter = new AttachmentAdapter(this);
        attachmentRecycler.setLayoutManager(new LinearLayoutManager(this));
        attachmentRecycler.setAdapter(attachmentAdapter);

        // A single community leaves nothing to choose, so it is selected directly; otherwise the
        // question goes to all of them.
        if (communities.size() == 1) {
            communityId = communities.get(0).id;
            communityView.setText(communities.get(0).name);
        } else {
            communityView.setText("All communities");
        }
        communityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AskQuestionActivity.this, CommunitySelectActivity.class), REQUEST_COMMUNITY);
            }
        });
        templateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AskQuestionActivity.this, TemplateSelectActivity.class), REQUEST_TEMPLATE);
            }
        });
        findViewById(R.id.ask_question_attach_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachment("image/*", REQUEST_IMAGE);
            }
        });
        findViewById(R.id.ask_question_attach_document_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachment("*/*", REQUEST_DOCUMENT);
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postQuestion();
            }
        });
        progressBar.setVisibility(View.GONE);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // The check is needed because onCreate can finish early without registering.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * A logout (code 0) closes the screen and the community screens under it.
     */
    public void onEventMainThread(CommunityEvent event) {
        if (event.getCode() == 0) {
            setResult(100);
            finish();
        }
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    public Context getContext() {
        // Returns the application context; code that needs the activity, such as dialogs, must use
        // getActivityContext.
        return getApplicationContext();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Typed text is not thrown away without asking.
     */
    @Override
    public void onBackPressed() {
        // While a post is in flight, back is ignored, so the screen cannot close before the
        // callback.
        if (posting) {
            return;
        }
        // Blank text (after trim) and no attachments leave at once with no dialog.
        if (questionEditText.getText().toString().trim().isEmpty() && attachmentAdapter.getAttachments().isEmpty()) {
            super.onBackPressed();
            return;
        }
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard this question?");
        // Keep only dismisses; Discard finishes without setting a result.
        dialog.setPositiveButton("Keep", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Discard", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void pickAttachment(String mimeType, int requestCode) {
        // The count is checked against CommunityUtils.getAttachmentsLimit; e.g. with a limit of 2
        // and two files attached, the picker is not opened.
        if (attachmentAdapter.getAttachments().size() >= CommunityUtils.getAttachmentsLimit(this)) {
            Toast.makeText(this, "You can attach only " + CommunityUtils.getAttachmentsLimit(this) + " file(s)", Toast.LENGTH_SHORT).show();
            return;
        }
        if (requestCode == REQUEST_IMAGE) {
            for (AttachmentItem attached : attachmentAdapter.getAttachments()) {
                // addAttachment stores 1 in the size field for images and 2 for other files, so
                // finding a 1 means an image is already attached.
                if (attached.getSize() == 1) {
                    Toast.makeText(this, "You can attach only one image", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (requestCode == REQUEST_DOCUMENT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation", "text/plain"});
        }
        // Failing to start the picker is logged and reported instead of crashing the screen.
        try {
            startActivityForResult(Intent.createChooser(intent, requestCode == REQUEST_IMAGE ? "Select Image" : "Select Document"), requestCode);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "no picker", e);
            Toast.makeText(this, "No app found to pick a file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The custom result codes are matched here; a cancelled or empty pick keeps the current
        // choice.
        if (requestCode == REQUEST_COMMUNITY && resultCode == 11 && data != null) {
            Community community = data.getParcelableExtra("community");
            if (community != null) {
                communityId = community.id;
                communityView.setText(community.name);
            }
        } else if (requestCode == REQUEST_TEMPLATE && resultCode == 12 && data != null) {
            Template template = data.getParcelableExtra("template");
            if (template != null) {
                templateId = template.id;
                templateView.setText(template.name);
                // Template text fills the question only when it is blank, so typed text is kept,
                // while non-empty template tags replace whatever tags were typed.
                if (questionEditText.getText().toString().trim().isEmpty() && !TextUtils.isEmpty(template.template)) {
                    questionEditText.setText(template.template);
                }
                if (!TextUtils.isEmpty(template.tags)) {
                    tagsEditText.setText(template.tags);
                }
            }
        } else if ((requestCode == REQUEST_IMAGE || requestCode == REQUEST_DOCUMENT) && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            addAttachment(data.getData(), requestCode == REQUEST_IMAGE);
        }
    }

    /**
     * The picked file is read into a local file; it must be of a known kind and within the size
     * limit (CommunityUtils.getSizeLimit, in MB).
     */
    private void addAttachment(Uri uri, boolean image) {
        // The URI must resolve to a readable local path, because the file is later sent from that
        // path.
        String path = AllFileUtils.getPath(this, uri);
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            Toast.makeText(this, "Unable to read the selected file", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(path);
        // The display name from the content resolver is preferred; the extension is taken from it
        // first and from the local path only when the name gives none.
        String name = KnitAttachmentUtils.getDisplayName(getContentResolver(), uri);
        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString());
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        }
        int kind = KnitAttachmentUtils.getAttachmentKind(extension);
        // -1 is an unknown kind; a file whose kind does not match the button used (1 for image, 2
        // for document) is refused.
        if (kind == -1 || (image && kind != 1) || (!image && kind != 2)) {
            Toast.makeText(this, "This type of file cannot be attached", Toast.LENGTH_SHORT).show();
            return;
        }
        // The MB limit is turned into bytes in long arithmetic; e.g. a limit of 5 gives 5 × 1024 ×
        // 1024 = 5,242,880 bytes.
        long limitBytes = CommunityUtils.getSizeLimit(this) * 1024L * 1024L;
        if (file.length() > limitBytes) {
            Toast.makeText(this, "File size is more than " + CommunityUtils.getSizeLimit(this) + " MB", Toast.LENGTH_SHORT).show();
            return;
        }
        AttachmentItem item = new AttachmentItem();
        item.setTitle(name);
        item.setUrl(path);
        // The lowercase extension goes in the thumbnail field, and the size field holds the kind
        // marker that pickAttachment reads.
        item.setThumbnailUrl(extension.toLowerCase());
        item.setSize(kind == 1 ? 1 : 2);
        attachmentAdapter.addAttachment(item);
    }

    private void postQuestion() {
        // Ignores further taps while a post is in flight.
        if (posting) {
            return;
        }
        String text = questionEditText.getText().toString().trim();
        if (text.isEmpty()) {
            questionEditText.setError("Please write your question");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before sending so a second tap and the back button are blocked until success or
        // failure runs.
        setPosting(true);
        // The notify choice is sent as 1 or 0.
        int notify = notifyCheckBox.isChecked() ? 1 : 0;
        String tags = tagsEditText.getText().toString().trim();
        List<AttachmentItem> attachments = attachmentAdapter.getAttachments();
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                onPosted(jsonObject);
            }

            @Override
            public void failure(RetrofitError error) {
                // posting is cleared so the user can retry; the message depends on whether the
                // network is up when the failure arrives.
                UoloLogger.error(TAG, "question not posted: " + error);
                setPosting(false);
                if (!NetworkUtils.isNetworkAvailable(AskQuestionActivity.this, true)) {
                    showError("Please check your internet connection");
                } else {
                    showError("Unable to connect to server. Try after sometime");
                }
            }
        };
        // No attachments sends the plain question request; any attachment switches to the
        // multipart request carrying the files.
        if (attachments.isEmpty()) {
            CommunityUtils.getApi().postDiscussion(
                    CommunityUtils.createQuestionRequest(text, communityId, notify, tags, templateId, getApplicationContext()), callback);
        } else {
            CommunityUtils.getApi().createDiscussionWithAttachments(
                    CommunityUtils.createQuestionMultipart(text, communityId, notify, tags, templateId, attachments), callback);
        }
    }

    private void onPosted(JsonObject jsonObject) {
        setPosting(false);
        // A missing body or a body without response_code counts as a failed post and keeps the
        // form.
        if (jsonObject == null || !jsonObject.has("response_code")) {
            showError("Unable to post your question. Please try again");
            return;
        }
        int responseCode = CommunityUtils.parseResponseCode(jsonObject);
        // 200 closes with RESULT_OK; 502 refreshes the session and keeps the form for another try;
        // 503 reports bad data; any other code gives the generic message.
        switch (responseCode) {
            case 200:
                UoloLogger.info(TAG, "question posted: " + jsonObject);
                Toast.makeText(this, "Your question has been posted", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            case 502:
                AppNoteUtils.refreshSession();
                showError("You are not authorized. Please try again");
                break;
            case 503:
                showError("Wrong Data has submitted");
                break;
            default:
                showError("Unable to post your question. Please try again");
                break;
        }
    }

    /**
     * Flag, progress bar and button change together here so they stay in step.
     */
    private void setPosting(boolean posting) {
        this.posting = posting;
        progressBar.setVisibility(posting ? View.VISIBLE : View.GONE);
        postButton.setEnabled(!posting);
    }
}
