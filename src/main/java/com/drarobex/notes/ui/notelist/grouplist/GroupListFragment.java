/*
 * Shows the user's channels in a RecyclerView and forwards user actions to a GroupListPresenter,
 * which calls back through the GroupListView methods to fill the list, show snackbars and remove
 * groups. The presenter is created in onCreate via the overridable setupPresenter, or earlier by
 * attachApplication. It is registered in onStart, unregistered in onStop and destroyed in
 * onDestroy. onCreateView detaches any earlier root view, inflates the layout, wires the adapter,
 * click handlers and, only for this exact class, swipe-to-delete, then has the presenter load the
 * fragment arguments. Exiting a group goes to the presenter, and removing one goes to the
 * DeleteGroup listener set by the host.
 */
package com.drarobex.notes.ui.notelist.grouplist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.chatbot.ui.chatbotactivity.ChatbotActivity;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.utils.SwipeHelper;
import com.drarobex.notes.views.CustomLinearLayoutManager;
import com.drarobex.notes.views.VoiceView;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends Fragment implements GroupListView {
    /**
     * Assigned by setupPresenter or attachApplication; subclasses supply their own by overriding
     * setupPresenter.
     */
    protected GroupListPresenter presenter;
    private NoteChannelRecyclerAdapter adapter;
    /**
     * Package-private and kept across onCreateView calls so an earlier view can be detached and,
     * if inflation fails, reused; ChatListFragment reads it directly.
     */
    View rootView;
    private View snackbarContainer;
    private RelativeLayout rootLayout;
    private RecyclerView recyclerView;
    private TextView noGroupTextView;
    private TextView noGroupsFoundTextView;
    /**
     * Set by the host through setDeleteGroupListener; removeGroup logs rather than throws if the
     * call fails.
     */
    private DeleteGroup deleteGroupListener;
    private ImageView sendMsgButton;
    private FloatingActionButton chatbotFab;

    public static GroupListFragment newInstance() {
        return new GroupListFragment();
    }

    public void setDeleteGroupListener(DeleteGroup deleteGroupListener) {
        this.deleteGroupListener = deleteGroupListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UoloLogger.info("GroupListFragment", "onCreate");
        // Runs before onCreateView, which calls presenter.loadArguments, so the presenter exists
        // by then.
        setupPresenter();

    }

    @Override
    public void onStart() {
        super.onStart();
        UoloLogger.debug("GroupListFragment", "clearing EOD notification...");
        UoloLogger.info("GroupListFragment", "onStart");
        if (null != presenter) {
            presenter.register();
        }
    }

    /**
     * Called once from onCreate; overriding it is how a subclass substitutes its presenter.
     */
    protected void setupPresenter() {
        presenter = new GroupListPresenterImpl(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UoloLogger.info("GroupListFragment", "onCreateView");
        /**
         * Inflate the layout for this fragment
         */
        if (rootView != null) {
            // A view kept from an earlier call may still be attached to the old container;
            // removing it stops the view from having two parents.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_group_list_layout, container, false);
        } catch (InflateException e) {
            /** Keep the previous root view if inflation fails. */
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.chat_recyclerview);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity()));
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
        snackbarContainer = rootView.findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        noGroupTextView = (TextView) rootView.findViewById(R.id.no_group_textview);
        noGroupsFoundTextView = (TextView) rootView.findViewById(R.id.no_groups_found_textview);
        // Both empty-state labels start hidden; showChannels reveals noGroupTextView when it gets
        // no channels.
        noGroupTextView.setVisibility(View.INVISIBLE);
        noGroupsFoundTextView.setVisibility(View.INVISIBLE);
        sendMsgButton = (ImageView) rootView.findViewById(R.id.fab_send_msg_btn);
        // The list stays hidden until showChannels receives at least one channel.
        recyclerView.setVisibility(View.GONE);

        // Starts with an empty list; showChannels later hands it the presenter's channels.
        adapter = new NoteChannelRecyclerAdapter(getActivity(), R.layout.note_channel_object_layout,
                new ArrayList<Channel>(), GroupListFragment.this);
        recyclerView.setAdapter(adapter);
        // Needs the presenter from onCreate or attachApplication. It gets the arguments that
        // storeChannelIds may have updated.
        presenter.loadArguments(getArguments());
        // A click maps the adapter position back to its Channel and lets the presenter open it.
        adapter.setItemCallback(new NoteChannelRecyclerAdapter.ItemCallback() {
            @Override
            public void onItemClick(View view, int position) {
                Channel channel = adapter.getChannel(position);
                presenter.openChannel(channel);



            }
        });
        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a NoteListActivity host can open the composer; under any other host the
                // click does nothing.
                if (getActivity() instanceof NoteListActivity){
                    ((NoteListActivity)getActivity()).openComposeMessage();
                }
            }
        });

        // Exact class comparison, so subclasses such as ChatListFragment get no swipe-to-delete.
        if (getClass() == GroupListFragment.class) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeHelper(getActivity(), recyclerView) {
                int deleteIconRes = R.drawable.ic_delete_white;
                // Decoded once per helper instance rather than once per swiped row.
                Bitmap deleteIcon = VoiceView.decodeDrawableToBitmap(getContext(), R.drawable.ic_delete_red_round);

                @Override
                public void createUnderlayButtons(RecyclerView.ViewHolder viewHolder, final List<UnderlayButton> underlayButtons) {
                    // Each swiped row gets one unlabelled underlay button with the red round
                    // delete icon on grey; tapping it asks the adapter to confirm deleting the
                    // channel at that position.
                    underlayButtons.add(new SwipeHelper.UnderlayButton(
                            "", deleteIcon, Color.parseColor("#888888"),
                            new SwipeHelper.UnderlayButtonClickListener() {
                                @Override
                                public void onUnderlayButtonClick(int position) {
                                    adapter.confirmDeleteChannel(position);

                                }
                            }
                    ));
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
            UoloLogger.info("GroupListFragment", "ClassName:: " + getClass().getName());
        } else {
            UoloLogger.info("GroupListFragment", "ClassName:: " + getClass().getName());
        }

        // The chatbot button is always hidden here; ChatListFragment shows it again after this
        // returns when the chatbot is enabled.
        initChatbotFab(rootView);
        hideChatbotFab();

        return rootView;
    }

    /**
     * The null check covers calls made before onCreateView has found the button.
     */
    public void hideSendButton() {
        if (sendMsgButton != null)
            sendMsgButton.setVisibility(View.GONE);
    }

    public void showSendButton() {
        if (sendMsgButton != null)
            sendMsgButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        UoloLogger.info("GroupListFragment", "onStop");
        if (null != presenter) {
            presenter.unregister();
        }
    }


    /**
     * Must run after inflation, because it reads the button from the given view; hideChatbotFab
     * depends on the field set here.
     */
    public void initChatbotFab(View view) {
        chatbotFab = (FloatingActionButton) view.findViewById(R.id.notes_chatbot_fab);
        chatbotFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chatbotIntent = new Intent(getContext(), ChatbotActivity.class);
                getContext().startActivity(chatbotIntent);
            }
        });
    }

    @SuppressLint("RestrictedApi")
    public void hideChatbotFab() {
        chatbotFab.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        super.onPause();
        UoloLogger.info("GroupListFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        UoloLogger.info("GroupListFragment", "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UoloLogger.info("GroupListFragment", "onDestroy");
        // The presenter is torn down first, then the adapter's channel list is emptied.
        if (null != presenter)
            presenter.destroy();
        if (null != adapter)
            adapter.clearChannels();
    }

    /**
     * Returns the host activity, so it is null while the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void showChannels(List<Channel> channels) {
        // Null and empty lists are treated alike: for zero channels the empty label shows and the
        // RecyclerView is hidden.
        if (channels == null || channels.size() <= 0) {
            noGroupTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noGroupTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (adapter != null) {
            // The list reaches the adapter even when null or empty, is sorted by latest note, and
            // is then redrawn in full.
            adapter.setChannels(channels);
            adapter.sortByLatestNote();
            adapter.notifyDataSetChanged();
        } else {
            // The adapter is null only before onCreateView has run, so the empty state is shown.
            noGroupTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void highlightChannel(String id) {
        // Null ids are ignored; any other id goes to the adapter's validateQuery.
        if (adapter != null && id != null)
            adapter.validateQuery(id);
    }

    @Override
    public void storeChannelIds(Bundle state) {
        // Copies the channelIds list into this fragment's arguments so the next onCreateView's
        // loadArguments sees it; arguments must already be set on the fragment.
        getArguments().putStringArrayList("channelIds", state.getStringArrayList("channelIds"));
    }

    @Override
    public int getUnreadCount() {
        UoloLogger.info("GroupListFragment", "get unraed count");
        // Returns 0 when no presenter exists yet, for example before onCreate or
        // attachApplication.
        if (null == presenter) {
            UoloLogger.error("GroupListFragment", "presenter is null");
            return 0;
        } else {
            return presenter.getUnreadCount();
        }
    }

    public void hideNoGroupsFound() {
        UoloLogger.info("GroupListFragment", "hideNoGroupsFoundTextView");
        if (noGroupsFoundTextView != null)
            noGroupsFoundTextView.setVisibility(View.GONE);
    }

    public void showSnackbar(String message) {
        // API 26 and up uses the Material Snackbar on snackbarContainer; older releases use the
        // SnackBar library on rootLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
        } else {
            new SnackBar.Builder(getContext(), rootLayout)
                    .withMessage(message)
                    .show();
        }
    }

    @Override
    public void showSnackBar(final String message, SnackBar.OnMessageClickListener clickListener,
                             String uid) {
        // Without a click listener this falls back to a plain message with no Undo; otherwise the
        // presenter supplies the visibility listener for this uid.
        if (clickListener == null)
            showSnackbar(message);
        else
            new SnackBar.Builder(getContext(), snackbarContainer)
                    .withMessage(message)
                    .withActionMessage("Undo")
                    .withOnClickListener(clickListener)
                    .withStyle(SnackBar.Style.DEFAULT)
                    .withVisibilityChangeListener(presenter.getVisibilityListener(uid))
                    .show();
    }

    @Override
    public void showUndoSnackBar(final String message, View.OnClickListener clickListener, String uid) {
        // Same fallback as showSnackBar; with a listener, the Material bar gets a white Undo
        // action and the presenter's callback for this uid.
        if (clickListener == null)
            showSnackbar(message);
        else
            Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT)
                    .setAction("Undo", clickListener)
                    .setActionTextColor(Color.WHITE)
                    .addCallback(presenter.getUndoCallback(uid))
                    .show();
    }

    @Override
    public void confirmExitGroup(Channel channel) {
        // Exiting a group is handed to the presenter with the channel's name and id.
        presenter.deleteChannel(channel.name, channel.id);
    }

    @Override
    public void undoDelete() {
        // Asks the adapter to undo its last channel removal.
        adapter.undoRemoveChannel();
    }

    @Override
    public void removeGroup(String id) {
        try {
            // Any exception from the listener, including one raised when none was set, is logged
            // at info level instead of propagating.
            deleteGroupListener.deleteGroup(id);
        } catch (Exception e) {
            UoloLogger.info("GroupListFragment", e.toString());
        }
    }

    public void clearChannels() {
        this.adapter.syncChannels();
    }

    /**
     * Can run before onCreate; it creates a default presenter if none exists so the application
     * can be stored, and onCreate then calls setupPresenter, which assigns a new one.
     */
    public void attachApplication(Application application) {
        if (null == presenter) {
            presenter = new GroupListPresenterImpl(this);
        }
        presenter.setApplication(application);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            // Same visibility check as the chat subclass, but logs the "INBOX" screen.
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "INBOX",getClass().getSimpleName());
        }
    }

    /**
     * Implemented by the host; removeGroup passes it the id of the channel to delete.
     */
    public interface DeleteGroup {
        void deleteGroup(String channelId);
    }

}
