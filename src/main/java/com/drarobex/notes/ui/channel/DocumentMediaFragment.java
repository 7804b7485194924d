/*
 * Shows the documents held by the hosting MediaGalleryActivity in a single-column list backed by
 * DocsMediaAdapter. onCreateView builds the view and reads the list from the activity. The adapter
 * is only filled in onResume, so rows appear once the fragment resumes.
 */
package com.drarobex.notes.ui.channel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.Note;

import java.util.List;

public class DocumentMediaFragment extends Fragment {

    private DocsMediaAdapter mAdapter;
    private View rootView;
    RecyclerView recyclerView;
    private SelectDocumentListener listener;
    List<Note> notes;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_media, container, false);
        if (getActivity() != null) {
            // The cast requires the host to be a MediaGalleryActivity, or it throws
            // ClassCastException.
            notes = ((MediaGalleryActivity) getActivity()).getDocuments();
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_image_media);
        // A grid with a span count of one lays the rows out as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 1);
        recyclerView.setLayoutManager(layoutManager);  // set LayoutManager to RecyclerView
        mAdapter = new DocsMediaAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the activity supplied no list, which leaves the adapter empty.
        if (notes!= null) {
            mAdapter.setNotes(notes);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SelectDocumentListener, or this cast throws ClassCastException
        // when the fragment is attached.
        listener = (SelectDocumentListener) context;
    }

    public interface SelectDocumentListener {

    }
}
