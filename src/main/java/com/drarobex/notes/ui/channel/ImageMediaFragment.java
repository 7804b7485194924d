/*
 * Hosts the image and video grid. It takes the media notes from its host activity when its view is
 * created, lays them out four per row with even spacing, and hands the list to an
 * ImageMediaAdapter on every resume. The host must be a MediaGalleryActivity to supply the list
 * and must implement SelectImageListener, or the casts throw ClassCastException.
 */
package com.drarobex.notes.ui.channel;

import android.content.Context;
import android.graphics.Rect;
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

public class ImageMediaFragment extends Fragment {

    private ImageMediaAdapter adapter;
    RecyclerView recyclerView;
    private View rootView;
    /**
     * Column count shared by the grid layout and the spacing math below.
     */
    private int spanCount = 4;
    List<Note> notes;

    private SelectImageListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_media, container, false);

        if (getActivity() != null)
            notes = ((MediaGalleryActivity) getActivity()).getImages();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_image_media);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), spanCount);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // RecyclerView.NO_POSITION, which is -1, comes back for a view no longer bound to
                // an item, and the else branch gives it zero offsets.
                int position = parent.getChildAdapterPosition(view);

                int column = position % spanCount;

                if (position >= 0) {
                    int NO_OF_COLUMNS = spanCount;
                    // With space 8 and four columns, the left and right insets from column 0 to 3
                    // are 8 and 2, 6 and 4, 4 and 6, then 2 and 8. The outer edges and each gap
                    // between neighbours therefore total 8 px.
                    int space = 8;
                    // space - column * ((1f / spanCount) * space)
                    outRect.left = space - (column * space / spanCount);
                    // (column + 1) * ((1f / spanCount) * space)
                    outRect.right = (column + 1) * space / spanCount;

                    if (position < NO_OF_COLUMNS)
                        outRect.top = space; // top spacing only for the first row

                    outRect.bottom = space;

                } else {
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.top = 0;
                    outRect.bottom = 0;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ImageMediaAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (notes != null) {
            // Sets the same list again each time the fragment resumes, which redraws every cell; a
            // null list leaves the grid empty.
            adapter.setNotes(notes);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SelectImageListener) context;
    }

    /**
     * Declares no methods. Only the cast in onAttach depends on it, which ties the fragment to
     * hosts that implement it.
     */
    public interface SelectImageListener {
    }
}
