/*
 * A raw ArrayList of checklist item views that sets a state number on the items near the end as
 * items are added and removed, and that turns the list into JSON. Adding gives the old last item
 * state 2 and the item before it state 3. Removing restores those states. toJson writes only the
 * items whose text is not blank, each with status 0.
 */
package com.drarobex.notes.noteobject;

import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.views.CheckListItemView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListItemArrayList extends ArrayList {

    @Override
    public boolean add(Object object) {
        // Sends every plain add through addItem so the state updates also apply. An argument that
        // is not a CheckListItemView throws ClassCastException.
        return addItem((CheckListItemView) object);
    }

    /**
     * Example: with 3 items, adding a fourth sets item 1 to state 3 and item 2 to state 2, then
     * appends the new item with whatever state it already had.
     */
    public boolean addItem(CheckListItemView checkListItemView) {
        int sz = this.size();

        if (sz >= 2) {
            ((CheckListItemView) this.get(sz - 2)).setState(3);
        }

        if (sz != 0) {
            ((CheckListItemView) this.get(sz - 1)).setState(2);
        }

        return super.add(checkListItemView);
    }

    /**
     * Example: with 3 items, removing the last sets item 1 to state 1 and item 0 to state 2. With
     * one item no state changes. An empty list returns null.
     */
    public CheckListItemView removeLastItem() {
        int sz = this.size();

        if (sz == 0) {
            return null;

        } else if (sz == 1) {

        } else if (sz == 2) {
            ((CheckListItemView) this.get(0)).setState(1);

        } else {
            ((CheckListItemView) this.get(sz - 2)).setState(1);
            ((CheckListItemView) this.get(sz - 3)).setState(2);
        }

        return (CheckListItemView) this.remove(sz - 1);
    }

    public CheckListItemView removeItemAt(int index) {
        if (index < 0) {
            return null;
        }

        int sz = this.size();

        if (index >= sz) {
            return null;
        }

        if (index == sz - 1) {
            return removeLastItem();
        }

        // When the second-to-last of three or more items is removed, the item before it becomes
        // the new second-to-last, so it takes state 2, the state addItem gives that position.
        if ((index == sz - 2) && (sz > 2)) {
            ((CheckListItemView) this.get(sz - 3)).setState(2);
        }

        // After this step index points at the item just after the removed one. The loop shifts
        // that item and every later item, and then the removed item is taken out at index - 1.
        // Example: with 5 items and index 1, items 2 to 4 shift up and item 1 is removed.
        index += 1;

        // every item after the removed one moves up by one place
        for (int i = index; i < sz; i++) {
            ((CheckListItemView) this.get(i)).shiftUp();
        }

        ((CheckListItemView) this.get(index)).takeRemovedPlace();

        return (CheckListItemView) this.remove(index - 1);
    }

    public JSONArray toJson()
    {
        String str;
        CheckListItemView checkListItemView;
        JSONObject jsonObject;
        JSONArray jsonArr = new JSONArray();

        for (int i = 0; i < this.size(); i++) {
            checkListItemView = (CheckListItemView) this.get(i);
            str = checkListItemView.getText().trim();

            if (str.length() > 0) {
                jsonObject = new JSONObject();

                try {
                    jsonObject.put("item", str);
                    jsonObject.put("status", 0);
                } catch (JSONException e) {
                    UoloLogger.errorWithException("CheckListItemArrayList", "JSONException", e);
                }

                jsonArr.put(jsonObject);
            }
        }

        return jsonArr;
    }
}
