/*
 * Hosts ContactsFragment under a Contacts toolbar and receives its callbacks. The launch intent's
 * extras become the fragment's arguments, and when the fragment calls processExtras the bundle it
 * passes is forwarded to GroupChannelActivity. The class must implement OnMessageSentListener,
 * because the fragment casts its host to that interface in onAttach without checking.
 */
package com.drarobex.notes.ui.contactslist;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.ui.groupChannel.GroupChannelActivity;
import com.drarobex.notes.utils.TypefaceUtils;

public class ContactsActivity extends BaseActivity implements ContactsListActivityView,
        ContactsFragment.OnMessageSentListener {

    private Toolbar toolbar;
    private Typeface titleTypeface;
    private Typeface bodyTypeface;
    private Typeface buttonTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are null when the caller added none, and that null then becomes the fragment's
        // arguments.
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.activity_contacts);
        titleTypeface = TypefaceUtils.getTypeface(this, 1);
        buttonTypeface = TypefaceUtils.getTypeface(this, 5);
        bodyTypeface = TypefaceUtils.getTypeface(this, 3);
        setupToolbar();
        ContactsFragment fragment = ContactsFragment.newInstance();
        // The fragment hands these arguments to its presenter's loadFromExtras in onCreateView.
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.blankFragment, fragment).commit();
    }

    public void setupToolbar() {

        toolbar = findViewById(R.id.community_toolbar);
        // All toolbar setup, the navigation listener included, is skipped when the layout has no
        // community_toolbar.
        if (toolbar != null) {
            final TextView mTitle = findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            mTitle.setText("Contacts");

            toolbar.setBackgroundColor(Color.parseColor("#FFFFFF"));
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_new_grey);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Called from ContactsFragment.restoreState with the picked contacts: the note to them is
     * written in GroupChannelActivity.
     */
    @Override
    public void processExtras(Bundle savedInstanceState) {
        Intent intent = new Intent(this, GroupChannelActivity.class);
        // The whole bundle from the fragment is copied into the intent as extras.
        intent.putExtras(savedInstanceState);
        // this screen closes as the note screen opens, which answers this screen's caller
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // startActivity, not startActivityForResult, is required with FORWARD_RESULT, and the flag
        // only has effect if this activity was itself started for a result.
        startActivity(intent);
    }

    /**
     * The fragment removed itself and pressed back once it handed the contacts on.
     */
    @Override
    public void onMessageSent(int status) {
    }
}
