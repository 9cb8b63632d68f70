// Stand-in for the UI kit's RobotoTextView: a TextView whose Roboto face is picked by number.
package com.androizen.materialdesign.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
    // Roboto faces in name order: Black, BlackItalic, Bold, BoldItalic, Italic, Light, LightItalic,
    // Medium, MediumItalic, Regular (9), Thin, ThinItalic.
    private static final String[] FAMILIES = {"sans-serif-black", "sans-serif-black", "sans-serif", "sans-serif",
            "sans-serif", "sans-serif-light", "sans-serif-light", "sans-serif-medium", "sans-serif-medium",
            "sans-serif", "sans-serif-thin", "sans-serif-thin"};
    private static final int[] STYLES = {Typeface.NORMAL, Typeface.ITALIC, Typeface.BOLD, Typeface.BOLD_ITALIC,
            Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC,
            Typeface.NORMAL, Typeface.NORMAL, Typeface.ITALIC};

    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRobotoTypeface(int typeface) {
        int index = typeface >= 0 && typeface < FAMILIES.length ? typeface : 9;
        // Uses system sans-serif families in this stub, unlike the kit's view, which loads bundled
        // Roboto font files; out-of-range numbers fall back to Regular.
        setTypeface(Typeface.create(FAMILIES[index], STYLES[index]));
    }
}
