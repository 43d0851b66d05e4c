package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * TextView that draws with one of the fonts kept in assets/fonts. Typefaces are loaded once and
 * shared, as each createFromAsset call would load the font file again.
 */
public class TypefaceTextView extends TextView {

    public enum Font {
        OPEN_SANS("OpenSans-Regular"),
        OPEN_SANS_BOLD("OpenSans-Bold"),
        OPEN_SANS_EXTRA_BOLD("OpenSans-ExtraBold"),
        OPEN_SANS_LIGHT("OpenSans-Light"),
        OPEN_SANS_SEMI_BOLD("OpenSans-Semibold");

        private final String name;

        Font(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param name a font file name in assets/fonts without ".ttf", e.g. Font.OPEN_SANS.getName()
     */
    public static Typeface getTypefaceFromName(Context context, String name) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
                typefaces.put(name, typeface);
            }
            return typeface;
        }
    }

    public void setTypefaceFromName(String name) {
        setTypeface(getTypefaceFromName(getContext(), name));
    }
}
