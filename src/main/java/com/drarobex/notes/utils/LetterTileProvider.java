package com.drarobex.notes.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

import androidx.annotation.ColorInt;

import com.drarobex.dave.baba.vidyalaya.R;

/**
 * A class that generates {@link Bitmap}s with a letter in the center of it.
 */
public class LetterTileProvider {
    /**
     * The paint, bounds, canvas and one-character buffer are shared across calls, so an instance
     * is not meant for concurrent drawing.
     */
    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    private final char[] letterBuffer = new char[1];

    private final TypedArray colors;
    private final TypedArray chatColors;
    private final int textSize;
    private final Bitmap defaultIcon;
    private Typeface typeface;
    String text;

    /**
     * Constructs a LetterTileProvider.
     *
     * @param context The {@link Context} to use.
     */
    public LetterTileProvider(Context context,int textSize) {

        final Resources res = context.getResources();

        // Resources.getFont exists only from API 26; older versions load the same font from
        // assets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            typeface = context.getResources().getFont(R.font.proximanovaregular);
        } else {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/proxima/proximanovaregular.ttf");
        }
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Load tile colors
        colors = res.obtainTypedArray(com.veldeto.smartparent.R.array.letter_tile_colors);
        chatColors = res.obtainTypedArray(R.array.chat_letter_tile_colors);

        this.textSize = textSize;
        // Fallback image drawn unscaled at 0,0 when the first character is not allowed.
        defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Uses the given typeface as is; null leaves the paint's default. This constructor also uses a
     * different default icon.
     */
    public LetterTileProvider(Context context,int textSize, Typeface typeface) {

        final Resources res = context.getResources();
        this.typeface = typeface;
        textPaint.setTypeface(this.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Load tile colors
        colors = res.obtainTypedArray(com.veldeto.smartparent.R.array.letter_tile_colors);
        chatColors = res.obtainTypedArray(R.array.chat_letter_tile_colors);

        this.textSize = textSize;
        defaultIcon = BitmapFactory.decodeResource(res, R.drawable.uolo_notes);
    }

    /**
     * Text size comes from the tile_letter_font_size dimension in pixels.
     */
    public LetterTileProvider(Context context){
        this(context,context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.tile_letter_font_size));
    }


    @ColorInt
    public static int withAlpha(@ColorInt int color,float ratio){
        final int alpha=Math.round(Color.alpha(color)*ratio);
        final int r=Color.red(color);
        final int g=Color.green(color);
        final int b=Color.blue(color);
        return Color.argb(alpha,r,g,b);
    }

    /**
     * Creates a tile {@link Bitmap} based on some text.
     *
     * @param displayName The name of the contact.
     * @param key A unique key used to decide the color of the background tile.
     * @param width The desired width of the resulting bitmap.
     * @param height The desired height of the resulting bitmap.
     * @param shade Whether the background is a light tint of the tile color instead of white.
     * @return The resulting {@link Bitmap}.
     */
    public Bitmap createTileBitmap(String displayName, String key, int width,int height,boolean shade) {


       // key is used as given when displayName is non-empty. It must then be non-null whenever
       // shade is set or the letter is drawn, because its hashCode picks the color.
       this.text =displayName;
        // if displayName is empty, use "?" for both the letter and the key
        if (displayName == null || displayName.isEmpty()) {
            displayName = key =  "?";
        }

        // A new ARGB_8888 bitmap per call; the shared canvas is pointed at it.
        final Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);

        final char firstChar = displayName.charAt(0);


        Canvas c = canvas;
        if(c == null) {
            c = new Canvas();
        }

        c.setBitmap(bitmap);

        // Draw letter or drawable tile to the canvas
        if(shade) {
            // Shaded tiles use the key's color at 20% of its alpha, so 255 becomes 51.
            c.drawColor(withAlpha(getTileColor(key), 0.2F));
        }else{
            c.drawColor(withAlpha(Color.WHITE, 1F));
        }
        if (isAllowedLetter(firstChar)) {
            // First check if we can put the letter in the tile
            letterBuffer[0] = Character.toUpperCase(firstChar);

            textPaint.setTextSize(textSize);

            textPaint.setColor(getTileColor(key));

            // Get the bounds of the text so that it can be centered
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            // x is the middle because the paint is centre-aligned. Adding half the glyph's bounds
            // height to height/2 centres the letter vertically.
            c.drawText(letterBuffer, 0, 1, width / 2, (height / 2 + (textBounds.bottom - textBounds.top) / 2), textPaint);

        } else {
            try {
                // We can't put the letter so we draw a default icon
                c.drawBitmap(defaultIcon, 0, 0, null);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        return bitmap;
    }

    /**
     * Returns a deterministic color based on the provided key.
     *
     * @param key The key used to generate the tile color
     * @return A new or previously chosen color used for the tile background color
     */
    public int getTileColor(String key) {

        // Only the first six entries are used, and the same key always maps to the same entry.
        // Cyan is returned when the entry has no color.
        int color = Math.abs(key.hashCode()) % 6;
        return colors.getColor(color, 0xFF00FFFF);
    }

    public int getChatTileColor(String key) {

        // Same scheme with five chat colors.
        int color = Math.abs(key.hashCode()) % 5;
        return chatColors.getColor(color, 0xFF00FFFF);
    }

    /**
     * Returns whether the given character can be drawn as a tile letter.
     *
     * @param letter The character to check
     * @return A boolean indicating if the letter is a single letter of the English alphabet, a digit or a question mark
     */
    private static boolean isAllowedLetter(char letter) {
        // ASCII only: accented letters and other scripts fall back to the default icon.
        return ('A' <= letter && letter <= 'Z') || ('a' <= letter && letter <= 'z') || ('0' <= letter && letter <= '9') || letter == '?';
    }
}
