/*
 * Shows the name and code of a group that has just been created and offers done, back, copy and
 * invite actions. newInstance stores the title, code, flag and channel id in the arguments bundle,
 * onCreate reads them back and onViewCreated writes them into the views and wires the buttons. The
 * caller must register a ClickListener with setClickListener for done to report the channel id.
 * The invite action builds a plain-text share intent from the displayed title and code.
 */
package com.drarobex.notes.ui.creategroup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

public class GroupCreatedSuccessFragment extends Fragment {

    private static final String TAG = GroupCreatedSuccessFragment.class.getSimpleName().toUpperCase();
    TextView titleView, codeView, doneView;
    ImageView backButton;
    ImageView copyButton;
    ImageView inviteButton;
    String title, content;
    boolean forced;
    String channelId;

    /**
     * Not stored in the arguments, so a recreated fragment has no listener until the caller sets
     * one again.
     */
    ClickListener clickListener;

    static String getLogTag() {
        return TAG;
    }

    /**
     * The values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static GroupCreatedSuccessFragment newInstance(String title, String message, boolean forced, String channelId) {
        GroupCreatedSuccessFragment fragment = new GroupCreatedSuccessFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", message);
        args.putBoolean("forced", forced);
        args.putString("channelId", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments exist, which holds when the fragment is created through
        // newInstance.
        title = getArguments().getString("title");
        content = getArguments().getString("content");
        forced = getArguments().getBoolean("forced");
        channelId = getArguments().getString("channelId");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_group_created_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.tv_group_name);
        codeView = (TextView) view.findViewById(R.id.tv_group_code);
        doneView = (TextView) view.findViewById(R.id.tv_done);
        backButton = (ImageView) view.findViewById(com.drarobex.notes.commons.R.id.iv_back);
        copyButton = (ImageView) view.findViewById(R.id.group_code_view);
        inviteButton = (ImageView) view.findViewById(R.id.iv_invite_btn);

        titleView.setText(title);
        // The content argument is the group code, and it is also what the copy and invite actions
        // use.
        codeView.setText(content);

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, tapping done does nothing, not even navigating back.
                if (clickListener!=null){
                    clickListener.onDone(channelId, "GroupCreatedSuccess");
                    getActivity().onBackPressed();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyGroupCode();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    shareInvite();
                } catch (Exception e) {
                    UoloLogger.errorWithException(getLogTag(),"exception", e);
                    // Failures while sharing are logged locally and sent to Crashlytics instead of
                    // propagating out of the click handler.
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }

            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void copyGroupCode() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The group code is used as both the clip label and the copied text.
        ClipData clip = ClipData.newPlainText(content, content);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(),"Group code copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private String buildInviteSubject(){
        if (titleView.getText() == null) return "";
        return  "Invitation to join my group \""+titleView.getText()+"\" on Notes";
    }

    private String buildInviteText() {
        if (titleView.getText() == null) return "";
        // Combines the displayed group title and code into the message, then appends a download
        // line and a second line that repeats the code for joining.
        String text = "Hi!\n" +
                "I have started using Notes Messaging App on my Android.\n" +
                "It allows me to share text notes, checklists, images, pdf, voice and events instantly." +
                "I will be sharing important announcements using this app. You can join my group \"" + titleView.getText()+
                "\" using the group code: " + codeView.getText() +
                ".\n";
        String joinText = "\nOnce you have downloaded the app and logged in, join my group using this code: " + codeView.getText() +
                ".\n";
        return text + "\nDownload android app at: http://notes-app.example/download \n" + joinText;
    }

    public void shareInvite() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildInviteText());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildInviteSubject());
        shareIntent.setType("text/plain");
        // The chooser lets the user pick which app sends the invite, with the subject set from
        // buildInviteSubject.
        startActivity(Intent.createChooser(shareIntent, "Invite via"));
    }

    public interface ClickListener {
        void onDone(String channelId, String source);
    }
}
