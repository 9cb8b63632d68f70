// Stand-in for the UI kit's IconRoundedLetterView: a RoundedLetterView whose title is an icon glyph.
package com.androizen.materialdesign.widget;

import android.content.Context;
import android.util.AttributeSet;

public class IconRoundedLetterView extends RoundedLetterView {
    public IconRoundedLetterView(Context context) {
        super(context);
    }

    public IconRoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconRoundedLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
