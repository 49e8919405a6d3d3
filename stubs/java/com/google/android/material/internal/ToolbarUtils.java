/*
 * Stand-in for the library's toolbar helpers: f finds a bar's navigation icon, its first image
 * child, or null.
 */
package com.google.android.material.internal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class ToolbarUtils {
    public static View f(ViewGroup bar) {
        for (int index = 0; index < bar.getChildCount(); index++) if (bar.getChildAt(index) instanceof ImageView) return bar.getChildAt(index);
        return null;
    }
}
