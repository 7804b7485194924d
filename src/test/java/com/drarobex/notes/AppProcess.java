package com.drarobex.notes;

import androidx.core.content.FileProvider;

import com.drarobex.notes.analytics.FirebaseAnalyticsHelper;
import com.drarobex.notes.commons.utils.UpdateChangesUtils;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.DailyPrefsUtils;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.drarobex.notes.utils.QuickNoteInputUtils;
import com.drarobex.notes.utils.RateAppUtils;
import com.drarobex.notes.utils.UpdateAppUtils;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.robolectric.Robolectric;

/**
 * What a new app process has and Robolectric's reset between tests does not give: the libraries'
 * providers of the manifest started before the screens, and no state of an earlier test left in
 * static fields (the socket client and its login-details flags, the snackbar queue, FileProvider's
 * paths under an earlier test's folders, the preference helpers over an earlier test's files, CommunityUtils' repositories over an earlier database, an
 * EventBus whose main-thread delivery waits on a message the reset dropped, Picasso's default
 * instance over an earlier Application).
 */
public final class AppProcess {

    private AppProcess() {
    }

    /** Before a test: the providers Android starts (Firebase's for the push token, Picasso's). */
    public static void start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.drarobex.dave.baba.vidyalaya.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.drarobex.dave.baba.vidyalaya.com.squareup.picasso");
    }

    /** After a test, once its screens are destroyed. */
    public static void end() {
        UoloWebSocketClient.destroyInstance();
        // a message still arriving would be applied to the database the test leaves
        for (int i = 0; i < 60 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("WebSocketConnectReadThread")); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        set(UoloWebSocketClient.class, "loginDetailsFetched", true);
        set(UoloWebSocketClient.class, "loginDetailsInProgress", false);
        set(FileProvider.class, "sCache", new HashMap<>());
        for (Class<?> prefs : new Class<?>[]{UpdateChangesUtils.class, UpdateAppUtils.class, DailyPrefsUtils.class,
                QuickNoteInputUtils.class, FTUEPrefUtils.class, RateAppUtils.class, FirebaseAnalyticsHelper.class}) {
            clear(prefs, "instance");
        }
        try {
            clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        clear(CommunityUtils.class, "communityRepository", "communityTemplateRepository", "attachmentRepository");
        clear(EventBus.class, "defaultInstance");
        clear(Picasso.class, "singleton");
    }

    private static void clear(Class<?> owner, String... staticFields) {
        for (String name : staticFields) {
            set(owner, name, null);
        }
    }

    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
