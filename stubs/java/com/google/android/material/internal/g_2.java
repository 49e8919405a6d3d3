/*
 * Stand-in for the library's search transition builder. It animates between the bar and the
 * search view: expanding (i), the search view shows at the start and slides from the bar's place
 * (the bar's top plus the offset) to its own, while the end-anchored views slide in from the
 * bar's end and fade in; collapsing (g) runs the same backwards and hides the search view at the
 * end. The update listener, the duration and the listeners it is handed go on each animator.
 */
package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class g_2 {
    final View bar, view;
    final List<AnimatorListenerAdapter> listeners = new ArrayList<>();
    ValueAnimator.AnimatorUpdateListener update;
    List<View> anchored = new ArrayList<>();
    int offset;
    long duration;

    public g_2(View bar, View view) { this.bar = bar; this.view = view; }

    public g_2 m(ValueAnimator.AnimatorUpdateListener value) { update = value; return this; }

    public g_2 n(int value) { offset = value; return this; }

    public g_2 c(List<View> views) { anchored = views; return this; }

    public g_2 o(long value) { duration = value; return this; }

    public g_2 d(AnimatorListenerAdapter listener) { listeners.add(listener); return this; }

    public Animator i() { return build(true); }

    public Animator g() { return build(false); }

    Animator build(boolean expand) {
        ValueAnimator animator = ValueAnimator.ofFloat(expand ? 0f : 1f, expand ? 1f : 0f);
        animator.setDuration(duration);
        animator.addUpdateListener(frame -> {
            float shown = (Float) frame.getAnimatedValue();
            view.setTranslationY((1f - shown) * (bar.getTop() + offset - view.getTop()));
            for (View child : anchored) {
                child.setTranslationX((1f - shown) * (bar.getRight() - view.getRight()));
                child.setAlpha(shown);
            }
        });
        if (update != null) animator.addUpdateListener(update);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { if (expand) view.setVisibility(View.VISIBLE); }

            @Override public void onAnimationEnd(Animator animation) { if (!expand) view.setVisibility(View.GONE); }
        });
        for (AnimatorListenerAdapter listener : listeners) animator.addListener(listener);
        return animator;
    }
}
