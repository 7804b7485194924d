/*
 * Presents the checklist note editor on top of the shared note presenter. initialize adds only an
 * exit for a null bundle, and loadCheckItems parses the bundle's message JSON into item lines on
 * the view.
 */
package com.drarobex.notes.ui.createnote;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCheckListPresenterImpl extends CreateNotePresenterImpl implements CreateCheckListPresenter {
    private CreateCheckListView checkListView;

    public CreateCheckListPresenterImpl(CreateNoteView view, Context context) {
        super(view, context);
        this.checkListView = (CreateCheckListView)view;
    }

    @Override
    public void initialize(Bundle data) {
        if(data == null) {
            this.checkListView.finishNote();
        } else {
            super.initialize(data);

        }
    }

    /**
     * The message key holds a JSON array of objects, each with an item string;
     * [{"item":"Milk"},{"item":""}] adds only Milk and returns true. It returns false for a null
     * bundle, a missing message, an empty array or malformed JSON. An object without item makes
     * getString throw JSONException, so the method returns false even though earlier items were
     * already added to the view.
     */
    @Override
    public boolean loadCheckItems(Bundle data) {
        if(data == null) {
            return false;
        } else {
            String message = data.getString("message", (String)null);
            if(message == null) {
                return false;
            } else {
                try {
                    JSONArray array = new JSONArray(message);
                    if(array.length() == 0) {
                        return false;
                    } else {
                        for(int i = 0; i < array.length(); ++i) {
                            JSONObject object = array.getJSONObject(i);
                            String item = object.getString("item");
                            if(item != null && !item.isEmpty()) {
                                this.checkListView.addCheckItem((CharSequence)item);
                            }
                        }

                        return true;
                    }
                } catch (JSONException e) {
                    return false;
                }
            }
        }
    }

}
