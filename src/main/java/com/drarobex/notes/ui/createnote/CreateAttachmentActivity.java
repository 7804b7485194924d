/*
 * Lets the user share a note that carries file attachments, built on the create-note base screen
 * and driven by a CreateAttachmentPresenter made in initPresenter. The presenter pushes state into
 * the screen through view callbacks such as setAdapter, showPreviewInfo, showEmptyState and
 * finishWithResult. The screen forwards user actions back to it: send, remove, discard and group
 * picking. Picking a file first needs a storage permission, then opens an external file picker
 * with request code 1. onActivityResult copies the picked file under a sanitized name and hands it
 * to the presenter only if it is a PDF within the size limit. A draft is saved on every pause, and
 * presenter state is captured and restored across recreation.
 */
package com.drarobex.notes.ui.createnote;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.PDFNoteAttachmentAdapter;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.utils.AllFileUtils;
import com.drarobex.notes.utils.NotetypeUtils;

import java.io.File;
import java.util.ArrayList;

public class CreateAttachmentActivity extends CreateNoteActivity implements CreateAttachmentView
{
    /**
     * The base class inflates this layout, which it gets through getLayoutResId.
     */
    protected int layoutId = R.layout.activity_create_attachment_note;
    /**
     * Set in initPresenter; several handlers call it without a null check, so they depend on
     * initPresenter having run first.
     */
    protected CreateAttachmentPresenter attachmentPresenter;
    private CardView previewCardView;
    private ImageView previewImageView;
    private TextView pdfFileNameText;
    private TextView pdfFileNameFieldText;
    private TextView pdfSizeNameText;
    private TextView pdfSizeFieldText;
    private ImageButton removeButton;
    private RecyclerView attachmentRecyclerView;
    private Menu optionsMenu;
    private View captionView;
    private ImageView addImageView;
    /**
     * Set to 1 while a file preview is shown and to 2 in the empty state; it starts at 2 to match
     * the preview hidden at the end of initViews.
     */
    private int sourceMode = 2;
    /**
     * Given by the presenter through setAdapter; until then it is null and the add-attachment
     * button does nothing.
     */
    PDFNoteAttachmentAdapter attachmentAdapter;
    private TextView pdfSizeWarningText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId()
    {
        return layoutId;
    }

    @Override protected void initPresenter(Bundle savedInstanceState)
    {
        attachmentPresenter = new CreateAttachmentPresenterImpl(this, this);
        // The same presenter gets this screen as its view and is also registered with the base
        // class, so shared create-note calls and attachment calls reach one object.
        attachmentPresenter.initialize(savedInstanceState); setPresenter(attachmentPresenter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (menu == null)
        {
            return false;
        }
        // Clearing first makes a repeated call rebuild the menu instead of adding a second copy of
        // each item.
        menu.clear();
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_create_pdf_notes_options, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        scheduleMenuItem = menu.findItem(R.id.action_schedule);
        String dataName = saveMenuItem.getTitle().toString();
        if (dataName != null) {
            SpannableString s = new SpannableString(dataName);
            // Tints the whole Save title, with the span running from index 0 to the title length.
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#8181cf")), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            saveMenuItem.setTitle(s);
        }
        // The schedule item is hidden only when the presenter reports scheduling as locked;
        // otherwise it stays as inflated.
        if (attachmentPresenter != null && attachmentPresenter.isScheduleLocked())
        {
            scheduleMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.action_save)
        {
            // Save does not send at once; the note is sent only after the user confirms in the
            // share dialog.
            showShareDialog();
        }
        else if (itemId == R.id.action_schedule)
        {
            showDatePicker();
        }
        else if (itemId == android.R.id.home)
        {
            // The toolbar home button is guarded like onBackPressed. Typed caption text or content
            // held by the presenter opens the discard dialog, and returning false keeps the screen
            // open. Only an empty note finishes at once.
            if (messageEditText.getText().length() > 0 || !attachmentPresenter.isContentEmpty())
            {
                attachmentPresenter.showDiscardDialog();
                return false;
            }
            finish();
        }
        else if (itemId == R.id.action_add_tags)
        {
            tagFrame.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void showShareDialog()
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
                attachmentPresenter.sendNote();
            }
        });
        dialog.setNegativeButton("Cancel", new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause()
    {
        // A draft is saved on every pause, including the pauses that come before finish or
        // destroy.
        super.onPause(); saveDraft();
    }

    @Override
    public void saveDraft()
    {
        super.saveDraft();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open tag frame first. Otherwise it guards unsaved content with the
        // discard dialog, and only an empty note reaches the default back handling.
        if (tagFrame.getVisibility() == View.VISIBLE)
        {
            tagFrame.setVisibility(View.GONE);
        }
        else if (messageEditText.getText().length() > 0 || !attachmentPresenter.isContentEmpty())
        {
            attachmentPresenter.showDiscardDialog();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (attachmentPresenter != null)
        {
            // Presenter cleanup runs before super.onDestroy and is skipped when initPresenter
            // never ran.
            attachmentPresenter.unregisterEventBus();
            attachmentPresenter.releaseRepositories();
        }
        super.onDestroy();
        UoloLogger.error("PDFAttachmentActivity", "onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (attachmentPresenter != null)
        {
            // The presenter adds its own keys to the same bundle after the base class has written
            // its state; restoreState reads them back in onRestoreInstanceState.
            attachmentPresenter.captureState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        UoloLogger.info("PDFAttachmentActivity", "onRestoreInstanceState");

        if (savedInstanceState != null)
        {
            if (attachmentPresenter != null)
            {
                // A missing presenter or bundle is only logged, which leaves the screen as
                // initViews set it up.
                attachmentPresenter.restoreState(savedInstanceState);
            }
            else
            {
                UoloLogger.error("PDFAttachmentActivity", "presenter is null");
            }
        }
        else
        {
            UoloLogger.error("PDFAttachmentActivity", "bundle is null");
        }
    }

    @Override
    public int getMode()
    {
        return 7;
    }

    @Override
    protected void initViews()
    {
        // The last step, setPreviewVisible(false), touches pdfSizeWarningText, captionView,
        // previewCardView and messageEditText, so all four must be looked up before it runs.
        initScheduleViews();
        messageLayout = (ConstraintLayout) findViewById(R.id.messageLayout);
        messageEditText = (EditText) findViewById(R.id.message_edittext);
        previewCardView = (CardView) findViewById(R.id.preview_cardview);
        previewImageView = (ImageView) findViewById(com.veldeto.smartparent.R.id.preview_imageview);
        pdfFileNameText = (TextView) findViewById(R.id.textView_pdf_file_name);
        pdfFileNameFieldText = (TextView) findViewById(R.id.textView_pdf_file_name_field);
        pdfSizeNameText = (TextView) findViewById(R.id.textView_pdf_size_name);
        pdfSizeFieldText = (TextView) findViewById(R.id.textView_pdf_size_field);
        removeButton = (ImageButton) findViewById(R.id.image_remove_button);
        removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attachmentPresenter.clearAttachment();
            }
        });
        editGroupNameIcon = (ImageView) findViewById(R.id.iv_edit_group_name);

        snackbarContainer = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        captionView = findViewById(R.id.view_caption);
        pdfSizeWarningText = (TextView) findViewById(R.id.pdf_size_warning_msg);
        // The limit is NoteUtils.getPdfMaxSize in megabytes, the same value onActivityResult
        // multiplies by 1000 for its kilobyte size check.
        pdfSizeWarningText.setText("Supports attachments of upto " + NoteUtils.getPdfMaxSize(App.getInstance()) + " MB size ");
        tagScrollView.setVisibility(View.GONE);
        TextView titleTextView = (TextView) findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        titleTextView.setText("Share Attachment");
        editGroupNameIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attachmentPresenter.openGroupPicker();
            }
        });

        addImageView = (ImageView) findViewById(R.id.iv_add_image);
        addImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Nothing happens until the presenter has called setAdapter; after that the count
                // caps attachments at 5, the presenter's limit.
                if(attachmentAdapter!=null){
                    if( attachmentAdapter.getItemCount() < 5){
                        pickFile();
                    } else {
                        showMessage("More than 5 attachment are not allowed.");
                    }
                }

            }
        });

        // The screen starts empty: the preview card, caption field and caption view are hidden and
        // the size warning is shown.
        setPreviewVisible(false);
    }

    @Override
    public void showWarning(CharSequence text)
    {
        super.showWarning(text);

    }

    @Override
    public void setAdapter(PDFNoteAttachmentAdapter adapter)
    {
            // Storing the adapter lets the add button's count check use it, and binding it here
            // shows the attachments as a horizontal list.
            this.attachmentAdapter = adapter;
            attachmentRecyclerView = (RecyclerView) findViewById(R.id.attachment_recyclerview);
            LinearLayoutManager attachments = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            attachmentRecyclerView.setLayoutManager(attachments);
            attachmentRecyclerView.setAdapter(adapter);
    }

    @Override
    public void showPreviewInfo(final String messageText, final String fileName, final String fileSize, final String filePath)
    {
        // Posted to the UI thread so the presenter may call this from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Switches to preview mode and fills the card from the presenter's values. The
                // cursor goes to the end of the caption, and showing the preview hides the size
                // warning.
                sourceMode = 1;
                previewImageView.setImageDrawable(NotetypeUtils.getFileIcon(App.getInstance(),  filePath));
                pdfFileNameFieldText.setText(fileName);
                pdfSizeFieldText.setText(fileSize);
                messageEditText.setText(messageText);
                messageEditText.setSelection(messageText.length());
                setPreviewVisible(true);
                setSendEnabled(false);
            }
        });
    }

    @Override
    public void showEmptyState()
    {
        // Reverses showPreviewInfo: mode goes back to 2, the preview is hidden and the size
        // warning is shown. Unlike showPreviewInfo, this runs on the calling thread.
        sourceMode = 2;
        setPreviewVisible(false);
        setSendEnabled(true);
    }

    @Override
    public String getIntentAction()
    {
        // Together with the EXTRA_STREAM getters below, this lets the presenter read how the
        // screen was launched and which URIs came with it.
        return getIntent().getAction();
    }

    @Override
    public ArrayList<Uri> getMultipleUris(){
        // Null when the launching intent carries no EXTRA_STREAM list.
        return getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public Uri getSingleUri(){
        // Reads the single-URI form of EXTRA_STREAM and returns null when it is absent.
        return (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public boolean hasWatermarkExtra(){
        // False when the launching intent lacks the haswm extra.
        return getIntent().getBooleanExtra("haswm", false);
    }

    public void pickFile() {
        Intent intent = new Intent(this, FilePickerActivity.class);
        
        // The picker opens only once WRITE_EXTERNAL_STORAGE is granted; Dexter reports the outcome
        // to the listener below.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(CreateAttachmentActivity.this, FilePickerActivity.class);
                        // Opens single-file picking with folder creation off, starting at the
                        // external storage root. Request code 1 is the one onActivityResult
                        // processes.
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                        intent.putExtra("nononsense.intent.MODE", 0);
                        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(intent, 1);
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial the snackbar stays until dismissed and links to this app's
                        // settings page. Its request code 1000 gets nothing from onActivityResult
                        // beyond the super call.
                        Snackbar snackbar = Snackbar
                                .make(attachmentRecyclerView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 1000);
                            }
                        });
                        snackbar.show();
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the permission request simply goes on.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override public void showAttachments()
    {
        UoloLogger.info("PDFAttachmentActivity", "starting PDF uploader service");
        try
        {
            // MediaUploaderService does the upload. If starting it throws, the exception goes to
            // Crashlytics instead of crashing the screen.
            startService(new Intent(this, MediaUploaderService.class));
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only picker results with request code 1 and RESULT_OK are handled; a cancelled pick or
        // any other request goes straight to the super call.
        if (resultCode==RESULT_OK && requestCode==1){
            if(data.getData()!=null){
                Uri uri = data.getData();
                String fileLocation = uri.getPath();
                // map the provider path back to the external storage path
                fileLocation = fileLocation.replace("external_files","storage/emulated/0");
                // For example, /external_files/Download/Q1 report.pdf becomes
                // /storage/emulated/0/Download/Q1 report.pdf before the File is built.
                File file = new File(fileLocation);
                String name = file.getName();
                // replace every non-alphanumeric character except the last one (the extension dot)
                name = name.replaceAll("[^a-zA-Z0-9](?=.*[^a-zA-Z0-9])", "_");
                // Under the rule above, "my file.v2.pdf" becomes "my_file_v2.pdf". The copy is
                // written in the same folder as the picked file.
                File pdf = new File(file.getParent(),name);
                boolean copy = AllFileUtils.copyFile(file, pdf);
                // The extension comes from the picked URI, not the sanitized name, and is checked
                // only after the copy. An empty extension also fails the pdf test.
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (copy)
                {
                    if(!extension.equalsIgnoreCase("pdf")){
                        Snackbar.make(previewImageView,"Please select a valid pdf file",Snackbar.LENGTH_SHORT).show();
                        return;
                    } else {

                        // Bytes and the megabyte limit are both converted to kilobytes by dividing
                        // or multiplying by 1000. With a 10 MB limit, maxSize is 10000. A
                        // 9,500,000-byte file is 9500 KB and is attached; a 10,200,000-byte file
                        // is 10200 KB and gets "file size is more than 10 MB.". Integer division
                        // drops the remainder, so 10,000,999 bytes still counts as 10000 KB and
                        // passes.
                        long fileSizeInKB = pdf.length() / 1000;
                        long maxSize = NoteUtils.getPdfMaxSize(this.appContext)*1000;
                        if( pdf.exists() && fileSizeInKB <= maxSize ){
                            // Only the sanitized copy is passed on, as a file URI.
                            attachmentPresenter.attachFile(Uri.fromFile(pdf));
                        }else {
                            Snackbar.make(previewImageView,"file size is more than "+ maxSize/1000 +" MB.",Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else{
                    Snackbar.make(previewImageView,"Something went wrong, Please try again",Snackbar.LENGTH_SHORT).show();
                }
            }
        }
        // Reached for every result except the non-PDF branch, which returns early.
        super.onActivityResult(requestCode,resultCode,data);

    }

    @Override
    public void finishWithResult(final int mode, final int success, final ArrayList<String> noteIds)
    {
        // The caller gets the presenter's mode as the result code, plus the note ids under
        // note_ids and the success flag under success.
        Intent extras = new Intent();
        extras.putStringArrayListExtra("note_ids", noteIds);
        extras.putExtra("success", success);
        setResult(mode, extras);

        finish();
    }


    private void setPreviewVisible(boolean isVisible)
    {
        // The preview group and the size warning are shown one at a time. INVISIBLE rather than
        // GONE keeps their space in the layout, so nothing shifts when they switch.
        if (isVisible)
        {
            pdfSizeWarningText.setVisibility(View.INVISIBLE);
            previewCardView.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.VISIBLE);
            captionView.setVisibility(View.VISIBLE);
        }
        else
        {
            previewCardView.setVisibility(View.INVISIBLE);
            messageEditText.setVisibility(View.INVISIBLE);
            captionView.setVisibility(View.INVISIBLE);
            pdfSizeWarningText.setVisibility(View.VISIBLE);
        }
    }

    private void setSendEnabled(boolean isEnabled)
    {
    }
}
