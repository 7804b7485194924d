package com.drarobex.notes.commons.login.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.Screens;
import com.drarobex.notes.SignIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A lost network reaches the login screen as a NetworkConnectivityEvent from NetworkChangeReceiver. */
public class NetworkLossTest extends AppTest {

    @Test
    public void networkLostDuringLoginIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginMainActivity activity = SignIn.openLogin();
        SignIn.enter(activity, "9800000002", "rahul123");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The app's registered receiver gets the broadcast as the click returns. Queued, it could
        // come after the login's answer, which a slow main thread lets in first; and that answer's
        // "Getting your latest notes" then takes the message's place. So the queue runs one task
        // at a time until the message shows.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(lost)) {
            receiver.onReceive(app, lost);
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);
        boolean told = false;
        for (int task = 0; task < 500 && !told; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            told = Screens.visibleTexts(activity).contains("Unable to connect. Please check your network connection");
        }
        assertTrue(told);
        // the network was back at once: the login goes on to the main screen
        waitFor("the main screen", 60, () -> shadowOf(activity).getNextStartedActivity() != null);
    }
}
