/*
 * Loads a font from the app's assets and uses reflection to swap it into Typeface's static fields,
 * so later lookups of the replaced fonts return it. On API 21 and above, the private
 * sSystemFontMap is replaced by a map that sends five sans-serif family names to the new font.
 * Then, on every API level, the static Typeface field named by currentFontName is overwritten with
 * the same font.
 */
package com.syvolin.fly360.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FontUtils
{
    public static void replaceSystemFont(Context context, String currentFontName, String newFontFileName) {
        Typeface newFont = Typeface.createFromAsset( context.getAssets(), newFontFileName );
        if( Build.VERSION.SDK_INT >= 21 ) {
            final Map<String, Typeface> newMap = new HashMap<String, Typeface>();
            newMap.put("sans-serif", newFont);
            newMap.put("sans-serif-light", newFont);
            newMap.put("sans-serif-condensed", newFont);
            newMap.put("sans-serif-thin", newFont);
            newMap.put("sans-serif-medium", newFont);

            try {
                final Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
                staticField.setAccessible( true );
                // The target is null because the field is static. The whole map is replaced rather
                // than merged, so only the five keys above remain in it.
                staticField.set(null, newMap);
            } catch( NoSuchFieldException e ) {
                Log.e( "TypefaceUtil", "No such field. Can not set custom font " + newFontFileName + " instead of " + currentFontName );
            } catch( IllegalAccessException e ) {
                Log.e( "TypefaceUtil", "Illegal access. Can not set custom font " + newFontFileName + " instead of " + currentFontName );
            }
        }

        try {
            final Field staticField = Typeface.class.getDeclaredField(currentFontName);
            staticField.setAccessible( true );
            staticField.set( null, newFont );
        } catch (Exception e) {
            Log.e( "TypefaceUtil", "Can not set custom font " + newFontFileName + " instead of " + currentFontName );
        }
    }
}
