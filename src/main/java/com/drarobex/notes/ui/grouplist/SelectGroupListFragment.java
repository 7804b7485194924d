/*
 * Hosts the selection list. It inflates the screen and wires the toolbar back button, the go
 * button and the adapter's selection callback to a presenter, then starts the presenter with the
 * fragment arguments. The presenter drives the screen back through the SelectGroupListView
 * methods. Results and back or finish requests are passed on to the activity when it implements
 * SelectGroupListActivityView. onDestroy stops the presenter to cancel loading and release its
 * database.
 */
package com.drarobex.notes.ui.grouplist;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupListFragment extends Fragment implements SelectGroupListView {
    private SelectGroupListPresenter presenter;
    private SelectGroupListActivityView activityView;
    private Toolbar toolbar;
    private View rootView;
    private TextView titleView;
    private RecyclerView recyclerView;
    private SelectGroupListAdapter adapter;
    private TextView goButton;
    private Typeface typeface;
    private View snackbarContainer;
    /**
     * Must be set before onCreate. A non-null value selects the contact presenter and the
     * "allContacts" adapter mode; otherwise the group presenter is used.
     */
    public String filter = null;

    public static SelectGroupListFragment newInstance() {
        SelectGroupListFragment fragment = new SelectGroupListFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the callback interface gets no results; every
        // forwarding method checks activityView for null.
        if (activity instanceof SelectGroupListActivityView) {
            activityView = (SelectGroupListActivityView) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new ContactList(this);
        if (filter != null) {
            presenter = new ContactList(this);
        }else {
            presenter = new SelectGroupListPresenterImpl(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier call is detached from its old parent, so that it can be
        // reused if inflation fails below.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);

        }
        try {
            rootView = inflater.inflate(R.layout.fragment_select_group_list_layout, container, false);
        } catch (InflateException e) {
            // A failed inflation is rethrown only when there is no earlier view to fall back on.
            if (rootView == null) throw e;
        }

        typeface = TypefaceUtils.getTypeface(getContext(), 1);
        setupToolbar(rootView);

        //Hide Keyboard if already shown
        hideKeyboard();

        goButton = (TextView) rootView.findViewById(R.id.go_button);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirm();
            }
        });

        //Setup Recyclerview
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));
        snackbarContainer = rootView.findViewById(com.veldeto.smartparent.R.id.snackbar_container);

        // The adapter starts with no list and shows nothing until the presenter calls
        // showChannels.
        adapter = new SelectGroupListAdapter(getContext(), null);

        //Set adapter to show all Contacts if filter is not null
        if (filter != null) {
            adapter.mode = "allContacts";
        }

        recyclerView.setAdapter(adapter);
        // Row binds and clicks reach the presenter through this callback, which is how its
        // selected ids and title follow the list.
        adapter.setSelectCallback(new SelectGroupListAdapter.SelectCallback() {
            @Override
            public void onSelected(final String channelId) {
                presenter.select(channelId);
            }

            @Override
            public void onDeselected(final String channelId) {
                presenter.deselect(channelId);
            }
        });

        // start may call setTitle or onFinishRequested at once, so the toolbar title view and the
        // adapter must already exist at this point.
        presenter.start(getArguments());

        return rootView;
    }

    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when nothing has focus, so this call can throw; any
            // exception is logged and ignored.
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            UoloLogger.error("SelectGroupFragment", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null)
            presenter.stop();

        if (adapter != null) {
            adapter.releaseResources();
        }
    }

    private void setupToolbar(View rootView) {
        toolbar = (Toolbar) rootView.findViewById(com.veldeto.smartparent.R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.toolbar_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onBackPressed();
            }
        });
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which the presenters use to open their repositories.
        return getActivity();
    }

    @Override
    public void showChannels(List<Channel> channels) {
        // setChannels does not notify, so this refresh is what makes the rows appear.
        adapter.setChannels(channels);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void onBackRequested() {
        if (activityView != null) activityView.onBackRequested();
    }

    @Override
    public void onGroupsSelected(ArrayList<String> channelIds, ArrayList<String> channelNames) {
        if (activityView != null) {
            activityView.onGroupsSelected(channelIds, channelNames);
        }
    }


    @Override
    public void showToast(CharSequence message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFinishRequested() {
        if (activityView != null) activityView.onFinishRequested();
    }

}
