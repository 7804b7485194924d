/*
 * A text span that replaces the paint's typeface with a given one, both when text is drawn and
 * when it is measured, so that the measured widths match the drawn text. Both overrides call one
 * static helper. When the paint's current style asks for bold or italic and the new typeface lacks
 * it, the helper fakes that style.
 */
package com.drarobex.notes.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import com.drarobex.notes.commons.utils.UoloLogger;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    /**
     * Constructs a typeface span from a {@link Typeface}.
     *
     * @param typeface the {@link Typeface} to use
     */
    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
        if(typeface == null) {
            Log.e("CustomTypefaceSpan",  "null typeface");
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        UoloLogger.info("CustomTypefaceSpan", "applyCustomTypeface");
        // A null typeface leaves the paint unchanged, apart from the log line above.
        if (tf == null) {
            return;
        }
        int oldStyle;

        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // These are the style bits set on the old face but missing from the new one. For example,
        // an old BOLD_ITALIC (3) with a NORMAL (0) face gives 3, so the helper fakes both bold and
        // the italic skew.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        UoloLogger.info("CustomTypefaceSpan", "set paint typeface: " + tf.toString());
        paint.setTypeface(tf);
    }
}
