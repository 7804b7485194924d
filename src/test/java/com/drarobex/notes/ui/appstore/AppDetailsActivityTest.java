/*
 * Opens AppDetailsActivity with every app extra set. It checks that the action bar title, star
 * rating, user count and long description come from those extras. It then checks that clicking the
 * floating button starts an activity whose data is the app's link.
 */
package com.drarobex.notes.ui.appstore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.model.NoteUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** F5: an app's details from the extras it is opened with, and its link. */
public class AppDetailsActivityTest extends AppTest {

    @Test
    public void showsTheAppAndOpensItsLink() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailsActivity.class);
        intent.putExtra(NoteUtils.APP_TITLE, "Maths Tables");
        intent.putExtra(NoteUtils.APP_STAR_RATING, "4.5");
        intent.putExtra(NoteUtils.APP_NO_OF_USERS, "1200");
        // The tags go in as a string ArrayList extra, unlike the plain string extras around them.
        intent.putStringArrayListExtra(NoteUtils.APP_TAGS, new ArrayList<>(Arrays.asList("maths", "class 5")));
        intent.putExtra(NoteUtils.APP_SMALL_IMG_URL, "https://app.notesapp.example/apps/tables.png");
        intent.putExtra(NoteUtils.APP_SHORT_DESC, "Learn tables");
        intent.putExtra(NoteUtils.APP_LONG_DESC, "Tables from 1 to 20 with quizzes");
        intent.putExtra(NoteUtils.APP_LINK, "https://store.example/tables");
        // setup runs the activity through create, start and resume, so the views are filled from
        // the extras before they are read.
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();

        assertEquals("Maths Tables", activity.getSupportActionBar().getTitle().toString());
        assertEquals("4.5", ((TextView) activity.findViewById(R.id.star_rating_value)).getText().toString());
        assertEquals("1200", ((TextView) activity.findViewById(R.id.no_of_users_value)).getText().toString());
        assertEquals("Tables from 1 to 20 with quizzes", ((TextView) activity.findViewById(R.id.app_long_desc)).getText().toString());

        activity.findViewById(R.id.fab).performClick();
        // The next started activity is read from the application's shadow, and only its data
        // string is compared, not its action or component.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://store.example/tables", link.getDataString());
    }
}
