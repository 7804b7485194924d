package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.NotesCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a received checklist note, built from its JSON {"item": text, "status": 0|1}.
 * Tapping the row ticks or unticks it (a ticked item is struck through) and tells the click
 * callback, so the note is marked changed and its new state is saved and sent.
 */
public class CheckListItemTV extends LinearLayout {

    private static final String TAG = "CheckListItemTV";

    private final CheckBox checkBox;
    private final TextView itemTextView;
    private String item;
    private int status;
    private NotesCallback clickCallback;

    public CheckListItemTV(Context context, JSONObject jsonObject) {
        super(context);
        item = jsonObject.optString("item", "");
        status = jsonObject.optInt("status", 0);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);

        checkBox = new CheckBox(context);
        // The row handles the tap, so the box only shows the state.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        itemTextView = new TextView(context);
        itemTextView.setText(item);
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(itemTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        showStatus();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                status = (status == 1) ? 0 : 1;
                showStatus();
                if (clickCallback != null) {
                    clickCallback.matches(CheckListItemTV.this);
                }
            }
        });
    }

    private void showStatus() {
        boolean done = status == 1;
        checkBox.setChecked(done);
        if (done) {
            itemTextView.setPaintFlags(itemTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            itemTextView.setTextColor(Color.parseColor("#9E9E9E"));
        } else {
            itemTextView.setPaintFlags(itemTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            itemTextView.setTextColor(Color.parseColor("#212121"));
        }
    }

    public void setClickCallback(NotesCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * The item in the form the note message stores it.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item", item);
            jsonObject.put("status", status);
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
        }
        return jsonObject;
    }
}
