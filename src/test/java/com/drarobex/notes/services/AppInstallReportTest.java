package com.drarobex.notes.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.Data.AppInstallsRepository;
import com.drarobex.notes.commons.database.Data.DatabaseManager;
import com.drarobex.notes.commons.database.model.AppInstalls;
import com.drarobex.notes.fcm.UoloFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * E5: the server asks by push which of some apps are installed; the app reports each one over
 * the socket, and once the server has taken the report the local installs table is cleared.
 */
public class AppInstallReportTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appInstallPushIsReportedAndTheServersAnswerClearsTheInstallsTable() throws Exception {
        UoloWebSocketClientTest.signIn("9800000003", "priya123");
        AppInstalls earlier = new AppInstalls();
        earlier.packagename = "com.example.removed";
        earlier.addOrRemove = AppInstalls.APP_UN_INSTALLED;
        new DatabaseManager().getHelper(app).getAppInstallsDao().create(earlier);

        Robolectric.setupService(UoloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("notes@fcm.example")
                .setData(Map.of("event", "app_install", "data", app.getPackageName() + ", com.example.notinstalled")).build());

        waitFor("the report answered", 30, () -> new AppInstallsRepository(app).getAllInstalls().isEmpty());
        // what the client sent: each asked-for package with whether it is installed
        String sent = ShadowLog.getLogsForTag("NoteUtils").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("getPackageInstallsRequest :: ")).findFirst().get();
        JSONArray apps = new JSONArray(sent.substring("getPackageInstallsRequest :: ".length()));
        assertEquals(app.getPackageName(), apps.getJSONObject(0).getString("packagename"));
        assertTrue(apps.getJSONObject(0).getBoolean("installed"));
        assertEquals("com.example.notinstalled", apps.getJSONObject(1).getString("packagename"));
        assertEquals(false, apps.getJSONObject(1).getBoolean("installed"));
    }
}
