/*
 * One row of the contacts list: a user, display texts, a count, a row type, and child items and
 * member ids in lists that start empty.
 */
package com.drarobex.notes.ui.contactslist;

import com.drarobex.notes.commons.database.model.User;

import java.util.ArrayList;
import java.util.List;

public class ContactItem {

    public User user;
    public String title;
    public String subtitle;
    public int count;
    public boolean selected = false;
    public int type;
    public List<String> memberIds = new ArrayList<>();
    public List<ContactItem> children = new ArrayList<>();
    public boolean checked = false;

    public ContactItem(User user, String title, String subtitle, int count, int type) {
        this.user = user;
        this.title = title;
        this.subtitle = subtitle;
        this.count = count;
        // Only types 1 and 2 are accepted, the two view types ContactsAdapter inflates (1 a
        // contact row, 2 a header row); any other value throws, so getItemViewType never meets an
        // unknown type.
        if (type == 1 ||
                type == 2) {

            this.type = type;
        } else {
            throw new IllegalArgumentException("Invalid type : " + type);
        }
    }
}
