/*
 * Receives content shared into the app, lists the channels the user can post to, and hands the
 * shared payload to a note editor for the chosen channel. onCreate passes control to the
 * presenter. The presenter resolves the user and calls showLayout, which inflates the screen and
 * wires the list and toolbar. Later it installs the channel adapter. A channel tap comes back
 * through launchShareEditor with a note type, which picks the editor activity, copies the matching
 * extras from the incoming intent, starts the editor and closes this screen.
 */
package com.drarobex.notes.ui.share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.veldeto.smartparent.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;
import com.drarobex.notes.ui.createnote.CreateCheckListViewGroupActivity;
import com.drarobex.notes.ui.createnote.CreateImageNoteActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.ui.createnote.CreateRSVPNoteActivity;
import com.drarobex.notes.ui.createnote.CreateVoiceNoteActivity;
import com.drarobex.notes.vidcomprnupload.ui.CreateVideoNoteActivity;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import jp.wasabeef.recyclerview.animators.OvershootInRightAnimator;

public class SharedContentReceiverActivity extends BaseActivity implements SharedContentReceiverView {
    private Typeface boldTypeface;
    private Typeface lightTypeface;
    private SharedContentReceiverPresenter presenter;
    /**
     * Stays null until showLayout runs; setChannelAdapter relies on that to report whether the
     * adapter could be set, and the permission-denied snackbar anchors on it.
     */
    private RecyclerView chatRecyclerView;
    private TextView noGroupTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Light.ttf");
        // The presenter is created before any layout is set; its onCreate decides whether
        // showLayout is ever called or the user is sent to login instead.
        presenter = new SharedContentReceiverPresenterImpl(this, getApplicationContext());
        presenter.onCreate(savedInstanceState);
    }

    /**
     * Acts only when the inflated layout contains a toolbar; the title is cleared and the home
     * button becomes a back arrow, which onOptionsItemSelected maps to onBackPressed.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleTextView = toolbar.findViewById(R.id.toolbar_title_textview);
            TextView subTitleTextView = toolbar.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.toolbar_subtitle_textview);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_back_new_grey);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Note types passed in follow the presenter's mapping (1 text, 3 image, 8 video, 7 document);
     * other cases such as 2, 4, 6 and 10 are reached only through a "notetype" extra on the
     * incoming intent.
     */
    @Override
    public void launchShareEditor(final Channel channel, final int noteType) {
        // Without write access to external storage the screen shows a long toast and closes at
        // once, so the channel pick is dropped and no editor is launched.
        if(!hasStoragePermission()) {
            for(int i = 0; i < 2; i++){
                Toast.makeText(this, "To share media, please allow storage permission from your device settings", Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }
        // When the permission is already held, Dexter reports it through the listener, so the
        // editor is started from onPermissionGranted rather than directly here.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent;
                        // The incoming share action is carried into the editor intent at the end,
                        // possibly rewritten first by the image, video and attachment cases.
                        String action = getIntent().getAction();
                        // an explicit note type in the incoming intent wins over the one derived from the mime type
                        int type = getIntent().hasExtra("notetype") ? getIntent().getIntExtra("notetype", 1) : noteType;

                        // For example, a shared image/png arrives as type 3 and opens the image
                        // editor with the stream Uri, while a notetype extra of 6 opens the voice
                        // editor whatever the mime type.
                        switch (type) {
                            case 1://text
                                intent = new Intent(SharedContentReceiverActivity.this, CreateNoteActivity.class);
                                break;
                            case 2://checklist
                                intent = new Intent(SharedContentReceiverActivity.this, CreateCheckListViewGroupActivity.class);
                                break;
                            case 3://image
                                intent = new Intent(SharedContentReceiverActivity.this, CreateImageNoteActivity.class);
                                // Intents started from inside the app may have no action; treating
                                // them as ACTION_SEND keeps the equals calls below from throwing
                                // and forwards a single stream.
                                if (action == null) {
                                    action = Intent.ACTION_SEND;
                                }

                                // ACTION_SEND carries one Uri as a Parcelable, while
                                // ACTION_SEND_MULTIPLE carries an ArrayList of them under the same
                                // key, so each is read with the matching getter.
                                if (action.equals(Intent.ACTION_SEND)) {
                                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                                    intent.putExtra("haswm", getIntent().getBooleanExtra("haswm", false));
                                } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                                    intent.putExtra(Intent.EXTRA_STREAM, getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
                                }

                                break;
                            case 4://rsvp
                                intent = new Intent(SharedContentReceiverActivity.this, CreateRSVPNoteActivity.class);
                                break;
                            case 6://voice
                                intent = new Intent(SharedContentReceiverActivity.this, CreateVoiceNoteActivity.class);
                                // getExtras() is dereferenced directly, so this case needs the
                                // incoming intent to carry extras.
                                intent.putExtra("mmpath_local", getIntent().getExtras().getString("mmpath_local"));
                                break;
                            case 8:
                                intent = new Intent(SharedContentReceiverActivity.this, CreateVideoNoteActivity.class);
                                if (action == null) {
                                    action = Intent.ACTION_SEND;
                                }
                                // Unlike the image case, a multi-item video share forwards no
                                // stream.
                                if (action.equals(Intent.ACTION_SEND)) {
                                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                                    intent.putExtra("haswm", getIntent().getBooleanExtra("haswm", false));
                                }
                                break;
                            case 7:
                            case 10:
                                intent = new Intent(SharedContentReceiverActivity.this, CreateAttachmentActivity.class);
                                // A local file path takes precedence; otherwise the share is
                                // treated as a single-stream ACTION_SEND, replacing whatever
                                // action arrived.
                                if (getIntent().getExtras() != null && getIntent().hasExtra("mmpath_local"))
                                    intent.putExtra("mmpath_local", getIntent().getExtras().getString("mmpath_local"));
                                else {
                                    action = Intent.ACTION_SEND;
                                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                                }
                                intent.putExtra("haswm", getIntent().getBooleanExtra("haswm", false));
                                break;
                            default:
                                intent = new Intent(SharedContentReceiverActivity.this, CreateNoteActivity.class);
                        }
                        // Every editor gets the target channel, the user id, and the shared text
                        // and subject, which are null when the sender supplied none.
                        intent.setAction(action);
                        intent.putExtra("channel_id", channel.id);
                        intent.putExtra("user_id", presenter.getCurrentUserId());
                        intent.putExtra("message", getSharedText());
                        intent.putExtra("title", getSharedSubject());
                        UoloLogger.debug("TextReceiverActivity", "user_id " + presenter.getCurrentUserId());
                        startActivity(intent);
                        // Finishing takes this picker off the back stack, so Back from the editor
                        // does not return here.
                        finish();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // The snackbar stays until dismissed and offers a shortcut to this app's
                        // page in system settings.
                        Snackbar snackbar = Snackbar.make(chatRecyclerView, com.drarobex.dave.baba.vidyalaya.R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openAppSettings(v);
                            }
                        });
                        snackbar.show();
                    }

                    private void openAppSettings(View v) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package-scheme Uri selects this app's own details page.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 1000);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                    }
                }).check();

    }

    /**
     * Checks the permission held by this process or its caller; it gates the flow before Dexter is
     * consulted.
     */
    private boolean hasStoragePermission() {
        return checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from the presenter's main-thread handler; returns false and drops the adapter if
     * showLayout has not yet created the list, otherwise the adapter is set through runOnUiThread.
     */
    @Override
    public boolean setChannelAdapter(final NoteChannelRecyclerAdapter adapter) {
        if (chatRecyclerView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatRecyclerView.setAdapter(adapter);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Prefers a user id passed by the launching intent; the presenter falls back to stored
     * preferences when this is null or empty.
     */
    @Override
    public String getLoggedInUserId() {
        return getIntent().getStringExtra("user_id");
    }

    @Override
    public void redirectToLogin() {
        // The login screen is started after a 310 ms delay on the main looper and this screen then
        // finishes; the presenter returns right after calling this, so nothing else loads
        // meanwhile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SharedContentReceiverActivity.this, LoginMainActivity.class);
                SharedContentReceiverActivity.this.startActivity(intent);
                SharedContentReceiverActivity.this.finish();
            }
        }, 310);
    }

    @Override
    public void showLayout(int layoutId) {
        // Order matters: the views must be inflated before initChatRecyclerView and setupToolbar
        // look them up.
        setContentView(layoutId);
        initChatRecyclerView();
        setupToolbar();
    }

    private void initChatRecyclerView() {
        noGroupTextView = (TextView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.no_group_textview);
        // The empty-state message starts hidden and is revealed only by showEmptyState.
        noGroupTextView.setVisibility(View.GONE);
        chatRecyclerView = (RecyclerView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.chat_recyclerview);
        chatRecyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        chatRecyclerView.setItemAnimator(new OvershootInRightAnimator());
    }

    /**
     * Text and subject of a plain-text share; both are forwarded to every editor.
     */
    public String getSharedText() {
        return getIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    public String getSharedSubject() {
        return getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Override
    public String getMimeType() {
        // The presenter maps the prefix of this mime type to a note type on each channel tap.
        return getIntent().getType();
    }

    @Override
    public void showEmptyState() {
        chatRecyclerView.setVisibility(View.GONE);
        noGroupTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }
}
