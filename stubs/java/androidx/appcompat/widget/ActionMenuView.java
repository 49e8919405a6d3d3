/*
 * Stand-in for the toolbar's action-menu row: a plain horizontal layout of action views.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionMenuView extends LinearLayout {
    public ActionMenuView(Context context) { super(context); }
}
