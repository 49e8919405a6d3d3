/*
 * Stand-in for the library's fade listeners: each sets the alpha of the views it is given to the
 * animated value.
 */
package com.google.android.material.internal;

import android.animation.ValueAnimator;
import android.view.View;

import java.util.List;

public final class q_2 {
    public static ValueAnimator.AnimatorUpdateListener f(View view) {
        return animator -> view.setAlpha((Float) animator.getAnimatedValue());
    }

    public static ValueAnimator.AnimatorUpdateListener e(List<View> views) {
        return animator -> { for (View view : views) view.setAlpha((Float) animator.getAnimatedValue()); };
    }
}
