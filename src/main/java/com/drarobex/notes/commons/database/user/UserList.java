/*
 * Builds a list of user objects from a list of user ids, using the local user repository, and asks
 * the server for any id it cannot find locally. Ids with no local record are left out rather than
 * added as placeholders, so the list can be shorter than the id list. findUser checks the list
 * first and then the repository. reset empties the repository database, the id list and this list.
 */
package com.drarobex.notes.commons.database.user;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;

import java.util.ArrayList;

public class UserList extends ArrayList<UserObject> {

    private final Context context;
    private UserRepository repository;
    private ArrayList<String> userIds;  //only takes strings as input
    private ServerFetchRequest fetchRequest;

    /**
     * The caller's id list is kept by reference, so reset clears the caller's list as well.
     */
    public UserList(final Context context, @NonNull ArrayList<String> userIds, ServerFetchRequest fetchRequest) {
        this.userIds = userIds;
        this.context = context;
        this.fetchRequest = fetchRequest;
        repository = new UserRepository(this.context);
        //try to get all users from local database, if not found request them from the server
        for (int i=0; i<userIds.size(); i++) {
            String userId = userIds.get(i);
            // Null and empty ids are skipped, so they are neither looked up nor fetched.
            if (userId == null || userId.isEmpty()) continue;
            User user = repository.getUserById(userId);
            if (user == null) {
                // A fetched user does not join this list by itself; it has to be looked up again
                // once the repository holds it.
                UserObject.requestServerFetch(userId, fetchRequest);
            } else {
                this.add(new UserObject(user, userId, fetchRequest));
            }
        }
    }

    public UserObject findUser(String userId) {
        if (userId == null || userId.isEmpty()) {
            Log.e("UserList", "invalid user id");
            return null;
        }
        for (UserObject userObject : this) {
            if (userId.equals(userObject.getUserId())) {
                Log.i("UserList", "user id: " + userObject.getUserId() + " user: " + userObject.getFullName());
                return userObject;
            }
        }

        // A user found here is returned but not added to the list, so each later call for the same
        // id reads the repository again.
        User user = repository.getUserById(userId);
        if (user != null) {
            return new UserObject(user, userId, this.fetchRequest);
        }

        return null;
    }
    public void reset() {
        if(repository!=null){
            repository.resetDatabase();
        }
        userIds.clear();
        this.clear();
    }
}
