/*
 * Loads TrueType fonts from the app's assets and caches each one by filename for the life of the
 * process.
 */
package com.drarobex.notes.attendance.platform.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceProvider {

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>(
            4);

    public static Typeface getTypeface(Context context, String filename) {
        Typeface tempTypeface = typefaceCache.get(filename);

        if (tempTypeface == null) {
            // For OpenSans-Regular the path is fonts/OpenSans-Regular.ttf; if createFromAsset
            // fails, nothing is cached.
            String fontPath = "fonts/" + filename + ".ttf";
            tempTypeface = Typeface.createFromAsset(context.getAssets(),
                    fontPath);
            typefaceCache.put(filename, tempTypeface);
        }

        return tempTypeface;
    }

}
