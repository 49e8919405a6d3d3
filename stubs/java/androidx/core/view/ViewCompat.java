/*
 * Stand-in for the compat view helpers that j_2 calls, handing on to the platform's own methods.
 */
package androidx.core.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class ViewCompat {
    public static void setBackground(View view, Drawable background) { view.setBackground(background); }

    public static float getElevation(View view) { return view.getElevation(); }
}
