/*
 * Stand-in for the search-bar library's animated center view: a view that plays its own short
 * fade when a is called and tells the listener when that fade ends; b ends it at once, so the
 * listener still hears of the end.
 */
package bb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

public class a_2 extends View {
    ValueAnimator running;

    public a_2(Context context) { super(context); }

    public void a(AnimatorListenerAdapter listener) {
        setAlpha(0f);
        running = ValueAnimator.ofFloat(0f, 1f, 0f);
        running.setDuration(600L);
        running.addUpdateListener(animator -> setAlpha((Float) animator.getAnimatedValue()));
        running.addListener(listener);
        running.start();
    }

    public void b() {
        if (running != null) running.end();
        running = null;
    }
}
