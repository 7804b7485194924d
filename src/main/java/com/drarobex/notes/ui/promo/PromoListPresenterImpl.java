/*
 * Queries recent photo notes from NoteRepository off the main thread, keeps those with note_type
 * 3, and hands them to a PromoListView on the main thread. loadPromos must run before
 * onPromoClicked, because it stores the user id copied into every open request. release ends the
 * query and closes the repository.
 */
package com.drarobex.notes.ui.promo;

import android.content.Context;
import android.os.Bundle;

import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.noteobject.ImageNoteObject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PromoListPresenterImpl implements PromoListPresenter {

    private PromoListView view;
    private String userId;
    private NoteRepository noteRepository;
    private Subscription promoSubscription;

    public PromoListPresenterImpl(PromoListView view) {
        this.view = view;
    }

    @Override
    public void loadPromos(Bundle args) {
        //Handle empty args
        if (args == null) {
            // On these early returns noteRepository stays null, which release allows for.
            view.showEmpty();
            return;
        }

        //Handle no user id
        userId = args.getString("user_id", null);
        if (userId == null) {
            view.showEmpty();
            return;
        }

        // Reached only with a non-null user_id; an empty string still passes here, whereas
        // PromoItemPresenterImpl rejects it. The query then runs on the io scheduler and its
        // result arrives on the main thread.
        noteRepository = new NoteRepository(view.getContext());

        //Run the query on a separate thread
        promoSubscription = createPromoObservable(view.getContext(), noteRepository)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<NoteObjectInterface>>() {
                    @Override
                    public void call(List<NoteObjectInterface> promos) {
                        // Runs on the main thread because of observeOn, so the view can update its
                        // RecyclerView; the list is null when the repository returned null.
                        view.showPromos(promos);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A query error ends here and shows the empty state instead of reaching
                        // the caller.
                        view.showEmpty();
                    }
                });
    }

    @Override
    public void release() {
        // Unsubscribing stops a result still in flight from reaching showPromos after release.
        if (promoSubscription != null) {
            promoSubscription.unsubscribe();
        }
        if (noteRepository != null) {
            noteRepository.close();
        }
    }

    @Override
    public void onPromoClicked(NoteObjectInterface note) {
        if (note == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        // The folder name is sent as note_id, and PromoItemPresenterImpl looks the note up by that
        // value.
        bundle.putString("note_id", note.getFolderName());
        view.openPromo(bundle);
    }

    //Helpers
    private Observable<List<NoteObjectInterface>> createPromoObservable(final Context context,
                                                                        final NoteRepository repository) {
        return Observable.create(new Observable.OnSubscribe<List<NoteObjectInterface>>() {
            @Override
            public void call(Subscriber<? super List<NoteObjectInterface>> subscriber) {
                // Emits a single list, possibly null, and onCompleted is never called.
                subscriber.onNext(queryPromos(context, repository));
            }
        });
    }

    private List<NoteObjectInterface> queryPromos(final Context context, final NoteRepository repository) {
        // The repository result is filtered below, so the promo list can be shorter than this
        // result, or empty.
        List<Note> results = repository.getRecentPhotoNotes(5L);
        if (results != null) {
            List<NoteObjectInterface> promos = new ArrayList<>();
            for (Note note : results) {
                // Only notes of type 3 become promos, wrapped as ImageNoteObject; every other type
                // is skipped.
                if (note.note_type == 3) {
                    promos.add(new ImageNoteObject(context, note));
                }
            }
            return promos;
        }
        // Null when the repository returns null; the adapter then counts zero rows.
        return null;
    }
}
