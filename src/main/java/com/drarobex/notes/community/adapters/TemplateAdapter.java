/*
 * Lists templates by name and reports a tapped row to the TemplateItem listener passed in at
 * construction. addTemplates appends and refreshes the whole list. onBindViewHolder sets the name
 * and attaches a click handler to the row's root layout, while each ViewHolder sets its text to
 * the light typeface once when created.
 */
package com.drarobex.notes.community.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.community.Template;
import com.drarobex.notes.ui.community.TemplateItem;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

    private List<Template> templates;
    private Context context;
    /**
     * Receives onTemplateSelected for whichever row the user taps.
     */
    private TemplateItem itemSelectListener;
    private LetterTileProvider letterTileProvider;

    public TemplateAdapter(Context context, TemplateItem itemSelectListener) {
        this.context = context;
        this.itemSelectListener = itemSelectListener;
        templates = new ArrayList<>();
        letterTileProvider = new LetterTileProvider(context, CommunityUtils.getTileFontSize(context));
    }

    public void addTemplates(List<Template> templateList) {
        templates.addAll(templateList);
        notifyDataSetChanged();
    }

    /**
     * Creating view holder method
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's own context instead of the parent's.
        View v = LayoutInflater.from(context).inflate(R.layout.community_select_recycler_template_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Binding view holder method
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Template template = templates.get(position);
        // Reads the public name field of Template directly.
        holder.textView.setText(template.name);

        // A fresh listener is attached on every bind, capturing this position's template, so a
        // recycled row always reports the template it currently shows.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelectListener.onTemplateSelected(template);
            }
        });
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    /**
     * view holder class
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        TextView textView;

        private Typeface lightTypeface;
        private Typeface mediumTypeface;
        private Typeface boldTypeface;

        public ViewHolder(View v) {
            super(v);

            // The root layout is the click target; the text view shows the template name.
            rootLayout = (RelativeLayout) v.findViewById(R.id.community_template_item_rootlayout);
            textView = (TextView) v.findViewById(R.id.community_template_item_text);
            initTypefaces();
        }

        /**
         * Looks up the typefaces by TypefaceUtils style number through the adapter's context; the
         * name text uses the light one.
         */
        private void initTypefaces() {
            // fetch and initialize the typefaces for this object
            lightTypeface = TypefaceUtils.getTypeface(context, 1);
            boldTypeface = TypefaceUtils.getTypeface(context, 5);
            mediumTypeface = TypefaceUtils.getTypeface(context, 3);

            textView.setTypeface(lightTypeface);
        }

    }
}
