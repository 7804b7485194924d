package com.drarobex.notes.commons.login.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(Screens.visibleTexts(activity).contains("Unable to connect. Please check your network connection"));
        // the network was back at once: the login goes on to the main screen
        waitFor("the main screen", 60, () -> shadowOf(activity).getNextStartedActivity() != null);
    }
}
