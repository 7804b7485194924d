/*
 * Shows SelectUserModel rows as checkboxes and keeps at most one of them selected. The constructor
 * clears every row's flag, and each bind copies the flag into its checkbox and tags the box with
 * its position. A tap walks the whole list so only the tapped row stays selected, reports that row
 * to the listener and redraws all rows.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;

import java.util.List;

public class StudentListAdapter extends RecyclerView.Adapter {
    private List<SelectUserModel> students;
    private int selectedPosition = -1;
    StudentItemClickListener itemClickListener;

    /**
     * Keeps the caller's list itself, so the flags it clears and sets are seen by the activity
     * through the same row objects.
     */
    public StudentListAdapter(List<SelectUserModel> students) {
        this.students = students;
        for (int i=0;i<this.students.size();i++){
            this.students.get(i).setSelected(false);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindStudentView((ViewHolder) holder,position);
    }

    @NonNull
    public ViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.select_student_item, parent, false));
    }
    public void bindStudentView(@NonNull final ViewHolder holder, int position) {
        final SelectUserModel selectedUser = students.get(position);
        holder.studentNameCheckBox.setText(selectedUser.getDisplayName());
        // The tag carries the bound position into the click handler.
        holder.studentNameCheckBox.setTag(position);
        // Unboxes the Boolean flag, which the constructor has set on every row before any bind.
        holder.studentNameCheckBox.setChecked(selectedUser.getSelected());
        holder.studentNameCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                Log.d("dateIssue", "onClick: "+position);
                // Example with three rows and a tap on position 1: rows 0 and 2 are cleared, row 1
                // is set and passed to the listener, then notifyDataSetChanged rebinds all three
                // checkboxes.
                for (int i=0;i<students.size();i++){
                    if(i==position){
                        students.get(i).setSelected(true);
                        // The listener has to be set before the first tap; the activity sets it
                        // right after attaching the adapter.
                        itemClickListener.onItemSelected(students.get(i));
                    }else {
                        students.get(i).setSelected(false);
                    }
                }
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return students.size();
    }
    public void setItemClickListener(StudentItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox studentNameCheckBox;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            studentNameCheckBox=itemView.findViewById(R.id.student_name);
        }
    }
    public interface StudentItemClickListener {
        void onItemSelected(SelectUserModel selectedUser);
    }
}
