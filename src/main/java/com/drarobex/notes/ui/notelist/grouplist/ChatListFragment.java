/*
 * A chat-tab variant of the group list fragment. It swaps in ChatListPresenterImpl during onCreate
 * and reuses the parent's layout and adapter. It then hides the send-message button and shows the
 * chatbot button only when NoteUtils reports the chatbot enabled. It reports the "CHAT" screen to
 * Firebase Analytics once it becomes visible.
 */
package com.drarobex.notes.ui.notelist.grouplist;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;

public class ChatListFragment extends GroupListFragment {

    public static ChatListFragment newChatInstance() {
        return new ChatListFragment();
    }

    @Override
    protected void setupPresenter() {
        Log.i("ChatListFragment", "setup ChatListPresenter");
        // Called from GroupListFragment.onCreate, so the chat presenter is in place before the
        // parent's onCreateView calls loadArguments on it.
        presenter = new ChatListPresenterImpl(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout, builds the adapter and hides the chatbot button; the
        // returned view is the same object as the rootView field used below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ImageView sendMessageButton = (ImageView) this.rootView.findViewById(R.id.fab_send_msg_btn);
        sendMessageButton.setVisibility(View.GONE);
        // the chatbot button shows on the chats tab when the login enabled the chatbot
        if (NoteUtils.isChatbotEnabled(App.getInstance())) {
            this.rootView.findViewById(R.id.notes_chatbot_fab).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The screen is logged only while attached, since getContext here returns the activity.
        if (isVisibleToUser && getActivity() != null) {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "CHAT",getClass().getSimpleName());
        }
    }
}
