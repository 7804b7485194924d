/*
 * Lists promo notes in a RecyclerView and passes a tapped item up to the host activity. Each
 * onCreateView builds a fresh adapter and PromoListPresenterImpl and loads using the fragment's
 * arguments. Results come back through showPromos. A click on read more goes from the adapter to
 * the presenter, then through openPromo to PromoListActivityView.
 */
package com.drarobex.notes.ui.promo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.List;

public class PromoListFragment extends Fragment implements PromoListView {

    /**
     * Null when the host does not implement PromoListActivityView; openPromo then drops the click.
     */
    private PromoListActivityView activityView;

    private PromosAdapter adapter;

    private PromoListPresenter presenter;

    private RecyclerView recyclerView;

    public static PromoListFragment newInstance() {
        return new PromoListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PromoListActivityView) {
            activityView = (PromoListActivityView) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A RecyclerView kept from an earlier view creation is detached from its old parent before
        // a new one is inflated.
        if (recyclerView != null) {
            ViewGroup parent = (ViewGroup) recyclerView.getParent();
            if (parent != null) {
                parent.removeView(recyclerView);
            }
        }
        try {
            recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_promo_channel_layout, container, false);
        } catch (InflateException e) {
            UoloLogger.errorWithException("PromoListFragment", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));
        // Starts with a null list, so getItemCount is 0 until showPromos supplies the items.
        adapter = new PromosAdapter(getContext(), null);
        adapter.setItemCallback(new PromosAdapter.ItemCallback() {
            @Override
            public void onItemClicked(int position) {
                // getItem returns null for a stale position such as -1, and onPromoClicked ignores
                // null.
                presenter.onPromoClicked(adapter.getItem(position));
            }
        });
        recyclerView.setAdapter(adapter);

        // Created after the adapter exists, because the results it delivers through showPromos are
        // written into that adapter.
        presenter = new PromoListPresenterImpl(this);
        presenter.loadPromos(getArguments());

        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes the pending query and closes the repository, so a late result is not
        // delivered after destruction.
        if (presenter != null) {
            presenter.release();
        }
        if (adapter != null) {
            adapter.release();
        }
    }

    //PromoListView Interface
    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached; the presenter
        // uses it to open the repository.
        return getActivity();
    }

    @Override
    public void showPromos(List<NoteObjectInterface> promos) {
        // Replaces the whole list and redraws every row; a null list shows no rows.
        adapter.setItems(promos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showEmpty() {
    }

    @Override
    public void openPromo(Bundle args) {
        if (activityView != null) {
            activityView.openPromo(args);
        }
    }
}
