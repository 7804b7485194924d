/*
 * Loads one note by id from NoteRepository and pushes its image, subtitle and content into a
 * PromoItemView, then serves the map and redeem buttons. loadItem must run first, because it
 * stores the ids that openRedeem forwards and opens the repository that release closes.
 */
package com.drarobex.notes.ui.promo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.utils.CustomTypefaceSpan;
import com.drarobex.notes.utils.TypefaceUtils;

public class PromoItemPresenterImpl implements PromoItemPresenter {

    private PromoItemView view;
    private String userId, noteId;
    private ImageNoteObject noteObject;
    private NoteRepository noteRepository;

    public PromoItemPresenterImpl(PromoItemView view) {
        this.view = view;
    }

    @Override
    public void loadItem(Bundle args) {
        // Every missing input ends in showError, which in the activity also finishes the screen; a
        // null bundle, a missing key and an empty string are all treated alike.
        if (args == null) {
            view.showError();
            return;
        }

        // Both ids are kept so that openRedeem can forward them unchanged to the redeem form.
        userId = args.getString("user_id", null);
        noteId = args.getString("note_id", null);

        if (userId == null || noteId == null || userId.isEmpty() || noteId.isEmpty()) {
            view.showError();
            return;
        }

        Context context = view.getViewContext();

        noteRepository = new NoteRepository(context);

        // Looks the note up by the note_id extra, which the list screen fills from the note's
        // folder name.
        Note note = noteRepository.getNoteById(noteId);

        if (note == null) {
            view.showError();
            return;
        }

        noteObject = new ImageNoteObject(context, note);

        Resources res = context.getResources();
        res.getDimensionPixelSize(R.dimen.image_note_image_width);
        res.getDimensionPixelSize(R.dimen.image_note_image_height);

        // Picasso loads the note's media path asynchronously, resized to 200 by 200 pixels,
        // directly into the activity's header view.
        Picasso.get()
                .load(noteObject.getMmpath())
                .resize(200,200)
                .into(view.getHeaderImage());

        SpannableString title = new SpannableString(noteObject.getSubtitle());
        // The span runs from 0 to the subtitle's length, so the whole title uses typeface 1, the
        // same index the activity uses for its headers.
        title.setSpan(new CustomTypefaceSpan(TypefaceUtils.getTypeface(context, 1)), 0, title.length(), 0);
        view.setToolbarTitle(title);
        view.setDescription(noteObject.getContent());

    }

    @Override
    public void release() {
        // Null when loadItem returned before opening the repository, so release can be called even
        // after a failed load.
        if (noteRepository != null) {
            noteRepository.close();
        }
    }

    @Override
    public void openMap() {
        // The location is a fixed geo URI and is not taken from the note.
        Uri gmmIntentUri = Uri.parse("geo:12.93,77.63");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        Context context = view.getViewContext();
        // resolveActivity returns null when the maps app cannot handle the intent, and then the
        // button does nothing; the catch covers a start that still fails.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(mapIntent);
            }catch (ActivityNotFoundException e){
                UoloLogger.errorWithException("PromoItemPresenterImpl", "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

                view.showSnackbar("Unable to open Google Maps");
            }

        }
    }

    @Override
    public void openRedeem() {
        Bundle bundle = new Bundle();
        // These are null if loadItem returned early, but in that case showError has already called
        // finish.
        bundle.putString("user_id", userId);
        bundle.putString("note_id", noteId);
        view.showRedeemForm(bundle);
    }
}
