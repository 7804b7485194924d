package com.drarobex.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.ui.channel.GroupChannelDetailActivity;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test steps of the groups, chats and contacts area (jobs C1-C9): a user logged in through the
 * login screen, and the area's screens started from the intents the app sends them with.
 */
public final class GroupsArea {

    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private GroupsArea() {
    }

    /**
     * Logs in and opens the main screen the login screen opens, which records the login for the
     * rest of the app (app_pref logged_in_user, read by the socket client). Returns the logged-in
     * user's id.
     */
    public static String login(String mobile, String password) throws Exception {
        Intent main = SignIn.as(mobile, password);
        String userId = main.getStringExtra("user_id");
        SCREENS.add(Robolectric.buildActivity(NoteListActivity.class, main).setup());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        AppTest.waitFor("the login recorded by the main screen", 30,
                () -> userId.equals(prefs.getString("logged_in_user", null)));
        return userId;
    }

    /** Logs in and opens the group screen. */
    public static ChannelActivity groupScreen(String mobile, String password, String channelId) throws Exception {
        return groupScreen(login(mobile, password), channelId);
    }

    /** The group screen, with the extras the main screen opens a group with (NoteListPresenterImpl). */
    public static ChannelActivity groupScreen(String userId, String channelId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ChannelActivity.class)
                .putExtra("user_id", userId)
                .putExtra("channel_id", channelId);
        return start(ChannelActivity.class, intent).get();
    }

    /** Group info, opened by tapping the group screen's title as a user does. */
    public static GroupChannelDetailActivity groupInfo(String mobile, String password, String channelId) throws Exception {
        ChannelActivity group = groupScreen(mobile, password, channelId);
        AppTest.waitFor("the group's header", 30, () -> "Tap here for group info".contentEquals(
                ((TextView) group.findViewById(R.id.toolbar_subtitle_textview)).getText()));
        group.findViewById(R.id.title_layout).performClick();
        return start(GroupChannelDetailActivity.class, next(group)).get();
    }

    /** Starts the activity the way Android would from the intent the app sent. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("the app did not start " + type.getSimpleName() + ": " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(controller);
        AppTest.idle();
        return controller;
    }

    /**
     * Closes the screens a test opened, newest first, so that their presenters leave the
     * (static) event bus before the next test; to be called before the database is closed.
     */
    public static void closeScreens() {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = SCREENS.get(i);
            try {
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // a screen that cannot close cleanly any more is left to the next test's sandbox
            }
        }
        SCREENS.clear();
        AppTest.idle();
    }

    /** The intent the activity started last, taken off its queue. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the given seconds pass on the main thread's clock (snackbars, delayed posts). */
    public static void passSeconds(int seconds) {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Taps the shown text view whose text is the text; fails when none is. */
    public static void tapText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no " + text + " on screen");
        }
        found.performClick();
        AppTest.idle();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Long-presses a list row and builds its context menu the way the framework does when it
     * shows one (View.createContextMenu); returns the menu.
     */
    public static Menu contextMenu(Activity activity, View row) throws ReflectiveOperationException {
        row.performLongClick();
        AppTest.idle();
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row.createContextMenu((ContextMenu) menu);
        return menu;
    }

    /** Picks an item of a member row's context menu on group info; returns the dialog it opens. */
    public static Dialog memberAction(GroupChannelDetailActivity info, String member, int itemId)
            throws ReflectiveOperationException {
        Menu menu = contextMenu(info, rowWithText(info, member));
        info.onContextItemSelected(menu.findItem(itemId));
        AppTest.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the positive button of a MaterialDialog. */
    public static void confirm(Dialog dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        AppTest.idle();
    }

    /** The shown list row holding a text view whose text contains the text, or null. */
    public static View rowWithText(Activity activity, String text) {
        for (View row : rows(activity)) {
            if (hasText(row, text)) {
                return row;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown rows of every shown list. */
    public static List<View> rows(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                out.add(list.getChildAt(i));
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
