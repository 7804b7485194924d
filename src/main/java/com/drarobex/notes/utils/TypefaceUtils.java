/*
 * Loads font files from the app's assets on demand and hands them out by integer ID. Each loaded
 * Typeface is kept in its own static field, so a font file is read at most once per process. The
 * AssetManager comes from the first non-null Context passed in and is reused for all later calls,
 * so every caller shares the font cache and the asset source.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

public class TypefaceUtils {
	private static Typeface dosisLight;
	private static Typeface dosisRegular;
	private static Typeface dosisMedium;
	private static Typeface dosisSemiBold;
	private static Typeface dosisBold;
	private static Typeface dosisExtraLight;
	private static Typeface dosisExtraBold;
	 
	private static Typeface proximaNovaBold;
	private static Typeface proximaNovaRegular;
	private static Typeface proximaNovaSemibold;
	
	/**
	 * Stays null until getTypeface sees a non-null Context, and once set it is never replaced,
	 * even if a later call passes a different Context.
	 */
	public static AssetManager assetManager;
	
	/**
	 * Returns null when no AssetManager is available yet or when fontID matches no case. IDs 1 to
	 * 7 pick Dosis weights and 8 to 10 pick Proxima Nova weights. For example, the first call with
	 * ID 5 loads Dosis-Regular.ttf, and later calls with 5 return that same cached instance.
	 */
	public static Typeface getTypeface(@Nullable Context context, int fontID) {
		if(context != null && assetManager == null)
			assetManager = context.getAssets();
		if(assetManager == null) {
			return null;
		}
		Typeface typeface = null;
		switch(fontID) {
		// DOSIS
		case 3:
			if(dosisLight == null) {
				dosisLight = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-Light.ttf");
			}
			typeface = dosisLight;
			break;
		case 5:
			if(dosisRegular == null) {
				dosisRegular = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-Regular.ttf");
			}
			typeface = dosisRegular;
			break;
		case 4:
			if(dosisMedium == null) {
				dosisMedium = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-Medium.ttf");
			}
			typeface = dosisMedium;
			break;
		case 6:
			if(dosisSemiBold == null) {
				dosisSemiBold = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-SemiBold.ttf");
			}
			typeface = dosisSemiBold;
			break;
		case 1:
			if(dosisBold == null) {
				dosisBold = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-Bold.ttf");
			}
			typeface = dosisBold;
			break;
		case 7:
			if(dosisExtraLight == null) {
				dosisExtraLight = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-ExtraLight.ttf");
			}
			typeface = dosisExtraLight;
			break;
		case 2:
			if(dosisExtraBold == null) {
				dosisExtraBold = Typeface.createFromAsset(assetManager, "fonts/Dosis/Dosis-ExtraBold.ttf");
			}
			typeface = dosisExtraBold;
			break;
		// PROXIMA NOVA
		case 8:
			if(proximaNovaBold == null) {
				proximaNovaBold = Typeface.createFromAsset(assetManager, "fonts/proxima/proximanovabold.otf");
			}
			typeface = proximaNovaBold;
			break;
		case 9:
			if(proximaNovaRegular == null) {
				proximaNovaRegular = Typeface.createFromAsset(assetManager, "fonts/proxima/proximanovaregular.ttf");
			}
			typeface = proximaNovaRegular;
			break;
		case 10:
			if(proximaNovaSemibold == null) {
				proximaNovaSemibold = Typeface.createFromAsset(assetManager, "fonts/proxima/proximanovasemibold.otf");
			}
			typeface = proximaNovaSemibold;
			break;
		}
		return typeface;
	}
}
