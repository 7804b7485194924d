/*
 * Binds a list of students into display-only rows that show each name and a circular picture.
 * onCreateViewHolder and onBindViewHolder delegate to inflateViewHolder and bindItem, and bindItem
 * reads the student at the row's position from the list given to the constructor. The picture
 * comes from the student's image file when that file decodes; otherwise it is a letter tile drawn
 * from the name, sized from dimension resources. Each row's checkbox is hidden, and a row click is
 * forwarded to an ItemCallback only if one is set.
 */
package com.drarobex.notes.attendance.quartz.attendance.attendancelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeto.smartparent.R;
import com.drarobex.notes.attendance.quartz.attendance.studentlist.StudentData;
import com.drarobex.notes.attendance.quartz.attendance.utils.CircularImageView;
import com.drarobex.notes.attendance.quartz.attendance.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttendanceObjectAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied here, so changes the caller makes to its list appear after
     * notifyDataSetChanged.
     */
    List<StudentData> students;
    LetterTileProvider letterTileProvider;
    List<StudentData> selected;
    Context context;
    int layoutId;
    int tileSize;
    int tileFontSize;
    private ItemCallback itemCallback;
    private Typeface typeface;

    public AttendanceObjectAdapter(Context context, int layoutId, @NonNull List<StudentData> students) {
        this.context = context;
        this.layoutId = layoutId;
        this.students = students;
        final Resources resources = context.getResources();
        // getDimensionPixelOffset truncates the dimension to whole pixels, while the font size
        // below uses getDimensionPixelSize, which rounds and keeps at least one pixel for a
        // non-zero value.
        this.tileSize = resources.getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        this.tileFontSize = resources.getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        this.letterTileProvider = new LetterTileProvider(context, tileFontSize);
        selected = new ArrayList<>();
        this.typeface = TypefaceUtils.getTypeface(context, 9);
    }


    @NonNull
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    public void bindItem(ViewHolder holder, int position) {

        // position indexes the constructor's list directly, because getItemCount reports that
        // list's size.
        StudentData studentData = students.get(position);
        String name = studentData.getName();
        holder.nameText.setText(name);
        String imagePath = studentData.getImagePath();
        File file = new File(imagePath);
        String filename = file.getAbsolutePath();
        // decodeFile returns null when the file is absent or cannot be decoded, and that null
        // triggers the letter-tile fallback below.
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        if (bitmap == null) {
            // The name fills both of the provider's text arguments, and the tile is square,
            // tileSize pixels on each side.
            bitmap = letterTileProvider.provideLetterTile(studentData.getName(), studentData.getName(), tileSize, tileSize);
        }
        holder.pictureView.setImageBitmap(bitmap);
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return students == null ? 0 : students.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);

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

        public TextView nameText;
        public LinearLayout objectLayout;
        public CircularImageView pictureView;
        public CheckBox checkBox;
        public View rootView;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            // The ripple background is applied only on API 21 and later, and it replaces whatever
            // background the row layout declared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                v.setBackgroundResource(com.drarobex.dave.baba.vidyalaya.R.drawable.ripple_bg);
            }
            v.setOnClickListener(this);
            v.setClickable(true);
            nameText = v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.student_name_textview);
            nameText.setTypeface(typeface);
            objectLayout = (LinearLayout) v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.student_object_layout_id);
            pictureView = (CircularImageView) v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.student_picture_imageview);
            checkBox = (CheckBox) v.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.atteudance_checkbox);
            // These rows only list students, so the row layout's checkbox is hidden.
            checkBox.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the row is being removed, and that
            // value is passed on unchanged.
            int position = getAdapterPosition();
            if (itemCallback != null) {
                itemCallback.onItemClick(rootView, position);
            }
        }
    }
}
