/*
 * Stand-in for the search-bar library's motion curves: a holds the easing that j_2's fades use.
 */
package bb;

import android.animation.TimeInterpolator;
import android.view.animation.PathInterpolator;

public final class b_2 {
    public static final TimeInterpolator a = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
}
