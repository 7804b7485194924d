/*
 * Builds group invitation content and the intents that send it. start validates the launch extras,
 * loads the channel by its "group_id" through ChannelRepository, and pushes its name and unique
 * code to the view. If any step fails, the view is told to show an error and exit, and channel
 * stays null. Each later action reads that cached channel: the text builders return empty strings
 * and the copy actions do nothing while it is null. Every intent goes to the view's openIntent
 * rather than being started here.
 */
package com.drarobex.notes.ui.invite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * Presenter for the group invitation screen
 */
public class GroupInvitationPresenterImpl implements GroupInvitationPresenter {
    // view elements
    private GroupInvitationView groupInvitationView;
    /**
     * Used for the package manager, clipboard, resources and the repository; the activity passes
     * itself.
     */
    private Context context;

    // channel details
    private String group_id;
    private ChannelRepository channelRepository;
    /**
     * Stays null until start succeeds; every text builder and copy action checks it.
     */
    private Channel channel;

    // message details
    private String share_message;
    private int spanned_color;

    // tag
    private String TAG = "Group Invitation Activity";

    /**
     * The screen hit, sent through showError with TAG as the screen name, and showProgress both
     * happen at construction, before start and before the host has set its layout.
     */
    public GroupInvitationPresenterImpl(GroupInvitationView groupInvitationView, Context context) {
        this.context = context;
        this.groupInvitationView = groupInvitationView;

        // show progress view
        this.groupInvitationView.showError(TAG);
        this.groupInvitationView.showProgress();
    }

    /**
     * Three guards run in order: missing extras, a missing "group_id" string, then no channel with
     * that id. For example, extras without "group_id" stop at the second guard with
     * showErrorAndExit, and nothing reaches setDescription or setGroupCode.
     */
    @Override
    public void start(Bundle extras) {
        // get arguments
        if(extras == null) {
            groupInvitationView.showErrorAndExit();
            return;
        }

        // get group id
        group_id = extras.getString("group_id");
        if(group_id == null) {
            groupInvitationView.showErrorAndExit();
            return;
        }

        // fetch group
        channelRepository = new ChannelRepository(context);
        // A new repository is created on each start call, and the lookup result decides whether
        // the screen can continue.
        channel = channelRepository.getChannelById(group_id);
        if(channel == null) {
            groupInvitationView.showErrorAndExit();
            return;
        }

        // create to invite string
        share_message = "Invite Parents and Students to join\n";

        // get spannable color
        spanned_color = context.getResources().getColor(R.color.green_primary);

        // set channel name
        SpannableStringBuilder ssb = new SpannableStringBuilder(channel.name);
        // No spans are applied, so the description shows the channel name as plain text.
        groupInvitationView.setDescription(ssb);

        // set group code
        groupInvitationView.setGroupCode(channel.unique_code);
    }

    /**
     * fetches message body
     */
    private String getMessageBody() {
        // Shared by WhatsApp, email, the generic share and copied instructions; the group code
        // appears twice, once with the group name and once after the download line.
        if(channel == null) {
            return "";
        }
        String body = "";
        body += "Hi!\nI have started using Notes Messaging App on my Android.\n";

        body += "It allows me to share text notes, checklists, images, pdf, voice and events instantly.";
        body += "I will be sharing important announcements using this app. ";
        body += "You can join my group \"" + channel.name + "\" using the group code: " + channel.unique_code + ".\n";

        body += "\nDownload android app at: http://download.example/app \n";

        body += "\nOnce you have downloaded the app and logged in, join my group using this code: " + channel.unique_code + ".\n";

        return body;
    }

    /**
     * fetches message for SMS body
     */
    private String getSmsBody() {
        // Shorter than getMessageBody, with no greeting and the code given once; only inviteViaSms
        // uses it.
        if(channel == null) {
            return "";
        }
        String body = "";

        body += "I have started using Notes App to share notes, images and events instantly.";
        body += "I will be sharing important announcements using this app. ";
        body += "You can join my group \"" + channel.name + "\" using the group code: " + channel.unique_code + ".\n";

        body += "\nDownload android app at: http://download.example/app \n";
        return body;
    }

    /**
     * fetches message subject
     */
    private String getMessageSubject() {
        // Used as EXTRA_SUBJECT by both the email and the generic share intents.
        if(channel == null) {
            return "";
        }
        return "Invitation to join my group \"" + channel.name + "\" on Notes";
    }


    @Override
    public void inviteViaWhatsApp() {

        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the only check made here.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            UoloLogger.errorWithException("GroupInvitationPresenter", "NameNotFoundException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            groupInvitationView.showMessage("WhatsApp not found on your device.");
            // With WhatsApp absent, the user sees a message and falls through to the generic share
            // chooser carrying the same body.
            shareInvite();
            return;
        }

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, getMessageBody());
        whatsappIntent.setType("text/plain");
        // setPackage limits the send to WhatsApp, while the view still wraps it in a chooser.
        whatsappIntent.setPackage("com.whatsapp");

        groupInvitationView.openIntent(whatsappIntent);
    }

    @Override
    public void inviteViaEmail() {
        // ACTION_SENDTO with a mailto URI and an empty address targets email apps only and leaves
        // the recipient for the user to fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getMessageSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getMessageBody());

        groupInvitationView.openIntent(emailIntent);
    }

    @Override
    public void inviteViaSms() {
        // fetch the message
        String smsBody = getSmsBody();

        Intent sendIntent;

        // KitKat and later reach SMS apps through SENDTO with an empty smsto: URI, and older
        // releases use VIEW with the legacy MMS/SMS type; both carry the text in the "sms_body"
        // extra.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("smsto:"));
            sendIntent.putExtra("sms_body", smsBody);
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", smsBody);
        }

        groupInvitationView.openIntent(sendIntent);
    }

    @Override
    public void shareInvite() {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.putExtra(Intent.EXTRA_TEXT, getMessageBody());
        share_intent.putExtra(Intent.EXTRA_SUBJECT, getMessageSubject());
        share_intent.setType("text/plain");

        groupInvitationView.openIntent(share_intent);
    }

    @Override
    public void copyGroupCode() {
        if(channel == null) {
            // Before start succeeds there is no code to copy, so the tap is silently ignored.
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The code serves as both the clip label and its text.
        ClipData clip = ClipData.newPlainText(channel.unique_code, channel.unique_code);
        clipboard.setPrimaryClip(clip);
        groupInvitationView.showMessage("Group Code Copied To Clipboard");
    }

    @Override
    public void copyInstructions() {
        if(channel == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The whole message body is used as both the clip label and the clip text.
        ClipData clip = ClipData.newPlainText(getMessageBody(), getMessageBody());
        clipboard.setPrimaryClip(clip);
        groupInvitationView.showMessage("Instructions Copied To Clipboard");
    }


}
