package com.drarobex.notes;

import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.CommunityUtils;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * What a new app process has and Robolectric's reset between tests does not give: the libraries'
 * providers of the manifest started before the screens, and no state of an earlier test left in
 * static fields (the socket client and its login-details flags, the snackbar queue, CommunityUtils' repositories over an earlier database, an
 * EventBus whose main-thread delivery waits on a message the reset dropped).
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
        set(UoloWebSocketClient.class, "loginDetailsFetched", true);
        set(UoloWebSocketClient.class, "loginDetailsInProgress", false);
        try {
            clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        clear(CommunityUtils.class, "communityRepository", "communityTemplateRepository", "attachmentRepository");
        clear(EventBus.class, "defaultInstance");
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
