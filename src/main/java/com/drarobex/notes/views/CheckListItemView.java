package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.drarobex.notes.utils.NotesCallback;

/**
 * One editable row of the checklist composer: the item text and a remove button. The row knows
 * its place in the list (position) and its state there: 1 the newest item, 2 the one before it,
 * 3 any older item (kept by CheckListItemArrayList). Removing a row is asked of the screen through
 * the callback with (2, position) for the newest item and (4, position) for any other.
 */
public class CheckListItemView extends LinearLayout {

    public static final int STATE_LAST = 1;
    public static final int STATE_SECOND_LAST = 2;
    public static final int STATE_OLDER = 3;

    private final NotesCallback changeCallback;
    private final EditText itemEditText;
    private int position;
    private int state = STATE_LAST;

    public CheckListItemView(Context context, NotesCallback changeCallback, int position) {
        super(context);
        this.changeCallback = changeCallback;
        this.position = position;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(4);
        setPadding(dp(8), padding, dp(8), padding);

        itemEditText = new EditText(context);
        itemEditText.setHint("List item");
        itemEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        itemEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        itemEditText.setTextColor(Color.parseColor("#212121"));
        // Backspace in an empty item removes the row, as the remove button does.
        itemEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && itemEditText.getText().length() == 0) {
                    requestRemove();
                    return true;
                }
                return false;
            }
        });
        addView(itemEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageButton removeButton = new ImageButton(context);
        removeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        removeButton.setBackgroundColor(Color.TRANSPARENT);
        removeButton.setContentDescription("Remove item");
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRemove();
            }
        });
        addView(removeButton, new LayoutParams(dp(40), dp(40)));
    }

    private void requestRemove() {
        if (changeCallback == null) {
            return;
        }
        int action = (state == STATE_LAST) ? 2 : 4;
        changeCallback.matches(new Pair<Integer, Integer>(action, position));
    }

    public String getText() {
        return itemEditText.getText().toString();
    }

    public void setText(CharSequence text) {
        itemEditText.setText(text);
    }

    /**
     * Only the newest row shows the "List item" hint, so the empty row at the top invites typing.
     */
    public void setState(int state) {
        this.state = state;
        if (state == STATE_LAST) {
            itemEditText.setHint("List item");
        } else {
            itemEditText.setHint("");
        }
    }

    /**
     * A row above this one was removed, so this row moves one place up in the list.
     */
    public void shiftUp() {
        position--;
    }

    /**
     * This row now sits where the removed row was; it takes the cursor so typing goes on there.
     */
    public void takeRemovedPlace() {
        itemEditText.requestFocus();
        itemEditText.setSelection(itemEditText.getText().length());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
