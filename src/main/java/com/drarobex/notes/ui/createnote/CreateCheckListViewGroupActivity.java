/*
 * Builds a check-list note on screen from rows, each a CheckListItemView held both in
 * checkListItems and in viewContainer, with every add and remove helper changing the two together
 * so they keep the same rows. The presenter is created in initPresenter, and onCreate then has it
 * load items from the intent extras; addCheckItem appends a row with given text for callers
 * through CreateCheckListView. Rows report removals back through ChangeCallback as (action,
 * position) pairs. Save asks for confirmation before the presenter sends, getDescription
 * serialises rows in on-screen order, and leaving with any items open goes to the discard dialog
 * instead.
 */
package com.drarobex.notes.ui.createnote;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.CheckListItemArrayList;
import com.drarobex.notes.utils.NotesCallback;
import com.drarobex.notes.utils.ViewUtils;
import com.drarobex.notes.views.CheckListItemView;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class CreateCheckListViewGroupActivity extends CreateNoteActivity implements CreateCheckListView {

  private CheckListItemArrayList checkListItems;
  private LinearLayout viewContainer;
  private RelativeLayout addItemLayout;
  /**
   * Cleared only while loadCheckItems runs in onCreate and set back to true right after.
   */
  private boolean ready = true;

  protected CreateCheckListPresenter checkListPresenter;
  /**
   * Handed to the parent through getLayoutResId as the layout to inflate.
   */
  protected int layoutId = R.layout.activity_create_check_list_view_group_layout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    UoloLogger.info("CheckListViewActivity", "onCreate");
    super.onCreate(savedInstanceState);
    // The list has to exist before loadCheckItems, since rows added from that point are stored in
    // it.
    checkListItems = new CheckListItemArrayList();
    ready = false;
    // checkListPresenter must already be set here, so initPresenter has to have run before this line.
    checkListPresenter.loadCheckItems(getIntent().getExtras());
    ready = true;
  }

  @Override
  protected int getLayoutResId() {
    return layoutId;
  }

  @Override
  protected void initPresenter(Bundle args) {
    // Created and initialised with the arguments, then registered with the parent through
    // setPresenter.
    checkListPresenter = new CreateCheckListPresenterImpl(this, this);
    checkListPresenter.initialize(args);
    setPresenter(checkListPresenter);
  }

  @Override
  protected void initViews() {
    initScheduleViews();

    scheduleDateTextView = findViewById(R.id.tv_schedule_date_time);
    viewContainer = findViewById(R.id.view_container);
    addItemLayout = findViewById(R.id.rl_add_item);
    viewContainer.setVisibility(View.VISIBLE);
    editGroupNameIcon = findViewById(R.id.iv_edit_group_name);

    // Tapping the add-item area inserts a new empty row at the top of the list on screen.
    addItemLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getSingleUri();
      }
    });
    editGroupNameIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkListPresenter.openGroupPicker();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.menu_create_note_activity, menu);
    saveMenuItem = menu.findItem(R.id.action_save);
    scheduleMenuItem = menu.findItem(R.id.action_schedule);

    String saveString = saveMenuItem.getTitle().toString();

    if (saveString != null) {
      SpannableString s = new SpannableString(saveString);
      // Colours the whole save title, from index 0 to its length.
      s.setSpan(new ForegroundColorSpan(Color.parseColor("#8181cf")), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      saveMenuItem.setTitle(s);
    }

    MenuItem shareFbMenuItem = menu.findItem(R.id.action_share_fb);
    shareFbMenuItem.setIcon(ViewUtils.tintDrawable(getResources().getDrawable(R.drawable.fb_icon_white), getResources().getColor(com.drarobex.notes.commons.R.color.black_12_transp)));
    // The share action is given a tinted icon but stays hidden.
    shareFbMenuItem.setVisible(false);

    // checkListPresenter is null-checked because the menu may be built before a presenter exists; a locked
    // schedule hides the schedule action.
    if (checkListPresenter != null && checkListPresenter.isScheduleLocked())
      scheduleMenuItem.setVisible(false);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Save only opens a confirmation dialog; the note is sent when the user taps Send.
    if (id == R.id.action_save) {
      getMultipleUris();
    }
    else if (id == R.id.action_schedule) {
      showDatePicker();
    }
    else if (id == android.R.id.home) {
      // With at least one item, home shows the discard dialog and returns false without finishing;
      // with none it just closes.
      JSONArray array = checkListItems.toJson();
      if (array.length() > 0) {
        checkListPresenter.showDiscardDialog();
        return false;
      }
      finish();
    }
    else if (id == R.id.action_add_tags) {
      tagFrame.setVisibility(View.VISIBLE);
    }
    return true;
  }

  private void getMultipleUris() {

    final CustomDialog dialog = new CustomDialog(this);
    dialog.setTitleText("Share Note");
    dialog.setDescription("Please click on 'Send' to share note.");
    dialog.setPositiveButton("Send", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        checkListPresenter.sendNote();
      }
    });
    dialog.setNegativeButton("Cancel", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // A draft is saved on every pause, not only when the user leaves.
    saveDraft();
  }

  @Override
  public void saveDraft() {
    super.saveDraft();
  }

  @Override
  public void onBackPressed() {
    // An open tag frame is closed first, and that press does nothing else.
    if (tagFrame.getVisibility() == View.VISIBLE) {
      tagFrame.setVisibility(View.GONE);
      return;
    }
    JSONArray array = checkListItems.toJson();
    if (array.length() > 0)
      checkListPresenter.showDiscardDialog();
    else
      super.onBackPressed();
  }

  private void getSingleUri() {
    // The row is given the current size as its position and appended to the list, but is put at
    // view index 0. After adding rows A then B this way, the list holds A, B while the screen
    // shows B, A, which is why getDescription re-sorts.
    CheckListItemView item = new CheckListItemView(this, new ChangeCallback(), checkListItems.size());

    checkListItems.addItem(item);
    viewContainer.addView(item, 0);
  }

  @Override
  public void addCheckItem(CharSequence text) {
    // Unlike getSingleUri, this appends at the bottom, so the list and the screen agree for rows
    // added here.
    CheckListItemView item = new CheckListItemView(this, new ChangeCallback(), checkListItems.size());
    item.setText(text);
    checkListItems.addItem(item);
    viewContainer.addView(item);
  }

  private void removeLastItem() {
    // The view removed from the container is whatever the list hands back, so both lose the same
    // row.
    CheckListItemView item = checkListItems.removeLastItem();
    viewContainer.removeView(item);
  }

  private void removeItemAt(int position) {
    // position is an index into the list, which can differ from the row's index on screen.
    CheckListItemView item = checkListItems.removeItemAt(position);
    viewContainer.removeView(item);
  }

  @Override
  public String getDescription() {
    // Sent top down as shown; a copy sorted by display position leaves the live list (and the rows'
    // positions) as they are.
    CheckListItemArrayList shown = (CheckListItemArrayList) checkListItems.clone();
    Collections.sort(shown, new Comparator<View>() {
      @Override
      public int compare(View a, View b) {
        // Orders rows by their index in the container: with B at index 0 and A at index 1, B sorts
        // before A.
        return viewContainer.indexOfChild(a) - viewContainer.indexOfChild(b);
      }
    });
    JSONArray array = shown.toJson();
    // An empty list gives an empty string rather than "[]".
    return (array.length() > 0) ? array.toString() : "";
  }

  @Override
  public View getContentView() {
    return viewContainer;
  }

  @Override
  public int getMode() {
    return 2;
  }

  /**
   * Receives notification of all changes in the content of a check list.
   */
  private class ChangeCallback implements NotesCallback {

    @Override
    public boolean matches(Object event) {
      // event is a pair of (action, item position)
      Pair<Integer, Integer> pair = (Pair<Integer, Integer>) event;
      int action = pair.first;
      int pos = pair.second;
      // Action 2 removes the last row and action 4 removes the row at pos; pos is ignored for 2
      // and any other action changes nothing.
      switch (action) {
        case 2:
          removeLastItem();
          break;
        case 4:
          removeItemAt(pos);
          break;
        default:
          break;
      }
      // Always returns false, whatever the action.
      return false;
    }
  }
}
