/*
 * Declares what an image-note creation screen must provide beyond CreateNoteView: it takes
 * selected image paths, previews a bitmap, holds an attachment adapter, opens the camera or a
 * picker, and exposes the intent's action, attachment URIs, image URI and watermark flag.
 */
package com.drarobex.notes.ui.createnote;

import android.graphics.Bitmap;
import android.net.Uri;

import com.drarobex.notes.noteobject.ImageNoteAttachmentAdapter;

import java.util.ArrayList;

public interface CreateImageNoteView extends CreateNoteView
{
	void setAttachments(int requestCode, int resultCode, ArrayList<String> imagePaths);

	void showImage(Bitmap bitmap, String imagePath);
	void setAttachmentAdapter(ImageNoteAttachmentAdapter adapter);
	void hidePreview();

	@Override
	void showScheduleResult(int RESULT_CODE, int noteId, String pinCode);
	String getIntentAction();
	ArrayList<Uri> getAttachmentUris();
	Uri getImageUri();
	boolean hasWatermarkExtra();
	void openCamera();
	void showAttachmentPicker();
	void removeAttachment();

}
