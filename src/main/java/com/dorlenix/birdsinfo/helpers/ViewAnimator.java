/*
 * Shows, hides or swaps views at once, and fades them in over 200 ms where a fade applies.
 */
package com.dorlenix.birdsinfo.helpers;

import android.view.View;
import android.widget.ImageView;

/**
 * Small view animations. The visibility or image changes at once; expand and swapImage then fade
 * the view in, and collapse calls its listener when the view is gone.
 */
public class ViewAnimator {

    private static final long DURATION = 200;

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public static void swapImage(ImageView imageView, int drawableRes, AnimationEndListener listener) {
        imageView.setImageResource(drawableRes);
        fadeIn(imageView);
        // The listener runs right away, before the fade has finished.
        if (listener != null)
            listener.onAnimationEnd();
    }

    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
        fadeIn(view);
    }

    public static void collapse(View view, AnimationEndListener listener) {
        view.animate().cancel();
        // Any running fade is cancelled and alpha restored, so the hidden view is fully opaque
        // when made visible again.
        view.setAlpha(1f);
        view.setVisibility(View.GONE);
        if (listener != null)
            listener.onAnimationEnd();
    }

    private static void fadeIn(View view) {
        view.animate().cancel();
        // Starting from alpha 0 restarts the fade even when the view was already visible.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(DURATION);
    }
}
