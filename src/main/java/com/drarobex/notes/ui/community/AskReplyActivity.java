/*
 * Lets the user write and post an answer to a community question passed in through the intent,
 * with the question, its composer and its attachment ids shown read-only above an editor. Picked
 * files go from pickAttachment through onActivityResult to addAttachment and into
 * attachmentAdapter. That adapter's items are both what the count and image limits are checked
 * against and what gets posted. postAnswer picks a plain or a multipart request, and the posting
 * flag, set through setPosting, blocks a second post and the back key while a request is out.
 * onPosted reads the server's response code to decide whether to close the screen or stay and show
 * an error.
 */
package com.drarobex.notes.ui.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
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
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.AttachmentReplyAdapter;
import com.drarobex.notes.community.adapters.AttachmentViewAdapter;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.community.models.AttachmentItem;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.utils.AllFileUtils;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.KnitAttachmentUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Writes an answer to a community question (extras "discussion", the Question, and
 * "ATTACHMENT", the ids of its attachments, shown above the answer box). The answer may carry
 * attachments (one image at most); it is posted with CommunityUtils' reply request, as multipart
 * when there are attachments. Closes with RESULT_OK once posted (the caller reloads the thread),
 * or with 100 when the user logged out meanwhile (the caller closes too).
 */
public class AskReplyActivity extends BaseActivity implements AskQuestionView, QuestionAttachmentView {

    /**
     * Request codes for the two pickers; onActivityResult accepts only these, and which one came
     * back decides whether the picked file must be an image.
     */
    private static final String TAG = "AskReplyActivity";
    private static final int REQUEST_IMAGE = 21;
    private static final int REQUEST_DOCUMENT = 22;

    /**
     * Set once in onCreate; every method after the early-return check may rely on it being
     * non-null with a non-empty question id.
     */
    private Question question;
    private EditText answerEditText;
    private Button postButton;
    private ProgressBar progressBar;
    private AttachmentReplyAdapter attachmentAdapter;
    /**
     * True from postAnswer's setPosting(true) until the callback's success or failure resets it;
     * while true, postAnswer and onBackPressed return at once.
     */
    private boolean posting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_ask_reply_layout);

        // The screen closes before any view or listener is set up when there is no question id to
        // answer, so nothing else in onCreate runs in that case.
        question = getIntent().getParcelableExtra("discussion");
        if (question == null || TextUtils.isEmpty(question.getQuestionId())) {
            UoloLogger.error(TAG, "no question to answer");
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.community_toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title_textview);
        titleView.setText("Write Answer");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView questionView = (TextView) findViewById(R.id.ask_reply_question_textview);
        questionView.setText(question.getQuestionText());
        TextView composerView = (TextView) findViewById(R.id.ask_reply_composer_textview);
        if (question.getComposer() != null && !TextUtils.isEmpty(question.getComposer().getFullName())) {
            composerView.setText("Asked by " + question.getComposer().getFullName());
        } else {
            composerView.setVisibility(View.GONE);
        }

        // Only attachment ids arrive here; when the extra is missing or empty the list is hidden
        // rather than shown empty.
        String[] questionAttachments = getIntent().getStringArrayExtra("ATTACHMENT");
        RecyclerView questionAttachmentRecycler = (RecyclerView) findViewById(R.id.ask_reply_question_attachment_recycler);
        if (questionAttachments != null && questionAttachments.length > 0) {
            AttachmentViewAdapter questionAttachmentAdapter = new AttachmentViewAdapter(this);
            questionAttachmentRecycler.setLayoutManager(new LinearLayoutManager(this));
            questionAttachmentRecycler.setAdapter(questionAttachmentAdapter);
            questionAttachmentAdapter.setItems(Arrays.asList(questionAttachments));
        } else {
            questionAttachmentRecycler.setVisibility(View.GONE);
        }

        answerEditText = (EditText) findViewById(R.id.ask_reply_edittext);
        postButton = (Button) findViewById(R.id.ask_reply_post_button);
        progressBar = (ProgressBar) findViewById(R.id.ask_reply_progress);
        RecyclerView attachmentRecycler = (RecyclerView) findViewById(R.id.ask_reply_attachment_recycler);
        attachmentAdapter = new AttachmentReplyAdapter(this);
        attachmentRecycler.setLayoutManager(new LinearLayoutManager(this));
        attachmentRecycler.setAdapter(attachmentAdapter);

        findViewById(R.id.ask_reply_attach_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachment("image/*", REQUEST_IMAGE);
            }
        });
        findViewById(R.id.ask_reply_attach_document_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachment("*/*", REQUEST_DOCUMENT);
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAnswer();
            }
        });
        // Hidden until a post starts; setPosting and setLoading both toggle it.
        progressBar.setVisibility(View.GONE);

        // Answers close once the question has as many as it allows.
        if (question.getReplyLimit() > 0 && question.getRepliesCount() >= question.getReplyLimit()) {
            // A limit of zero or less means no limit: with limit 5 and 5 replies the editor and
            // button are disabled, while with limit 0 and 40 replies they stay on.
            answerEditText.setEnabled(false);
            postButton.setEnabled(false);
            postButton.setText("Answers closed");
        }
        // Registered last, so the early finish path never registers; that is why onDestroy checks
        // isRegistered before unregistering.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * A logout (code 0) closes the screen and the community screens under it.
     */
    public void onEventMainThread(CommunityEvent event) {
        // Any other event code is ignored by this screen.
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
        // Unlike getActivityContext, this hands out the application context, not the activity.
        return getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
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
     * A typed answer is not thrown away without asking.
     */
    @Override
    public void onBackPressed() {
        // Also reached from the toolbar's up button through onOptionsItemSelected, so both ways
        // out are blocked while posting.
        if (posting) {
            return;
        }
        // Whitespace-only text counts as empty; with nothing typed and nothing attached the screen
        // closes without the dialog.
        if (answerEditText.getText().toString().trim().isEmpty() && attachmentAdapter.getItems().isEmpty()) {
            super.onBackPressed();
            return;
        }
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard this answer?");
        dialog.setPositiveButton("Keep", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only Discard finishes the screen; Keep just dismisses the dialog and leaves the text and
        // attachments in place.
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
        // The count limit comes from CommunityUtils; for example, with a limit of 3 and 3 items
        // already attached, no picker opens.
        if (attachmentAdapter.getItems().size() >= CommunityUtils.getAttachmentsLimit(this)) {
            Toast.makeText(this, "You can attach only " + CommunityUtils.getAttachmentsLimit(this) + " file(s)", Toast.LENGTH_SHORT).show();
            return;
        }
        // addAttachment stores the kind in the size field (1 for an image), so once one image is
        // attached the image picker is refused, though documents can still be added.
        if (requestCode == REQUEST_IMAGE) {
            for (AttachmentItem attached : attachmentAdapter.getItems()) {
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
        // Any exception from starting the chooser is logged and turned into a toast, so no picker
        // is shown and no attachment is added.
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
        // A cancelled pick, an unknown request code or a result without a Uri adds nothing.
        if ((requestCode == REQUEST_IMAGE || requestCode == REQUEST_DOCUMENT) && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            addAttachment(data.getData(), requestCode == REQUEST_IMAGE);
        }
    }

    /**
     * The picked file is read into a local file; it must be of a known kind and within the size
     * limit (CommunityUtils.getSizeLimit, in MB).
     */
    private void addAttachment(Uri uri, boolean image) {
        // The Uri is turned into a filesystem path so its length can be read here and the file
        // posted later; an empty or unreadable path stops here with a toast.
        String path = AllFileUtils.getPath(this, uri);
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            Toast.makeText(this, "Unable to read the selected file", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(path);
        // The provider's display name is preferred for the title and extension; the path's own
        // file name is the fallback when it is empty.
        String name = KnitAttachmentUtils.getDisplayName(getContentResolver(), uri);
        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }
        // The extension is read from the name by wrapping it in a file Uri, so "notes.pdf" gives
        // "pdf"; if the name yields none, the local path is tried.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString());
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        }
        int kind = KnitAttachmentUtils.getAttachmentKind(extension);
        // Kind -1 is refused outright, and the kind must also match the picker used: the image
        // picker needs kind 1 and the document picker kind 2, so a kind-2 file picked as an image
        // is rejected.
        if (kind == -1 || (image && kind != 1) || (!image && kind != 2)) {
            Toast.makeText(this, "This type of file cannot be attached", Toast.LENGTH_SHORT).show();
            return;
        }
        // The MB limit is widened to long before multiplying; a limit of 5 gives 5 * 1024 * 1024 =
        // 5242880 bytes, and a file of exactly that length still passes.
        long limitBytes = CommunityUtils.getSizeLimit(this) * 1024L * 1024L;
        if (file.length() > limitBytes) {
            Toast.makeText(this, "File size is more than " + CommunityUtils.getSizeLimit(this) + " MB", Toast.LENGTH_SHORT).show();
            return;
        }
        AttachmentItem item = new AttachmentItem();
        item.setTitle(name);
        item.setUrl(path);
        // The item holds the local path as its url, the lowercased extension in the thumbnail
        // field and, next, the kind in the size field (1 for an image, 2 for anything else), which
        // pickAttachment reads back.
        item.setThumbnailUrl(extension.toLowerCase());
        item.setSize(kind == 1 ? 1 : 2);
        attachmentAdapter.addAttachment(item);
    }

    private void postAnswer() {
        if (posting) {
            return;
        }
        // The text is trimmed before the empty check and is sent trimmed.
        String text = answerEditText.getText().toString().trim();
        if (text.isEmpty()) {
            answerEditText.setError("Please write your answer");
            return;
        }
        // The network check comes before setPosting, so a failed check leaves the button enabled
        // and the flag false.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        setPosting(true);
        List<AttachmentItem> attachments = attachmentAdapter.getItems();
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                onPosted(jsonObject);
            }

            @Override
            public void failure(RetrofitError error) {
                // The flag is reset first so the user can retry; connectivity is checked again
                // only to choose between the two messages.
                UoloLogger.error(TAG, "answer not posted: " + error);
                setPosting(false);
                if (!NetworkUtils.isNetworkAvailable(AskReplyActivity.this, true)) {
                    showError("Please check your internet connection");
                } else {
                    showError("Unable to connect to server. Try after sometime");
                }
            }
        };
        // With no attachments, a plain reply request is built, which also takes the application
        // context; with any attachment, a multipart body carries the text and the files together.
        if (attachments.isEmpty()) {
            CommunityUtils.getApi().postReply(
                    CommunityUtils.createReplyRequest(question.getQuestionId(), text, getApplicationContext()), callback);
        } else {
            CommunityUtils.getApi().createReplyWithAttachments(
                    CommunityUtils.createReplyMultipart(question.getQuestionId(), text, attachments), callback);
        }
    }

    /**
     * Posting ends here whatever the outcome; a null body, or one without response_code, counts as
     * a failure even though the HTTP call succeeded.
     */
    private void onPosted(JsonObject jsonObject) {
        setPosting(false);
        if (jsonObject == null || !jsonObject.has("response_code")) {
            showError("Unable to post your answer. Please try again");
            return;
        }
        // The code inside the body decides the outcome: 200 closes with RESULT_OK, while 502, 503
        // and any other value keep the screen open with the typed answer so it can be sent again.
        int responseCode = CommunityUtils.parseResponseCode(jsonObject);
        switch (responseCode) {
            case 200:
                UoloLogger.info(TAG, "answer posted: " + jsonObject);
                Toast.makeText(this, "Your answer has been posted", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            case 502:
                // On 502 the session is refreshed and the user stays on the screen, so pressing
                // post again sends a fresh request.
                AppNoteUtils.refreshSession();
                showError("You are not authorized. Please try again");
                break;
            case 503:
                showError("Wrong Data has submitted");
                break;
            default:
                showError("Unable to post your answer. Please try again");
                break;
        }
    }

    /**
     * Keeps the flag, the progress bar and the post button in step; it is called before each
     * request and at the start of both callback paths.
     */
    private void setPosting(boolean posting) {
        this.posting = posting;
        progressBar.setVisibility(posting ? View.VISIBLE : View.GONE);
        postButton.setEnabled(!posting);
    }
}
