// Stand-in for the UI kit's MaterialDesignIconsTextView: a TextView that shows icon glyph strings.
package com.androizen.materialdesign.widget.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * No icon typeface is set here, unlike the kit's view, which loads one.
 */
public class MaterialDesignIconsTextView extends TextView {
    public MaterialDesignIconsTextView(Context context) {
        super(context);
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
