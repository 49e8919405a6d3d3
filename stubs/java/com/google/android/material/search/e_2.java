/*
 * Stand-in for the search-bar library's hand-over listener: when the center view's own animation
 * ends, it starts the animator it holds.
 */
package com.google.android.material.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class e_2 extends AnimatorListenerAdapter {
    final Animator next;

    public e_2(Animator next) { this.next = next; }

    @Override public void onAnimationEnd(Animator animation) { next.start(); }
}
