/*
 * Checks that running the Application's onCreate again starts the download and upload services for
 * transfers a previous run stored as pending, and starts nothing when the stored transfer failed
 * or none exists. Each test first writes FileTransfer rows with leftOver, then calls restart,
 * which empties Robolectric's record of started services before calling onCreate. The test then
 * reads that record in order, so it sees only the services the second start launched.
 */
package com.drarobex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.model.FileTransfer;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.FileUploadService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A1: at start the App restarts the services of the transfers a previous run left pending. */
public class AppStartTest extends AppTest {

    /**
     * The status argument decides whether the app treats the row as pending; the id makes the key,
     * file name and note id unique.
     */
    private static void leftOver(String type, String status, int id) {
        FileTransfer t = new FileTransfer();
        t.transfer_id = id;
        t.key = "notes/" + id + ".jpg";
        t.type = type;
        t.fileName = id + ".jpg";
        t.status = status;
        t.mmPath = "https://media-bucket.example/notes/" + id + ".jpg";
        t.note_id = "30000" + id;
        new FileTransferRepository(RuntimeEnvironment.getApplication()).addFileTransfer(t);
    }

    private static Application restart() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every service the first start recorded, so the assertions below see only the
        // services this onCreate starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the first start did
        }
        app.onCreate();
        return app;
    }

    @Test
    public void pendingDownloadAndUploadRestartTheirServices() {
        leftOver("download", "IN_PROGRESS", 1);
        leftOver("upload", "WAITING", 2);
        Application app = restart();
        // The queue keeps start order, so this test expects the download service to start before
        // the upload service.
        assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FileUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedOrNoTransfersStartNothing() {
        Application app = restart();
        assertNull(shadowOf(app).getNextStartedService());
        // The first restart runs with an empty transfer table; then an ERROR download must not
        // restart anything either.
        leftOver("download", "ERROR", 3);
        app = restart();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
