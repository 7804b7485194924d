/*
 * Turns a list of ClassData into rows that show each group's name, a letter tile and its member
 * count, and supports filtering by name. The constructor sorts the given list in place by
 * case-insensitive name and shows it unchanged. getFilter builds filtered lists from that full
 * list, and publishResults swaps them into displayedClasses, which row binding and the item count
 * both read. Tapping a bound row starts StudentListActivity with the group's id, name and type.
 */
package com.drarobex.notes.attendance.quartz.attendance.classlist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeto.smartparent.R;
import com.drarobex.notes.attendance.quartz.attendance.studentlist.StudentListActivity;
import com.drarobex.notes.attendance.quartz.attendance.utils.CircularImageView;
import com.drarobex.notes.attendance.quartz.attendance.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClassObjectAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * This is the caller's list, sorted in place by the constructor, so the caller sees the new
     * order too; every filter pass starts from it.
     */
    List<ClassData> classes;
    /**
     * The rows currently shown: the same object as classes when unfiltered, otherwise a filtered
     * list.
     */
    List<ClassData> displayedClasses;
    LetterTileProvider letterTileProvider;
    Context context;
    int layoutId;
    int tileSize;
    int tileFontSize;
    private ItemCallback itemCallback;
    private Typeface nameTypeface, messageTypeface, boldTypeface;

    public ClassObjectAdapter(Context context, int layoutId, @NonNull List<ClassData> classes) {
        this.context = context;
        this.layoutId = layoutId;
        this.classes = classes;
        final Resources res = context.getResources();
        this.tileSize = res.getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        this.tileFontSize = res.getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        this.letterTileProvider = new LetterTileProvider(context, tileFontSize);
        this.nameTypeface = TypefaceUtils.getTypeface(context, 10);
        this.messageTypeface = TypefaceUtils.getTypeface(context, 9);
        this.boldTypeface = TypefaceUtils.getTypeface(context, 9);
        // Sorting runs before displayedClasses is assigned, so both fields refer to the already
        // sorted list.
        Collections.sort(this.classes, new AlphabetComparator());
        this.displayedClasses = classes;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                List<ClassData> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list object itself, which publishResults
                    // recognises by reference.
                    result = classes;
                } else {
                    List<ClassData> filteredList = new ArrayList<>();
                    for (ClassData row : classes) {
                        // Matching is a case-insensitive substring test, so "10" matches "Class
                        // 10A" and "class 10B" but not "Class 1".
                        if (row.className.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                displayedClasses = (ArrayList<ClassData>) results.values;
                // The full list is sorted already and is not sorted again here, because a filter
                // pass may be iterating it.
                if (displayedClasses != classes) {
                    Collections.sort(displayedClasses, new AlphabetComparator());
                }
                // The whole list is redrawn because a filter can change any row.
                notifyDataSetChanged();
            }
        };
    }


    @NonNull
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    public void bindClass(ViewHolder holder, int position) {

        final ClassData classData = displayedClasses.get(position);
        String name = classData.className;
        holder.nameText.setText(name);
        int peopleInClass = classData.memberCount;
        String lastMessage;
        // Type 5 is labelled as employees, so a type-5 group with 12 members reads "Employees :
        // 12"; any other type reads "Students : 12".
        if (classData.groupType == 5) {
            lastMessage = "Employees : " + peopleInClass;
        } else {
            lastMessage = "Students : " + peopleInClass;
        }
        holder.lastMessageText.setText(lastMessage);

        // Class rows always use a letter tile built from the name; no image file is read.
        Bitmap bitmap = letterTileProvider.provideLetterTile(classData.className, classData.className, tileSize, tileSize);
        holder.pictureView.setImageBitmap(bitmap);

        // This listener replaces the one set in the ViewHolder constructor, so a bound row starts
        // the student list rather than calling itemCallback. It captures this row's ClassData and
        // is replaced whenever the holder is bound to another row.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StudentListActivity.class);
                intent.putExtra("classid", classData.classId);
                intent.putExtra("classname", classData.className);
                // The group type is sent as an int extra.
                intent.putExtra("gtype", classData.groupType);
                context.startActivity(intent);
            }
        });
    }


    @Override
    public int getItemCount() {
        // Counts the displayed rows, so the positions passed to bindClass index displayedClasses,
        // not classes.
        return displayedClasses == null ? 0 : displayedClasses.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindClass((ViewHolder) holder, position);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public interface ItemCallback {
        void onItemClick(View itemView, int adapterPosition);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText, lastMessageText;
        public CircularImageView pictureView;
        public View separatorView;
        public View rootView;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            // The ripple background is applied only on API 21 and later, and it replaces the row
            // layout's own background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                v.setBackgroundResource(com.drarobex.dave.baba.vidyalaya.R.drawable.ripple_bg);
            }
            v.setOnClickListener(this);
            v.setClickable(true);
            lastMessageText = v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_last_msg_textview);
            lastMessageText.setTypeface(messageTypeface);
            nameText = v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_name_textview);
            nameText.setTypeface(nameTypeface);
            pictureView = v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_imageview);
            separatorView = v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.separator_view);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is passed on if the row is no longer in the adapter.
            int position = getAdapterPosition();
            if (itemCallback != null) {
                itemCallback.onItemClick(rootView, position);
            }
        }
    }

    /**
     * Compares lowercased names with String.compareTo, one character at a time: "Class 10" sorts
     * before "Class 2" because '1' comes before '2', and "apple" and "Apple" compare equal.
     */
    private class AlphabetComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareByName((ClassData) object1, (ClassData) object2);
        }

        public int compareByName(ClassData o1, ClassData o2) {
            String firstUser = o1.getClassName();
            String secondUser = o2.getClassName();
            return firstUser.toLowerCase().compareTo(secondUser.toLowerCase());
        }
    }
}
