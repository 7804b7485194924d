/*
 * Drives the screen for composing a note made of file attachments, capped at five, by keeping the
 * attachment list, its adapter and the selected preview in step. initialize sets up the adapter
 * and channel, then takes a file from a share intent or a saved local path and hands it to
 * attachFile. attachFile builds the file on a worker thread and posts the addition back through
 * the handler, so the list changes on the presenter's thread. captureState and restoreState carry
 * the files and captions through a Bundle. sendNote copies title, tags, recipients and schedule
 * onto each attachment's note, posts an upload event and stores the note.
 */
package com.drarobex.notes.ui.createnote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.noteobject.PDFNoteAttachmentAdapter;
import com.drarobex.notes.noteobject.PDFNoteObject;
import com.drarobex.notes.utils.AllFileUtils;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.PDFNoteAttachmentRecyclerViewCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CreateAttachmentPresenterImpl extends CreateNotePresenterImpl implements CreateAttachmentPresenter {
    private final Context context;
    private CreateAttachmentView attachmentView;
    private List<PDFNoteObject> attachments;
    /**
     * Created on the thread that constructs the presenter. The worker threads in attachFile and
     * restoreState post their list changes through it, so the list and the adapter are only
     * changed on that thread.
     */
    private Handler handler;
    private PDFNoteAttachmentAdapter attachmentAdapter;
    private PDFUploaderModel uploader;
    /**
     * Index of the attachment whose preview and caption are showing, or -1 when none is. The
     * caption box is written back into this entry before another entry is selected, saved or sent,
     * so it must stay within the list's bounds.
     */
    private int selectedPosition;
    private Channel channel;
    private boolean addWatermark = false;
    private boolean hasWatermark = false;
    private String watermark = "";



    public CreateAttachmentPresenterImpl(CreateNoteView view, Context context) {
        super(view, context);
        this.selectedPosition = -1;
        this.context = context;
        this.attachmentView = (CreateAttachmentView)view;
        this.attachments = new ArrayList();
        this.handler = new Handler();
    }

    /**
     * A null bundle closes the screen. Otherwise, after the inherited setup, one file is taken
     * from the first source that applies: a single shared URI, then a list of shared URIs, then
     * the local path stored under mmpath_local.
     */
    @Override
    public void initialize(Bundle data) {
        if(data == null) {
            this.attachmentView.finishNote();
        } else {
            super.initialize(data);

            // A failure here, for example a null titleEditText, is logged and reported, and setup
            // carries on without the click handler.
            try {
                this.titleEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CreateAttachmentPresenterImpl.this.openTopLayout();
                    }
                });
            } catch (Exception e) {
                UoloLogger.errorWithException("CreateAtachmentNote", "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "titleEditText is null").toString()));
            }

            // The adapter gets this same list instance, so every later add to or remove from
            // attachments must be followed by a notify call on it.
            this.attachmentAdapter = new PDFNoteAttachmentAdapter(this.context, R.layout.pdf_note_attachment_object_layout, this.attachments);
            this.attachmentAdapter.setCallback(new PDFAttachmentRecyclerViewCallback());
            this.attachmentView.setAdapter(this.attachmentAdapter);
            this.uploader = new PDFUploaderModel(this.context);
            this.attachmentView.showAttachments();
            ChannelRepository channelRepository = new ChannelRepository(this.context);
            // A missing channel closes the screen. A channel of type 2 marks the note as an
            // individual chat, which changes how sendNote fills channel and recipient fields.
            if(this.hasChannel) {
                this.channel = channelRepository.getChannelById(this.channelId);
                if(this.channel == null) {
                    this.attachmentView.finishNote();
                    return;
                }

                if(this.channel.type == 2) {
                    this.isIndividualChat = true;
                }
            } else {
                if(this.userObject == null) {
                    this.attachmentView.finishNote();
                    return;
                }

                // Without a fixed channel the first of the user's channels is used; an empty
                // channel list leaves channel null.
                ArrayList ids = this.userObject.getAllChannelList();
                if(!ids.isEmpty()) {
                    this.channel = channelRepository.getChannelById((String)ids.get(0));
                }
            }


            UoloLogger.info("CreateAtachmentNote", "Watermark :" + this.watermark);
            String intentAction = this.attachmentView.getIntentAction();

            // No action means there is nothing to import from outside the app, and returning here
            // also skips the mmpath_local path below.
            if ( intentAction == null )
                return;

            Uri uri;
            // Handle intents from external apps
            if (intentAction.equals(Intent.ACTION_SEND)) {
                uri = this.attachmentView.getSingleUri();

                if (uri != null) {
                    boolean hasWMExtra = this.attachmentView.hasWatermarkExtra();
                    boolean tempHasWatermark = this.hasWatermark;
                    boolean tempAddWatermark = this.addWatermark;

                    // A watermark extra on the intent turns both local flags off; they feed only
                    // the log lines after the attach attempt.
                    if (hasWMExtra) {
                        tempHasWatermark = false;
                        tempAddWatermark = false;
                    }

                    try {

                        File tempFile;
                        tempFile = AllFileUtils.getFileFromUri(context, uri);

                        if (tempFile != null && tempFile.exists()) {
                            // Each non-alphanumeric character that has another one somewhere after
                            // it becomes an underscore, leaving only the last one, normally the
                            // extension dot. For example "my report.v2.pdf" becomes
                            // "my_report_v2.pdf", so the split on the first dot in
                            // addAttachmentObject finds the real extension.
                            String title = tempFile.getName().replaceAll("[^a-zA-Z0-9](?=.*[^a-zA-Z0-9])", "_");
                            File newFile = new File(tempFile.getParent(), title);
                            if (tempFile.renameTo(newFile)) {
                                // Only a pdf extension, in any letter case, is accepted.
                                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(newFile).toString());
                                if (!extension.equalsIgnoreCase("pdf")) {
                                    Toast.makeText(this.context, "Please select a valid pdf file", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Both sides are counted in thousands: bytes/1000 against the
                                // maximum times 1000, so getPdfMaxSize is read as megabytes. With
                                // a maximum of 10, a 12,500,000-byte file gives 12500 > 10000 and
                                // is refused.
                                long fileSize = newFile.length() / 1000;
                                long size = NoteUtils.getPdfMaxSize(this.context) * 1000;
                                if (!newFile.exists() || fileSize > size) {
                                    Toast.makeText(this.context, "file size is more than " + (size / 1000) + " MB.", Toast.LENGTH_SHORT).show();
                                } else {
                                    this.attachFile(Uri.fromFile(newFile));
                                }
                            } else
                                Toast.makeText(this.context, "There was some problem attaching the file. Please try to attach the file from Notely app", Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this.context, "There was some problem attaching the file. Please try to attach the file from Notely app", Toast.LENGTH_LONG).show();

                    } catch (Exception ee) {
                        Toast.makeText(this.context, "There was some problem attaching the file. Please try to attach the file from Notely app", Toast.LENGTH_LONG).show();
                    }


                    UoloLogger.info("CreateAtachmentNote", "has wm extra: " + hasWMExtra);
                    UoloLogger.info("CreateAtachmentNote", "hasWatermark: " + tempHasWatermark);
                    UoloLogger.info("CreateAtachmentNote", "addWatermark: " + tempAddWatermark);

                    // Returning here keeps the mmpath_local path from adding a second file once a
                    // shared URI was found, even when attaching it failed.
                    return;
                }
            }
            else
            if (intentAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> uris = this.attachmentView.getMultipleUris();

                // A null list falls through to the mmpath_local path.
                if (uris != null) {
                    this.addAttachments(uris);
                    return;
                }
            }

            // Reached only when no shared URI was handled above.
            String action = data.getString("mmpath_local");
            // The path must name an existing file; otherwise only an error is logged and nothing
            // is attached.
            if(!TextUtils.isEmpty(action)) {
                UoloLogger.info("CreateAtachmentNote", action);
                File attachment = new File(action);
                if(!attachment.exists()) {
                    UoloLogger.error("CreateAtachmentNote", "Attachment not exist");
                    return;
                }

                this.attachFile(Uri.fromFile(attachment));
            }

        }
    }

    /**
     * Only a non-empty list is cleared and dropped; an empty list stays in place. The inherited
     * release runs afterwards in both cases.
     */
    @Override
    public void releaseRepositories() {
        if(this.attachments!=null) {
            if (!this.attachments.isEmpty()) {
                this.attachments.clear();
                this.attachments = null;
            }
        }

        super.releaseRepositories();
    }



    private void checkAttachmentFiles() {
        if(this.attachments != null && !this.attachments.isEmpty()) {
            Iterator iterator = this.attachments.iterator();

            while(iterator.hasNext()) {
                PDFNoteObject pdf = (PDFNoteObject)iterator.next();
                String mmLocalPath = pdf.getMmPathLocal();
                if(mmLocalPath != null) {
                    File attachment = new File(mmLocalPath);
                    if(attachment.exists()) {
                        ;
                    }
                }
            }

        }
    }

    /**
     * With nothing attached the message is cleared without asking. Otherwise the user confirms
     * through a dialog whose negative button is the destructive Discard.
     */
    @Override
    public void showDiscardDialog() {
        if(this.attachments.isEmpty()) {
            this.attachmentView.clearMessage();
        } else {
            final CustomDialog dialog = new CustomDialog(this.context);
            dialog.setTitleText("Discard");
            dialog.setDescription("Are you sure you want to discard this note?");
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
                    CreateAttachmentPresenterImpl.this.checkAttachmentFiles();
                    CreateAttachmentPresenterImpl.this.attachmentView.clearMessage();
                }
            });
            this.attachmentView.showCustomDialog(dialog);
        }

    }

    /**
     * Refuses once five attachments exist or when the URI has no path. true means the file was
     * queued: it is appended and previewed later on the handler's thread, so the list may not have
     * grown yet when this returns.
     */
    @Override
    public boolean attachFile(final Uri uri) {
        if(this.attachments.size() >= 5) {
            return false;
        } else if(uri.getPath() != null && !uri.getPath().isEmpty()) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The full path, not just the file name, becomes the note's mmpath_local.
                    final File file = new File(uri.getPath());
                    final String fileName = file.getPath();
                    UoloLogger.info("CreateAtachmentNote", "filename: " + fileName);

                    UoloLogger.info("Size Test", "inside loadpreview");

                    UoloLogger.info("Size Test", "file name: " + fileName);
                    CreateAttachmentPresenterImpl.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CreateAttachmentPresenterImpl.this.addAttachmentFile(file, fileName);
                            // The new file is the last entry, so its index is size - 1.
                            CreateAttachmentPresenterImpl.this.showPreview(CreateAttachmentPresenterImpl.this.attachments.size() - 1);
                        }
                    });
                }
            })).start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the selected attachment after confirmation. With none selected (-1),
     * removeAttachmentAt logs the position as invalid and changes nothing. An empty list shows no
     * dialog.
     */
    @Override
    public void clearAttachment() {
        if(this.attachments.isEmpty()) {
            ;
        } else {
            final CustomDialog dialog = new CustomDialog(this.context);
            dialog.setTitleText("Remove " + NotetypeUtils.getAttachmentLabel());
            dialog.setDescription("Are you sure you want to remove this " + NotetypeUtils.getAttachmentLabel() + "?");
            dialog.setPositiveButton("Keep", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("Remove", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    CreateAttachmentPresenterImpl.this.removeAttachmentAt(CreateAttachmentPresenterImpl.this.selectedPosition);
                }
            });
            this.attachmentView.showCustomDialog(dialog);
        }
    }

    /**
     * Empty means no attachments; title and tags are not considered.
     */
    @Override
    public boolean isContentEmpty() {
        return this.attachments.isEmpty();
    }

    /**
     * The files and captions are parallel lists with matching indices, read back by restoreState.
     */
    @Override
    public Bundle captureState(Bundle outState) {
        // The caption being edited lives only in the view until written back, so it is stored into
        // the selected attachment first. The size check guards against an index left over from a
        // list that has shrunk.
        if(this.selectedPosition != -1 && this.selectedPosition < this.attachments.size()) {
            this.attachments.get(this.selectedPosition).setMessage(this.attachmentView.getDescription());
        }
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        for(PDFNoteObject attachment : this.attachments) {
            paths.add(attachment.getMmPathLocal());
            captions.add(attachment.getContent());
        }
        // These keys must match the ones restoreState reads: saved_pdf, captions, tags and title.
        outState.putStringArrayList("saved_pdf", paths);
        outState.putStringArrayList("captions", captions);
        outState.putString("tags", this.getTagsString());
        outState.putString("title", this.attachmentView.getNoteTitle());
        return outState;
    }

    @Override
    public void restoreState(Bundle data) {
        final ArrayList pdfs = data.getStringArrayList("saved_pdf");
        final ArrayList titles = data.getStringArrayList("captions");
        String title = data.getString("title", "");
        String tags = data.getString("tags", "");
        this.attachmentView.setMessageText(title);
        this.attachmentView.setNoteTitle("");
        // Tags come back as one comma-joined string. An empty string still yields a single empty
        // element, and that element reaches addTag.
        String[] tagArray = tags.split(",");
        int tagCount = tagArray.length;

        for(int index = 0; index < tagCount; ++index) {
            String tag = tagArray[index];
            this.addTag(tag);
        }

        if(pdfs != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    List pdfObjects = new ArrayList();

                    // Loading stops once existing plus restored entries reach five. With 3 already
                    // attached and 4 saved paths, the loop breaks after the second path, restoring
                    // 2. Captions pair with paths by index and are skipped where the caption list
                    // is shorter.
                    for(int i = 0; i < pdfs.size(); ++i) {
                        String path = (String)pdfs.get(i);
                        PDFNoteObject object = CreateAttachmentPresenterImpl.this.attachImagePath(path);
                        if(titles != null && i < titles.size()) {
                            object.setMessage((String)titles.get(i));
                        }

                        pdfObjects.add(object);
                        if(CreateAttachmentPresenterImpl.this.attachments.size() + pdfObjects.size() >= 5) {
                            break;
                        }
                    }

                    CreateAttachmentPresenterImpl.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The entries are appended on the handler's thread, as in attachFile,
                            // before the adapter refresh and a preview of the last entry.
                            CreateAttachmentPresenterImpl.this.attachments.addAll(pdfObjects);
                            CreateAttachmentPresenterImpl.this.attachmentAdapter.notifyDataSetChanged();
                            if(!CreateAttachmentPresenterImpl.this.attachments.isEmpty()) {
                                CreateAttachmentPresenterImpl.this.showPreview(CreateAttachmentPresenterImpl.this.attachments.size() - 1);
                            }

                        }
                    });
                }
            })).start();
        }

    }

    /**
     * Out-of-range positions, including -1, are only logged.
     */
    private void removeAttachmentAt(int position) {
        if(this.attachments.size() > position && position >= 0) {
            PDFNoteObject reminder = this.attachments.remove(position);
            String msg = reminder.getMmPathLocal();
            try {
                // A failed item notification is logged and reported. The delayed full refresh
                // below redraws the list a second later either way.
                this.attachmentAdapter.notifyItemRemoved(position);
            } catch (IndexOutOfBoundsException e) {
                UoloLogger.errorWithException("CreateAtachmentNote", "IndexOutOfBoundException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CreateAttachmentPresenterImpl.this.attachmentAdapter.notifyDataSetChanged();
                }
            }, 1000L);
            if(this.attachments.isEmpty()) {
                this.attachmentView.showEmptyState();
            } else {
                // Reset before showPreview so the caption box is not written into the shifted
                // entry now at the old index, or past the end of the list. The preview then moves
                // to the entry that slid into place, or to the new last one: removing index 2 of 3
                // previews index 1.
                this.selectedPosition = -1;
                if(this.attachments.size() > position) {
                    this.showPreview(position);
                } else {
                    this.showPreview(position - 1);
                }
            }
        } else {
            UoloLogger.error("CreateAtachmentNote", "invalid position - " + String.valueOf(position) + ". size is - " + String.valueOf(this.attachments.size()));
        }

    }



    /**
     * Rebuilds an attachment entry from a saved path during restoreState, with a fresh timestamp
     * id. The file's existence is not checked, and File.length gives 0 for a missing file.
     */
    private PDFNoteObject attachImagePath(String path) {
        Note note = this.buildNote((String)null);
        note.mmpath_local = path;
        File attachment = new File(path);
        String origfn2 = attachment.getName();
        String[] temp2 = origfn2.split(Pattern.quote("."));
        String ext2 = temp2.length > 1 ? temp2[1] : "";
        int fileNameType2 = NotetypeUtils.getFileViewType(ext2);
        note.note_type = fileNameType2;
        PDFNoteObject object = new PDFNoteObject(this.context, note);
        // Named and sized (KiB) as addAttachmentObject does for a picked file.
        object.setExtraText(temp2[0]);
        object.setAuxText(ext2);
        object.setMmSize(attachment.length() / 1024L);
        return object;
    }

    /**
     * Creates the note and list entry for a picked file and notifies the adapter; it runs on the
     * handler's thread. A null id gets a timestamp id from buildNote.
     */
    private void addAttachmentObject(File file, String pdf, String id) {

        Note note = this.buildNote(id);
        note.mmpath_local = pdf;
        String origfn = file.getName();
        // The type comes from the segment after the first dot, so "notes.pdf" gives "pdf". A name
        // with no dot gives an empty type.
        String[] temp = origfn.split(Pattern.quote("."));
        String ext = temp.length > 1 ? temp[1] : "";

        int fileNameType =
                NotetypeUtils.getFileViewType(ext);
        note.note_type = fileNameType;

        UoloLogger.info("Size Test", "Note type ::: " + String.valueOf(note.note_type));


        PDFNoteObject object = new PDFNoteObject(this.context, note);
        UoloLogger.info("Size Test", "Note type ::: " + object.getReminderId());

        // Size is kept in KiB: 1,536,000 bytes gives 1500, which showPreview turns into 1.5 MB.
        long size = file.length() / 1024L;

        UoloLogger.info("Size Test", "inside addnote");
        UoloLogger.info("Size Test", origfn);
        UoloLogger.info("Size Test", "" + size);

        object.setExtraText(temp[0]);
        object.setAuxText(ext);

        object.setMmSize(size);

        UoloLogger.info("Size Test", object.getMmSize() + " " + object.getExtraText() + " " + object.getAuxText() + " " + object.getReminderId());

        this.attachments.add(object);
        try {
            // Once the list reaches five entries, the adapter's last row is reported as changed
            // instead of inserted. Any index error falls back to a full refresh.
            if(this.attachments.size() >= 5) {
                UoloLogger.info("CreateAtachmentNote", "notify item changed");
                this.attachmentAdapter.notifyItemChanged(this.attachmentAdapter.getSize() - 1);
            } else {
                UoloLogger.info("CreateAtachmentNote", "notify item inserted");
                this.attachmentAdapter.notifyItemInserted(this.attachmentAdapter.getSize() - 1);
            }
        } catch (IndexOutOfBoundsException e) {
            UoloLogger.errorWithException("CreateAtachmentNote", "IndexOutOfBoundException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            this.attachmentAdapter.notifyDataSetChanged();
        }


    }


    private void addAttachmentFile(final File file, final String fileName) {
        addAttachmentObject(file, fileName, null);

    }

    /**
     * Fills every field a new attachment note needs, with note_type 7 as a default that the
     * callers replace from the file extension. id and local_id share one value, which is the
     * current time in milliseconds when no id is given. Tags are read now and read again in
     * sendNote.
     */
    private Note buildNote(String localId) {
        if(localId == null) {
            localId = String.valueOf((new Date()).getTime());
        }

        Note note = new Note();
        note.local_id = localId;
        note.id = note.local_id;

        note.composer_id = this.composerId;
        note.message = "";
        note.title = "";
        note.tags = this.getTagsString();
        note.mtype = 1;
        note.mmtype = 4;
        note.mmsize = 0L;
        note.note_type = 7;
        note.src = 1;
        note.state = 0;
        note.read_status = 1;
        note.capture_ts = new Date();
        note.recipient_id = "";
        note.channel_id = this.channelId;
        note.systemCreatedBy = this.user.id;
        note.systemCreatedAt = note.capture_ts;
        note.has_watermark = this.hasWatermark;
        return note;
    }

    /**
     * Saves the caption box into the previously selected entry, then selects this one and shows
     * its caption, name, size and extension.
     */
    private void showPreview(int position) {
        if (this.attachments.size() > position && position >= 0) {
            String fileDate;

            UoloLogger.info("Size Test", "inside show PDF Preview");


            if (this.selectedPosition != -1) {
                this.attachments.get(this.selectedPosition).setMessage(this.attachmentView.getDescription());
            }

            this.selectedPosition = position;
            PDFNoteObject reminder = this.attachments.get(position);
            String origfn = reminder.getExtraText();

            DecimalFormat df = new DecimalFormat("#.0");

            long size1 = reminder.getMmSize();

            long size = 0;
            double sizeMb = 0.0;


            // mmSize is in KiB. Below 1024 KiB the size shows as whole KB, so 800 gives "800 KB".
            // From 1024 up it shows megabytes to one decimal, so 1500/1024 = 1.46 gives "1.5 MB".
            // Zero shows "0 KB".
            if (!(size1 == 0)) {

                size = Math.round(reminder.getMmSize());

                sizeMb = (double) reminder.getMmSize() / 1024;

            }

            if (sizeMb < 1) {
                fileDate = String.valueOf(size) + " KB";
            } else {
                fileDate = df.format(sizeMb) + " MB";
            }

            this.attachmentView.showPreviewInfo(reminder.getContent(), origfn, fileDate, reminder.getAuxText());
        } else {
            UoloLogger.error("CreateAtachmentNote", "invalid position - " + String.valueOf(position) + ". size is - " + String.valueOf(this.attachments.size()));
        }

    }

    /**
     * Saves a draft first. Before anything is written it then requires at least one attachment
     * and, outside an individual chat, at least one recipient.
     */
    @Override
    public void sendNote() {
        UoloLogger.info("CreateAtachmentNote", "save it locally only");
        this.attachmentView.saveDraft();
        if(this.attachments.isEmpty()) {
            this.attachmentView.showMessage("No " + NotetypeUtils.getAttachmentLabel());
        } else {
            if(!this.isIndividualChat) {
                String recipients = this.getRecipients();
                UoloLogger.info("CreateAtachmentNote", "recipients: " + recipients);
                if(recipients == null || recipients.isEmpty()) {
                    UoloLogger.error("CreateAtachmentNote", "null recipients");
                    this.attachmentView.showMessage("Please select at least 1 group");
                    return;
                }
            }

            if(this.selectedPosition != -1 && this.selectedPosition < this.attachments.size()) {
                this.attachments.get(this.selectedPosition).setMessage(this.attachmentView.getDescription());
            }

            this.attachmentView.getDescription();
            String mmtitle = this.attachmentView.getNoteTitle();
            ArrayList ids = new ArrayList();
            // Recipients are comma-separated, and each trimmed entry goes to
            // ensureIndividualChannel before any note is stored.
            String[] emailString = this.getRecipients().split(",");
            for(int i=0; i < emailString.length; i++) {
                this.ensureIndividualChannel(emailString[i].trim());
            }

            for(int i = 0; i < this.attachments.size(); ++i) {
                PDFNoteObject attachment = this.attachments.get(i);
                Note note = attachment.getNote();
                note.tags = this.getTagsString();
                note.title = mmtitle;
                // In an individual chat the channel joins the composer and the recipients, and the
                // message type becomes 2. Otherwise the recipient list itself is the channel.
                if(!this.isIndividualChat) {
                    note.channel_id = this.getRecipients();
                } else {
                    note.channel_id = this.composerId + "," + this.getRecipients();
                    note.recipient_id = this.getRecipients();
                    note.mtype = 2;
                }

                // A set schedule marks the note as scheduled for that time, so state is 1 instead
                // of 0.
                if(this.scheduleCalendar != null) {
                    note.state = 1;
                    note.schedulestate = 1;
                    note.schedulets = this.scheduleCalendar.getTime();
                }



                // The upload event carries this same note object, posted before the repository
                // insert and before the channel change below.
                this.eventBus.post(new MediaUploaderEvent(note, 1));
                note.read_status = 1;

                UoloLogger.info("CreateAtachmentNote", "note TYPE :: " + note.note_type);

                // An individual-chat note is stored under the user's id joined to the recipients,
                // and channel_id is blanked on the object afterwards.
                if(this.isIndividualChat) {
                    note.channel_id = this.userId + "," + this.getRecipients();
                    noteRepository.insertNote(note);
                    note.channel_id ="";
                } else {
                    noteRepository.insertNote(note);
                }

                ids.add(note.id);
                UoloLogger.info("CreateAtachmentNote", "note id: " + note.id);
            }

            UoloLogger.info("CreateAtachmentNote", "note_type = " + String.valueOf(this.attachmentView.getMode()));
            // With allContacts set, the screen finishes with code 200 and the recipient string.
            // Otherwise it finishes with 0 for a scheduled send or -1 for an immediate one, plus
            // the stored note ids.
            if(this.allContacts != null){
             Toast.makeText(context,  "Your "+ NotetypeUtils.getAttachmentLabel() +" Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();

            this.attachmentView.finishWithResult(200, 1, this.getRecipients());
          } else {
            this.attachmentView.finishWithResult(this.scheduleCalendar != null?0:-1, 1, ids);
        }
        }

    }

    public boolean addAttachments(ArrayList<Uri> uris) {

        return false;
    }

    /**
     * Adapter callbacks: toggling a row removes it at once, with no dialog, and selecting a row
     * previews it and always reports true.
     */
    private class PDFAttachmentRecyclerViewCallback implements PDFNoteAttachmentRecyclerViewCallback {
        PDFAttachmentRecyclerViewCallback() {
        }

        @Override
        public void toggleAttachment(int position) {
            CreateAttachmentPresenterImpl.this.removeAttachmentAt(position);
        }

        @Override
        public boolean isAttachmentSelected(int position) {
            CreateAttachmentPresenterImpl.this.showPreview(position);
            return true;
        }
    }
}
