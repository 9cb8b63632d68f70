// Stand-in for the UI kit's RoundedLetterView: draws its title letter(s) centred on a filled circle.
package com.androizen.materialdesign.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class RoundedLetterView extends View {
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String titleText = "";
    private float titleSize;

    public RoundedLetterView(Context context) {
        this(context, null);
    }

    public RoundedLetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(Color.GRAY);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // android:text presets the title, android:background the circle colour.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        titleSize = a.getDimension(0, 0f);
        titlePaint.setColor(a.getColor(1, Color.WHITE));
        CharSequence text = a.getText(2);
        a.recycle();
        if (text != null) {
            titleText = text.toString();
        }
        if (getBackground() instanceof ColorDrawable) {
            circlePaint.setColor(((ColorDrawable) getBackground()).getColor());
            setBackground(null);
        }
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String title) {
        titleText = title == null ? "" : title;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        titlePaint.setTextSize(titleSize > 0 ? titleSize : radius);
        canvas.drawText(titleText, cx, cy - (titlePaint.descent() + titlePaint.ascent()) / 2f, titlePaint);
    }
}
