package com.drarobex.notes.attendance.quartz.attendance.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.veldeto.smartparent.R;

/**
 * Draws a colored square with the first letter of a name. One Canvas and one letter buffer are
 * reused, so calls must not overlap across threads.
 */
public class LetterTileProvider {
    /**
     * The {@link TextPaint} used to draw the letter onto the tile.
     */
    private final TextPaint textPaint = new TextPaint();

    /**
     * The size (in pixels) to draw the letter in the center of the tile.
     */
    private final int fontSize;

    /**
     * The bounds of the text so we can center our letter within our tile.
     */
    private final Rect textBounds = new Rect();

    /**
     * The {@link Canvas} to write on.
     */
    private final Canvas canvas = new Canvas();

    /**
     * Buffer to contain the letter that will be written onto the tile.
     */
    private final char[] letterBuffer = new char[1]; // Buffer to hold the single letter.

    /**
     * The array of colors choose from when selecting the background.
     */
    private final TypedArray tileColors;

    /**
     * The default bitmap to use.
     */
    private final Bitmap defaultIcon;

    public LetterTileProvider(final Context context, final int fontSize) {
        final Resources res = context.getResources();
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);
        this.tileColors = res.obtainTypedArray(R.array.letter_tile_colors);
        this.fontSize = fontSize;
        this.defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    public LetterTileProvider(final Context context) {
        this(context,context.getResources().getDimensionPixelSize(R.dimen.tile_letter_font_size));
    }

    public Bitmap provideLetterTile(final String displayName, final String colorKey, final int tileWidth, final int tileHeight) {
        // A null or empty name falls back to "?". That character is not alphanumeric, so the
        // default icon is drawn on the color derived from "?".
        if ((displayName == null) || displayName.isEmpty()) {
            return   provideLetterTile( "?", "?", tileWidth, tileHeight);
        }
        final Bitmap bitmap = Bitmap.createBitmap(tileWidth, tileHeight,  Bitmap.Config.ARGB_8888);
        final char firstChar = displayName.charAt(0);
        final int x = 0;
        final int y = 0;
        final Canvas c = this.canvas;

        c.setBitmap(bitmap);

        c.drawColor(getTileColor(colorKey));

        if (isAlphanumeric(firstChar)) {
            this.letterBuffer[0] = Character.toUpperCase(firstChar);
            this.textPaint.setTextSize(this.fontSize);
            this.textPaint.getTextBounds(this.letterBuffer, 0, 1, this.textBounds);
            // drawText takes the baseline, so half the glyph height is added to the center. With a
            // 48 px tile and bounds 20 px tall, the baseline is at 34. Align.CENTER handles the
            // horizontal centering.
            c.drawText(this.letterBuffer, 0, 1, x + tileWidth / 2, y + tileHeight / 2 + (this.textBounds.bottom - this.textBounds.top) / 2, this.textPaint);
        }
        else {
            // The icon is drawn unscaled at the top-left corner.
            c.drawBitmap(this.defaultIcon, 0, 0, null);
            // Draw default icon.
        }

        return bitmap;
    }

    /**
     * Gets the tile color to draw based on the color key.
     *
     * @param key The object key.
     * @return The color to draw.
     */
    private int getTileColor(final String key) {
        // The same key always gives the same color. Only the first 8 entries of letter_tile_colors
        // are used, and a missing entry gives cyan. For "Bob", hashCode is 66965, and 66965 % 8 =
        // 5.
        final int color = Math.abs(key.hashCode()) % 8;
        return tileColors.getColor(color, Color.CYAN);
    }

    /**
     * Returns if a character is in the typical Latin alphabet a-z, A-Z, or 0-9.
     */
    private static boolean isAlphanumeric(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c  && c <= 'z') || ('0' <= c  && c <= '9');
    }

}
