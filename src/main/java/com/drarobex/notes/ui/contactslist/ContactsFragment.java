/*
 * Shows a sticky-header contacts list driven by a ContactsListPresenterImpl. onCreateView builds
 * the views, the adapter and the header decoration, creates a new presenter and hands it the
 * fragment arguments; onStart then asks it to load contacts each time the fragment starts. The
 * presenter answers through the ContactsListView methods, which update the adapter and the header
 * cache. Header taps, from the decoration or the adapter, pass the header position and its child
 * count to the presenter. The go button sends the selection to filterContacts, removes the
 * fragment, presses back and reports status 1 to the host.
 */
package com.drarobex.notes.ui.contactslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.List;
import java.util.Objects;

public class ContactsFragment extends Fragment implements ContactsListView {

    private ContactsListPresenter presenter;
    private RecyclerView recyclerView;
    private ContactsStickyAdapter adapter;
    private TextView emptyText;
    private ContactsListActivityView activityView;
    Activity activity;
    View rootView;
    StickyRecyclerHeadersDecoration headerDecoration;
    public FloatingActionButton fab;
    TextView goButton;
    private OnMessageSentListener messageSentListener;
    /**
     * Space-separated user ids, each preceded by a space, for example " 7 12"; showContacts only
     * appends to it, so ids from earlier loads stay.
     */
    String selectedIds = "";

    public interface OnMessageSentListener {
        void onMessageSent(int status);
    }

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof ContactsListActivityView) {
            activityView = (ContactsListActivityView) activity;
        }
        // This cast has no instanceof check, so a host that does not implement
        // OnMessageSentListener fails here with ClassCastException, while activityView above stays
        // null for such hosts.
        messageSentListener = (OnMessageSentListener) activity;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A rootView from an earlier onCreateView may still sit in its old parent; detaching it
        // lets it be reused if the inflation below fails.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.activity_contacts_layout, container, false);
        } catch (InflateException e) {
            // The InflateException is rethrown only when there is no earlier view to fall back on.
            if (rootView == null) throw e;
        }

        ImageView back = rootView.findViewById(com.drarobex.notes.commons.R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(getActivity()).onBackPressed();
            }
        });
        goButton = rootView.findViewById(R.id.go_button_group);
        fab = rootView.findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the number of parts split from selectedIds; " 7 12" gives 3, since the
                // leading space yields an empty first part.
                UoloLogger.info("ppp", (selectedIds.split(" ").length + " "));
                // filterContacts gets the adapter's selection together with every id gathered in
                // showContacts, before the fragment removes itself.
                presenter.filterContacts(adapter.getSelectedIds(), selectedIds);

                Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().remove(ContactsFragment.this).commit();
                getActivity().onBackPressed();
                // Status 1 reaches the host only after the removal is committed and back has been
                // pressed.
                messageSentListener.onMessageSent(1);
            }
        });

        recyclerView = rootView.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));

        // The adapter starts with no contacts; showContacts supplies them once the presenter has
        // loaded.
        adapter = new ContactsStickyAdapter(getContext(), null, goButton, getActivity());
        recyclerView.setAdapter(adapter);

        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        // Only full data changes reach onChanged, so the range inserts and removals from showRange
        // and notifyRangeRemoved leave the header cache as it is until hideProgress clears it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                UoloLogger.info("ContactsFragment", "RecyclerView.AdapterDataObserver onChanged");
                headerDecoration.invalidateHeaders();
            }
        });

        final StickyRecyclerHeadersTouchListener listener = new StickyRecyclerHeadersTouchListener(recyclerView, headerDecoration);
        listener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View header, int headerPosition, long id) {
                UoloLogger.info("ContactsFragment", "header click: " + headerPosition);
                // The second argument here is the header's child count, looked up the same way
                // as in onHeaderClick.
                String parentTitle = adapter.getContacts().get(headerPosition).subtitle;
                int childrenSize = 0;
                // A title missing from channelCounts counts as zero children.
                if (adapter.channelCounts.containsKey(parentTitle))
                    childrenSize = adapter.channelCounts.get(parentTitle);
                presenter.onItemMoved(headerPosition, childrenSize);
            }
        });
        recyclerView.addOnItemTouchListener(listener);

        emptyText = rootView.findViewById(R.id.no_contacts_textview);
        emptyText.setText("Loading Your Contacts");
        // The list stays hidden behind the loading text until showContacts chooses which of the
        // two to show.
        recyclerView.setVisibility(View.GONE);

        // A presenter from an earlier onCreateView is detached so it stops calling into this
        // fragment before its replacement is made.
        if (presenter != null) presenter.detachView();
        presenter = new ContactsListPresenterImpl(this);
        presenter.loadFromExtras(getArguments());

        adapter.setClickCallback(new ContactsStickyAdapter.ClickCallback() {
            @Override
            public void onHeaderClick(int position) {
                String parentTitle = adapter.getContacts().get(position).subtitle;
                int childrenSize = 0;
                if (adapter.channelCounts.containsKey(parentTitle))
                    childrenSize = adapter.channelCounts.get(parentTitle);
                presenter.onItemMoved(position, childrenSize);
            }

            @Override
            public void onFooterClick() {
                // A footer tap only refreshes the sticky headers.
                hideProgress();
            }

            @Override
            public void onContactClick(int position) {
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        UoloLogger.info("contact ", "onStart");
        super.onStart();
        // The presenter is set in onCreateView, which runs before onStart, so contacts reload on
        // every start and the adapter's selection is then cleared.
        if (presenter != null) {
            presenter.loadContacts();
        }
        adapter.clearSelection();
    }

    @Override
    public void onStop() {
        UoloLogger.info("contact ", "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
        // adapter is null if the view was never created.
        if (adapter != null) {
            adapter.onSelectionChanged();
        }
    }

    @Override
    public void showContacts(List<ContactItem> items) {
        // A null or empty list replaces the loading text with the no-contacts text and keeps the
        // list hidden.
        if (items != null && items.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.no_contacts_string);
            recyclerView.setVisibility(View.GONE);
        }
        if (items != null) {
            for (ContactItem contactItem : items) {
                if (contactItem.children != null) {
                    for (ContactItem contactItemChild : contactItem.children) {
                        // The trailing space makes the lookup match whole ids: in " 7 12", id 12
                        // finds " 12 " and is skipped, while id 1 finds no " 1 " and is appended,
                        // giving " 7 12 1". Children are gathered before the item's own user.
                        if (contactItemChild.user != null && (selectedIds + " ").indexOf(" " + contactItemChild.user.id + " ") < 0) {
                            selectedIds = selectedIds + " " + contactItemChild.user.id;
                        }
                    }
                }
                if (contactItem.user != null && (selectedIds + " ").indexOf(" " + contactItem.user.id + " ") < 0) {
                    selectedIds = selectedIds + " " + contactItem.user.id;
                }
            }
        }
        // The contacts are replaced and a full notify follows, which also fires the observer that
        // clears the header cache.
        adapter.setContacts(items);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void showRange(int start, int count) {
        adapter.notifyItemRangeInserted(start, count);
    }

    @Override
    public void notifyRangeRemoved(int start, int count) {
        adapter.notifyItemRangeRemoved(start, count);
    }

    @Override
    public void hideProgress() {
        UoloLogger.info("ContactsFragment", "invalidateHeader");
        headerDecoration.invalidateHeaders();
    }

    @Override
    public void notifyItemChanged(int resId) {
        // resId is a row position passed straight to the adapter.
        adapter.notifyItemChanged(resId);
    }

    @Override
    public void showError() {

    }

    @Override
    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so it is null while the fragment is detached; the adapter and
        // the Firebase call get their context from here.
        return getActivity();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Hosts that do not implement ContactsListActivityView get nothing, and ContactsActivity
        // forwards the bundle to GroupChannelActivity.
        if (activityView != null) {
            UoloLogger.info("openContactListChat ", "Reached Here ");
            activityView.processExtras(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The screen is reported to Firebase Analytics only when it becomes visible while
        // attached, since getContext returns null otherwise.
        if (isVisibleToUser && getActivity() != null) {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Contacts", "Contacts");
        }
    }
}
