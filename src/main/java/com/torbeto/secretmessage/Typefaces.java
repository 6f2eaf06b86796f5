/*
 * Loads font files from the app's assets on first request and keeps each resulting Typeface in a
 * static field. Later calls return that same cached object. Each getter handles one font on its
 * own, and none depends on another having run.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.graphics.Typeface;

public class Typefaces
{
    /**
     * Each field stays null until its getter first runs; after that it holds the loaded font and
     * is never reset.
     */
    private static Typeface cabinBold = null;
    private static Typeface cabinRegular = null;
    private static Typeface ubuntuMono = null;
    private static Typeface ubuntuMonoBold = null;
    private static Typeface underlineGapFont = null;

    public static Typeface getCabinBold(Context context)
    {
        // The Context is only used for its assets on this first call; later calls ignore whatever
        // Context is passed.
        if(cabinBold == null)
        {
            cabinBold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/cabinsketch-bold.ttf");
        }
        return cabinBold;
    }

    public static Typeface getCabinRegular(Context context)
    {
        if(cabinRegular == null)
        {
            cabinRegular = Typeface.createFromAsset(context.getAssets(),
                    "fonts/cabinsketch-regular.ttf");
        }
        return cabinRegular;
    }

    public static Typeface getUbuntuMono(Context context)
    {
        if(ubuntuMono == null)
        {
            ubuntuMono = Typeface.createFromAsset(context.getAssets(),
                    "fonts/UbuntuMono-R.ttf");
        }
        return ubuntuMono;
    }

    public static Typeface getBoldUbuntuMono(Context context)
    {
        if(ubuntuMonoBold == null)
        {
            ubuntuMonoBold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/UbuntuMono-B.ttf");
        }
        return ubuntuMonoBold;
    }

    public static Typeface getUnderlineFont(Context context)
    {
        if(underlineGapFont == null)
        {
            underlineGapFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/Ayuthaya.ttf");
        }
        return underlineGapFont;
    }
}
