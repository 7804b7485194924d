/*
 * Supplies a list or spinner with three fixed reply choices. Each position has a label and a
 * numeric id taken from optionValues, and that id picks the row background: 1 positive, 2 neutral,
 * 3 negative. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;

public class RSVPOptionsAdapter extends BaseAdapter {

    private String[] options={"I'm Attending","Not Attending","Maybe"};
    /**
     * Parallel to options by index, so Not Attending at position 1 has id 3 and Maybe at position
     * 2 has id 2. Both arrays must stay the same length.
     */
    private int[] optionValues={1,3,2};
    private Typeface typeface;
    private LayoutInflater inflater;

    public RSVPOptionsAdapter(Context context){

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loaded from the app assets at construction, so the font file must exist there or
        // creation fails.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-SemiBold.ttf");

    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int i) {
        return getOption(i);
    }

    public String getOption(int i){
        return options[i];
    }

    /**
     * Returns the option's value rather than its position; getItemId(1) gives 3.
     */
    @Override
    public long getItemId(int i) {
        return optionValues[i];
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // Inflates and tags a new row only when none is recycled. A recycled row reuses the
        // TextView stored in its tag.
        if(view==null){

            view=inflater.inflate(R.layout.rsvp_options_layout,viewGroup,false);

            holder=new ViewHolder();
            holder.textView=(TextView)view.findViewById(R.id.rsvp_option_textview);

            view.setTag(holder);

        }else{
            holder=(ViewHolder)view.getTag();
        }

        holder.textView.setText(getOption(i));

        //set bg
        long val=getItemId(i);
        // An id other than 1, 2 or 3 keeps whatever background the recycled row already had.
        if(val==1L){
            holder.textView.setBackgroundResource(R.drawable.rsvp_positive_bg);
        }else if(val==2L){
            holder.textView.setBackgroundResource(R.drawable.rsvp_neutral_bg);

        }else if(val==3L){
            holder.textView.setBackgroundResource(R.drawable.rsvp_negative_bg);

        }

        return view;
    }

    //viewholder class
    private class ViewHolder{

        public TextView textView;

    }

}
