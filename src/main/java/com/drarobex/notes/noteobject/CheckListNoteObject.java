/*
 * A checklist note of type 2 whose message holds a JSON array of item objects. getItems parses
 * that array once into item views and caches the list. prepareForSave writes the cached views back
 * into the message, so edits reach the Note only if getItems was called before getNote runs. Each
 * item view gets a click callback that sets the pinned flag.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.NotesCallback;
import com.drarobex.notes.views.CheckListItemTV;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListNoteObject extends GenericNoteObject implements CheckListNoteObjectInterface {

    private final Context context;
    private List<CheckListItemTV> items;
    private int noteType3 = 2;

    public CheckListNoteObject(Context context, Note note) {
        super(note);
        this.context = context;
    }

    /**
     * Items are built with the Context given at construction. A message that is not a JSON array,
     * or an element that is not an object, leads to the catch below.
     */
    public List<CheckListItemTV> getItems() {
        if (items == null) {
            try {
                // items is assigned before parsing. After a JSONException it is reset to null,
                // so this call and later calls return null.
                items = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(getContent());
                JSONObject jsonObject;
                CheckListItemTV checkListItemTV;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    checkListItemTV = new CheckListItemTV(context, jsonObject);
                    checkListItemTV.setClickCallback(new ClickCallback());
                    items.add(checkListItemTV);
                }

            } catch (JSONException e) {
                UoloLogger.errorWithException("CheckListNoteObject", "JSONException", e);
                items = null;
                return null;
            }
        }

        return items;
    }

    @Override
    public void prepareForSave() {

        // If getItems was never called, or failed, items is null and the message is left as it was
        // loaded.
        if (items != null) {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject;

            for (CheckListItemTV checkListItemTV : items) {
                jsonObject = checkListItemTV.getJSONObject();
                jsonArray.put(jsonObject);
            }

            setMessage(jsonArray.toString());
        }
    }

    /**
     * Every call to matches sets the pinned flag and returns true, whatever item is passed.
     */
    private class ClickCallback implements NotesCallback {

        @Override
        public boolean matches(Object item) {
            setPinned(true);

            return true;
        }
    }

    @Override
    public int getReminderId() {
        return noteType3;
    }
}
