/*
 * Stand-in for the library's view helpers: p tells a right-to-left layout, i lists a group's
 * direct children in a list that the caller may change.
 */
package com.google.android.material.internal;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class f0_2 {
    public static boolean p(View view) { return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; }

    public static List<View> i(ViewGroup group) {
        List<View> children = new ArrayList<>();
        for (int index = 0; index < group.getChildCount(); index++) children.add(group.getChildAt(index));
        return children;
    }
}
