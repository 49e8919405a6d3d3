/*
 * Stand-in for the library's app bar: a vertical layout whose top the search transitions start
 * from.
 */
package com.google.android.material.appbar;

import android.content.Context;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {
    public AppBarLayout(Context context) { super(context); setOrientation(VERTICAL); }
}
