/*
 * Shows a support screen with three actions, each bound in setClickListeners after the views are
 * looked up: open the dialler with a support number, compose a feedback email that carries device
 * details, or open a web link for rating the app.
 */
package com.drarobex.notes.ui.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

public class SupportUsActivity extends BaseActivity {
    private ImageView backButton;
    private TextView callUsView;
    private TextView emailUsView;
    private TextView rateUsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        backButton = findViewById(R.id.iv_back_btn);
        rateUsView = findViewById(R.id.tv_rate_us);
        callUsView = findViewById(R.id.tv_call_us);
        emailUsView = findViewById(R.id.tv_email_us);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setClickListeners();
    }

    private void setClickListeners() {
        rateUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStorePage();
            }
        });
        emailUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });
        callUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialSupportPhone();
            }
        });
    }

    private void dialSupportPhone() {
        // ACTION_DIAL only fills the number into the dialler and needs no call permission; the
        // user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:0000000000"));
        startActivity(intent);
    }

    private void sendFeedbackEmail() {
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String version = Build.VERSION.RELEASE;
        String sdk_Version = Integer.toString(Build.VERSION.SDK_INT);
        // SENDTO with a mailto URI limits the choice to apps that handle email.
        Intent sendIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@notes-app.example", null));
        // The body is HTML passed through Html.fromHtml, so the br and b tags become line breaks
        // and bold text around the SDK level, device, model and OS release.
        sendIntent.putExtra("android.intent.extra.TEXT", Html.fromHtml("<b>Device info :-</b><br>" + ("Android SDK version : " + sdk_Version + "<br>") + ("Device : " + device + "<br>") + ("Device model : " + model + "<br>") + ("OS version : " + version + "<br>") + "<p><b>How can we help you? </b></p>"));
        sendIntent.putExtra("android.intent.extra.SUBJECT", "Feedback on Notely " + "0.2.30.2");
        // Wrapping the intent in a chooser lets the user pick the mail app each time.
        startActivity(Intent.createChooser(sendIntent, "Feedback"));
    }

    private void openAppStorePage() {
        // Any exception from starting the viewer, such as no app able to open the link, is logged
        // locally and sent to Crashlytics instead of crashing the screen.
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://notes-app.example/app")));
        } catch (Exception e) {
            UoloLogger.info("SupportUsActivity", e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }
}
