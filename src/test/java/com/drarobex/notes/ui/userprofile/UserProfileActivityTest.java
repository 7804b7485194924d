/*
 * Opens the profile screen of one user as seen by the signed-in user, passing both ids as extras.
 * It then checks the name, the shared-groups heading, the count and the list, or that an unknown
 * profile id closes the screen with a toast. open runs the screen through its full setup, so every
 * check runs on a created and resumed activity.
 */
package com.drarobex.notes.ui.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** F4: another user's profile with the groups shared with them, from the local database. */
public class UserProfileActivityTest extends AppTest {

    /**
     * The application context, used to address the intent to the profile screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private UserProfileActivity open(String userId, String profileUserId) {
        Intent intent = new Intent(app, UserProfileActivity.class)
                .putExtra("user_id", userId).putExtra("profile_user_id", profileUserId);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheUserAndTheGroupsSharedWithThem() throws Exception {
        SignIn.as("9800000001", "asha123");
        UserProfileActivity profile = open("10001", "10002");
        TextView count = profile.findViewById(R.id.groups_count_textview);
        // The count text starts empty and is filled once the shared groups load, so the test waits
        // for any text before checking the screen.
        waitFor("the shared groups", 10, () -> count.getText().length() > 0);

        assertEquals("Rahul Verma", ((TextView) profile.findViewById(R.id.name_textview)).getText().toString());
        assertEquals("Groups you share with Rahul", ((TextView) profile.findViewById(R.id.groups_with_textview)).getText().toString());
        // The count is shown with one space on each side, and the assertion keeps both spaces.
        assertEquals(" 1 ", count.getText().toString());
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.recycler_list)).getAdapter().getItemCount());
    }

    @Test
    public void anUnknownUserClosesTheScreen() throws Exception {
        SignIn.as("9800000001", "asha123");
        UserProfileActivity profile = open("10001", "99999");
        // With an id the database does not hold, the screen finishes during setup itself, so no
        // waiting is needed before checking it.
        assertTrue(profile.isFinishing());
        assertEquals("Unable to load user profile", ShadowToast.getTextOfLatestToast());
    }
}
