package com.drarobex.notes.ui.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** What the community tests share: the process as a device starts it, and the screens' helpers. */
public abstract class KnitTest extends AppTest {

    static final String SEEDED = "When does the second term start?";
    static final String SEEDED_ANSWER = "On 5 January. The timetable comes with the first note of the term.";

    /** Chooses the main screen's menu entry with this title; fails when the menu does not show it. */
    public static void chooseMenu(Activity screen, String title) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, started from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A question's thread, opened as the feed and the notifications open it. */
    static ViewQuestionActivity openThread(String discussionId, String expected) throws InterruptedException {
        ViewQuestionActivity thread = start(ViewQuestionActivity.class,
                intent(ViewQuestionActivity.class).putExtra("discussionid", discussionId));
        waitFor("the question's thread", 30, () -> Screens.visibleTexts(thread).contains(expected));
        return thread;
    }

    static View answerRow(ViewQuestionActivity thread, int index) {
        RecyclerView answers = thread.findViewById(R.id.community_answer_recycler);
        return answers.getLayoutManager().findViewByPosition(index);
    }
}
