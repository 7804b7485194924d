/*
 * Binds a list of StudentData rows into a RecyclerView, where each row shows a photo or a
 * generated letter tile, a name and a checkbox. When the adapter is editable, tapping a row
 * toggles that student into or out of a checked set. The constructor sorts the full list by
 * lowercased name. A Filter swaps displayedStudents between that list and a sorted subset of
 * matching names, then refreshes the view. The checked set lives only in the adapter and is
 * reported to the hosting Context, which must implement AttendanceCallback, when rows are created
 * and when they are tapped.
 */
package com.drarobex.notes.attendance.quartz.attendance.studentlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.veldeto.smartparent.R;
import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;
import com.drarobex.notes.attendance.quartz.attendance.utils.CircularImageView;
import com.drarobex.notes.attendance.quartz.attendance.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is a raw RecyclerView.Adapter, so the generic onBindViewHolder bridges to the typed
 * overload by casting the holder.
 */
public class StudentObjectAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Read only in ViewHolder.onClick, which skips the call while it is null.
     */
    private ItemCallback itemCallback;
    /**
     * The full unfiltered list. The constructor sorts it in place, so the caller's list is
     * reordered as well.
     */
    List<StudentData> students;
    int itemLayoutId;
    AttendanceCallback attendanceCallback;
    Context context;
    int tileSize;
    int tileFontSize;
    LetterTileProvider letterTileProvider;
    /**
     * Students toggled on by row taps. Rows with status "A" refuse toggling, so they are never
     * added here. Membership uses contains and remove, so it depends on StudentData equality.
     */
    List<StudentData> checkedStudents;
    Boolean editable;
    String attendanceSummary;
    private Typeface typeface;
    KonnectMeDataBase dataBase;

    /**
     * The list the RecyclerView actually shows. It starts as the same object as students and is
     * replaced by publishResults.
     */
    List<StudentData> displayedStudents ;


    public interface ItemCallback {
        public void onItemClick(View view, int position);
    }


    /**
     * editable decides whether a row tap changes checkedStudents or only shows a message.
     */
    public StudentObjectAdapter(Context context, int itemLayoutId, @NonNull List<StudentData> students, boolean editable) {

        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.students = students;
        // If the Context does not implement AttendanceCallback, this cast throws
        // ClassCastException during construction.
        this.attendanceCallback= (AttendanceCallback) context;

        final Resources res = context.getResources();
        // The tile size is used as both the width and the height of generated letter tiles.
        this.tileSize = res.getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        this.tileFontSize = res.getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        this.letterTileProvider = new LetterTileProvider(context, tileFontSize);
        checkedStudents = new ArrayList<>();
        this.editable = editable;
        typeface = TypefaceUtils.getTypeface(context, 9);
        // Sorting runs before displayedStudents is aliased to students, so both start in
        // alphabetical order.
        Collections.sort(students,  new AlphabetComparator());
        dataBase= new KonnectMeDataBase(context);
        displayedStudents = students;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);

        // Reports the current checked set whenever a row view is created, so the host hears about
        // it as soon as the list first lays out, before any tap.
        attendanceCallback.onStudentsLoaded(checkedStudents);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    /**
     * The row comes from displayedStudents, so positions refer to the filtered view, not the full
     * list.
     */
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final StudentData student = displayedStudents.get(position);
        final String name = student.name;
        final String status = student.getStatus();
        // Queries the database on every bind; the summary feeds only the log line below.
        loadAttendanceSummary();
        Log.i("check","splAttendance"+attendanceSummary);
        // Any exception here, such as a null image path making new File throw, is logged to
        // Crashlytics. The row then keeps whatever image its recycled view already showed.
        try {
            String splAttendance = student.getImagePath();
            File imgFile = new File(splAttendance);
            Bitmap imageBitmap;

            if (imgFile.exists()) {

                imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                // decodeFile returns null for a file it cannot decode, so an existing but
                // unreadable file also falls back to a letter tile built from the name.
                if (null == imageBitmap) {
                    // createing a new bitmap if existing bitmap is null
                    imageBitmap = letterTileProvider.provideLetterTile(student.name, student.name, tileSize, tileSize);

                }
            } else {
                // creating a new bitmap if no image file exists for this picture
                imageBitmap = letterTileProvider.provideLetterTile(student.name, student.name, tileSize, tileSize);

            }

            holder.pictureView.setImageBitmap(imageBitmap);
        } catch (Exception e) {
            Crashlytics.log(e.toString());
        }
        holder.nameTextView.setText(name);

        // Every branch sets both the checked and selected state explicitly, because a recycled
        // holder still carries the state of its previous row.
        if (status.equalsIgnoreCase("A")){
            holder.checkBox.setChecked(true);
            holder.layout.setSelected(true);
        }
        else {
            if (checkedStudents.contains(student)) {
                holder.checkBox.setChecked(true);
                holder.layout.setSelected(true);
            } else {
                holder.checkBox.setChecked(false);
                holder.layout.setSelected(false);
            }
        }

        // Each bind installs a new click listener on itemView, replacing the one set in the
        // ViewHolder constructor. The listener captures this row's student and status at bind
        // time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In editable mode the host receives the set after every tap, even on locked "A"
                // rows where the set is unchanged. In non-editable mode the host only gets a
                // message.
                if(editable) {
                    if (status.equalsIgnoreCase("A")){
                        attendanceCallback.showMessage("Cannot change attendance once it is saved");

                    }
                    else{
                        // A tap toggles membership. For example, an unchecked student tapped twice
                        // is added and then removed, leaving the set as it was.
                        if (checkedStudents.contains(student)) {
                            checkedStudents.remove(student);
                            holder.checkBox.setChecked(false);
                            holder.layout.setSelected(false);

                        } else {
                            checkedStudents.add(student);
                            holder.checkBox.setChecked(true);
                            holder.layout.setSelected(true);

                        }
                    }
                    attendanceCallback.onStudentsLoaded(checkedStudents);
                }
                else{
                    attendanceCallback.showMessage("Cannot mark absent for past date");


                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Treats a null displayed list as empty.
        return displayedStudents ==null?0:displayedStudents.size();
    }


    /**
     * Holds a row's views. The checkbox is made non-clickable, so taps reach itemView and the
     * adapter's toggle logic owns the checkbox state.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameTextView;
        public CheckBox checkBox;
        public CircularImageView pictureView;
        public LinearLayout layout;
        public View itemView;


        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The ripple background is applied only on API 21 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setBackgroundResource(com.drarobex.dave.baba.vidyalaya.R.drawable.ripple_bg);
            }
            itemView.setOnClickListener(this);
            itemView.setClickable(true);
            nameTextView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.student_name_textview);
            nameTextView.setTypeface(typeface);
            layout = (LinearLayout) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.student_object_layout_id);
            pictureView = (CircularImageView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.student_picture_imageview);
            checkBox = (CheckBox) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.atteudance_checkbox);
            checkBox.setClickable(false);

        }

        @Override
        public void onClick(View v) {
            int position = this.getAdapterPosition();
            if (itemCallback != null) {
                itemCallback.onItemClick(itemView, position);
            }
        }
    }


    /**
     * Orders by lowercased name, so "adam" sorts before "Bob". Collections.sort is stable, so
     * equal names keep their prior relative order.
     */
    private class AlphabetComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            StudentData student1 = (StudentData) obj1;
            StudentData student2 = (StudentData) obj2;
            return compareByName(student1, student2);
        }

        public int compareByName(StudentData student1, StudentData student2) {
            return student1.getName().toLowerCase().compareTo(student2.getName().toLowerCase());
        }
    }

    public void loadAttendanceSummary()
    {
        attendanceSummary= dataBase.getSplAttendance();

    }

    @Override
    public Filter getFilter() {
        // Per Filter's contract, performFiltering runs on a worker thread and publishResults runs
        // on the main thread. An empty query yields the full list. Any other query keeps names
        // containing it, ignoring case, so "an" matches both "Anna" and "Diana".
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                List<StudentData> result;
                if (charString.isEmpty()) {

                    result = students;
                } else {

                    ArrayList<StudentData> filteredList = new ArrayList<>();

                    // Always scans the full students list rather than the current view, so a
                    // shorter or changed query is matched against everyone again.
                    for (StudentData student : students) {

                        if (student.getName().toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(student);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                displayedStudents = (ArrayList<StudentData>) filterResults.values;
                // With an empty query displayedStudents is the students list itself, which is not
                // sorted here because a filter pass may be iterating it.
                if (displayedStudents != students) {
                    Collections.sort(displayedStudents,  new AlphabetComparator());
                }
                notifyDataSetChanged();
            }
        };
    }
}
