/*
 * Shows at most the first three tags of a list as TagButtons, drawing the selected tag differently
 * from the rest. Clicking a button passes that tag's text to an optional NotesCallback.
 * setSelectedTag stores the selection and triggers a redraw of every row.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.views.TagButton;
import com.drarobex.notes.utils.NotesCallback;

import java.util.ArrayList;

public class TagsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private NotesCallback callback;
    private final Context context;
    private int layoutId;
    /**
     * Must be non-null, because getCount reads its size directly.
     */
    private ArrayList<String> tags;

    private Typeface typeface;
    private String selectedTag;

    @Override
    public int getCount() {
        // Caps the rows at three, so a list of five tags shows only the first three.
        return Math.min(tags.size(),3);
    }

    @Override
    public Object getItem(int i) {
        return getTag(i);
    }

    public String getTag(int i) {
        return tags.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public TagsAdapter(Context context, int layoutId, @NonNull ArrayList<String> tags){

        this.context=context;
        this.layoutId=layoutId;
        this.tags=tags;

        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Medium.ttf");

    }
    public void setCallback(NotesCallback callback) {
        this.callback = callback;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        if(view==null){
            // Inflated with no parent, so the row root's layout parameters are not resolved
            // against the list.
            view=inflater.inflate(R.layout.tags_item_layout,null);

            holder=new ViewHolder();
            final ViewHolder newHolder=holder;

            holder.tagButton=(TagButton)view.findViewById(R.id.tag_button);
            holder.tagButton.setTypeface(typeface, Typeface.BOLD);

            // Attached once per created view; it reads the holder's position at click time, so a
            // recycled view reports the tag it currently shows.
            holder.tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(callback!=null)
                    callback.matches(tags.get(newHolder.position));
                }
            });

            view.setTag(holder);
        }else{
            holder=(ViewHolder)view.getTag();
        }
        // Updated on every bind, which keeps the click listener in step with recycling.
        holder.position=i;

        String tag=getTag(i);
        // setupLayout(false) marks the selected tag. Every other tag gets true, and so do all tags
        // when nothing is selected.
        if(selectedTag!=null && selectedTag.equals(tag))
            holder.tagButton.setupLayout(false);
        else
            holder.tagButton.setupLayout(true);

        holder.tagButton.setText(getTag(i));

        return view;
    }

    //view holder
    private class ViewHolder{
        TagButton tagButton;
        int position;
    }

    /**
     * Redraws all rows so the previous selection loses its marked layout.
     */
    public void setSelectedTag(String selectedTag) {
        this.selectedTag = selectedTag;
        notifyDataSetChanged();
    }
}
