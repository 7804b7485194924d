/*
 * Builds a Tooltip around a FTUEHintView showing the given text and button label, with fixed
 * alpha, colour and pointer height. Whether the hint cancels itself or dismisses the tooltip from
 * its button depends on the cancelable flag.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.view.View;

import com.drarobex.notes.inhouse.supertooltips.Tooltip;
import com.drarobex.notes.views.FTUEHintView;

public class TooltipUtils {

    public static Tooltip createTooltip (Context context, View content, int pointerGravity, CharSequence text, CharSequence positiveButtonText, boolean cancelable) {

        FTUEHintView hintView = new FTUEHintView(context, text, positiveButtonText);
        // The hint view is passed as the anchor and the caller's view as the content, and the
        // pointer side comes from pointerGravity.
        Tooltip tooltip = new Tooltip.Builder(context)
                .setAnchorView(hintView)
                .setContentView(content)
                .setAlpha(0.90f)
                .setBackgroundColor(0x212121)
                .setPointerHeight(40f)
                .setGravity(pointerGravity)
                .build();

        // A cancelable hint handles its own closing; otherwise its dismiss action closes the whole
        // tooltip.
        if (cancelable)
            hintView.setCancelable(true);
        else
            hintView.setDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tooltip.dismiss();
                }
            });

        return tooltip;
    }
}
