package com.google.android.material.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;

import bb.b_2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.internal.ToolbarUtils;
import com.google.android.material.internal.f0_2;
import com.google.android.material.internal.q_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rb.i_2;

public class j_2 {
    /**
     * Text-and-icon part of the on-load intro, kept so K can end it early.
     */
    public Animator d;
    /**
     * Center-view fade of the intro, kept so K can end it early.
     */
    public Animator e;
    public boolean f;
    public boolean g;
    public final Set<SearchBar.b_2> a = new LinkedHashSet<>();
    public final Set<AnimatorListenerAdapter> b = new LinkedHashSet<>();
    public final Set<AnimatorListenerAdapter> c = new LinkedHashSet<>();
    /**
     * Read only by m and z: when false, the center view's fade-in has zero delay and zero
     * duration, and its fade-out is unchanged.
     */
    public boolean h = true;
    /**
     * The expand or collapse set that is running; each set's own end listener resets it to null.
     */
    public Animator i = null;

    /**
     * Per-frame body for the search view background: the value passed to e0 falls as the fraction
     * rises, e.g. fraction 0.75 gives 0.25. The background is reapplied on every frame and the
     * view is kept fully opaque.
     */
    public static void A(i_2 background, View view, ValueAnimator animator) {
        background.e0(1.0f - animator.getAnimatedFraction());
        ViewCompat.setBackground(view, background);
        view.setAlpha(1.0f);
    }

    /**
     * Pins the search view at alpha 0 for every frame of the bar's fade-out, so it stays invisible
     * until the following transition runs.
     */
    public static void B(View view, ValueAnimator animator) {
        view.setAlpha(0.0f);
    }

    /**
     * Static bridges that let the anonymous listeners below call k and write f, g and i.
     */
    public static void d(j_2 helper, g_2 action) {
        helper.k(action);
    }

    public static boolean e(j_2 helper, boolean value) {
        helper.f = value;
        return value;
    }

    public static Animator f(j_2 helper, Animator animator) {
        helper.i = animator;
        return animator;
    }

    public static boolean g(j_2 helper, boolean value) {
        helper.g = value;
        return value;
    }

    /**
     * Expand body: t must finish before o starts. The internal listener that clears i is added
     * before the b listeners. A zero duration on the set applies to every child animation.
     */
    public final void C(SearchBar searchBar, View searchView, AppBarLayout appBarLayout, boolean skipAnimation) {
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(t(searchBar, searchView), o(searchBar, searchView, appBarLayout));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                j_2.f(j_2.this, null);
            }
        });
        for (AnimatorListenerAdapter listener : this.b) {
            set.addListener(listener);
        }
        if (skipAnimation) {
            set.setDuration(0L);
        }
        set.start();
        this.i = set;
    }

    /**
     * Each remove reports whether the listener was registered. Listeners are copied into a set
     * when it is built, so a removal affects only sets started later.
     */
    public boolean D(AnimatorListenerAdapter listener) {
        return this.c.remove(listener);
    }

    public boolean E(AnimatorListenerAdapter listener) {
        return this.b.remove(listener);
    }

    public boolean F(SearchBar.b_2 listener) {
        return this.a.remove(listener);
    }

    /**
     * Takes effect only for center-view fades that m builds after this call.
     */
    public void G(boolean enabled) {
        this.h = enabled;
    }

    /**
     * Collapse entry: a running expand (f) is cancelled first so the two sets never run together;
     * g then stays true until l's end listener clears it.
     */
    public void H(SearchBar searchBar, View searchView, AppBarLayout appBarLayout, boolean skipAnimation) {
        if (y()) {
            Animator running = this.i;
            if (running != null) {
                running.cancel();
            }
        }
        this.g = true;
        AnimatorSet set = new AnimatorSet();
        // Mirror of C: the transition back to the bar runs first, and the bar's children fade in
        // only afterwards.
        set.playSequentially(l(searchBar, searchView, appBarLayout), s(searchBar));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                j_2.f(j_2.this, null);
            }
        });
        // Only collapse listeners are attached here; expand listeners never see a collapse.
        for (AnimatorListenerAdapter listener : this.c) {
            set.addListener(listener);
        }
        if (skipAnimation) {
            set.setDuration(0L);
        }
        set.start();
        this.i = set;
    }

    /**
     * Expand entry: a running collapse (g) is cancelled first. INVISIBLE keeps the search view in
     * layout while nothing is shown, and C runs from the view's message queue.
     */
    public void I(SearchBar searchBar, View searchView, AppBarLayout appBarLayout, boolean skipAnimation) {
        if (x()) {
            Animator running = this.i;
            if (running != null) {
                running.cancel();
            }
        }
        this.f = true;
        searchView.setVisibility(View.INVISIBLE);
        // Start once the hidden search view has been laid out
        searchView.post(() -> C(searchBar, searchView, appBarLayout, skipAnimation));
    }

    /**
     * On-load intro: listeners get b through k, text and icon are set to alpha 0, and v fades them
     * in. A plain center view first fades in and out through m; its end listener hides it and
     * starts the text fade. With no center view the text fade starts at once. The end of the text
     * fade calls listeners with a.
     */
    public void J(SearchBar searchBar) {
        k(SearchBar.b_2::b);
        TextView textView = searchBar.getTextView();
        View centerView = searchBar.getCenterView();
        View iconView = ToolbarUtils.f(searchBar);
        Animator textAndIconAnimation = v(textView, iconView);
        textAndIconAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                j_2.d(j_2.this, SearchBar.b_2::a);
            }
        });
        this.d = textAndIconAnimation;
        textView.setAlpha(0.0f);
        if (iconView != null) {
            iconView.setAlpha(0.0f);
        }
        // A bb.a_2 center view receives the text fade wrapped in e_2 instead, and this method does
        // not start it.
        if (centerView instanceof bb.a_2) {
            ((bb.a_2) centerView).a(new e_2(textAndIconAnimation));
        } else if (centerView != null) {
            centerView.setAlpha(0.0f);
            centerView.setVisibility(View.VISIBLE);
            Animator centerAnimation = m(centerView);
            this.e = centerAnimation;
            centerAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The center view goes to GONE only after its fade-out, and the text fade
                    // starts there, so center view and text are never shown together.
                    centerView.setVisibility(View.GONE);
                    textAndIconAnimation.start();
                }
            });
            centerAnimation.start();
        } else {
            textAndIconAnimation.start();
        }
    }

    /**
     * Stops the intro: end() moves d and e to their final values instead of leaving them mid-fade.
     * The center view is then reset, b() for bb.a_2 types and alpha 0 for any center view.
     */
    public void K(SearchBar searchBar) {
        Animator textAndIconAnimation = this.d;
        if (textAndIconAnimation != null) {
            textAndIconAnimation.end();
        }
        Animator centerAnimation = this.e;
        if (centerAnimation != null) {
            centerAnimation.end();
        }
        View centerView = searchBar.getCenterView();
        if (centerView instanceof bb.a_2) {
            ((bb.a_2) centerView).b();
        }
        if (centerView != null) {
            centerView.setAlpha(0.0f);
        }
    }

    /**
     * Collapse listener; the LinkedHashSet keeps insertion order and ignores duplicates.
     */
    public void h(AnimatorListenerAdapter listener) {
        this.c.add(listener);
    }

    /**
     * Expand listener, attached to each set that C builds.
     */
    public void i(AnimatorListenerAdapter listener) {
        this.b.add(listener);
    }

    /**
     * Listener that k calls during the intro in J.
     */
    public void j(SearchBar.b_2 listener) {
        this.a.add(listener);
    }

    /**
     * Applies action to every listener in registration order; J uses it with SearchBar.b_2::b at
     * the start and SearchBar.b_2::a at the end.
     */
    public final void k(g_2 action) {
        for (SearchBar.b_2 listener : this.a) {
            action.a(listener);
        }
    }

    /**
     * Collapse transition built by p with 250L passed to o. It calls stopOnLoadAnimation when it
     * starts. When it ends it makes the bar VISIBLE and clears g.
     */
    public final Animator l(SearchBar searchBar, View searchView, AppBarLayout appBarLayout) {
        return p(searchBar, searchView, appBarLayout).o(250L).d(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchBar.setVisibility(View.VISIBLE);
                j_2.g(j_2.this, false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                searchBar.stopOnLoadAnimation();
            }
        }).g();
    }

    /**
     * Center-view fade: 0→1 over 250 ms after 500 ms, then 1→0 over 250 ms after another 750 ms,
     * so with h true the view is transparent again 1750 ms after start. With h false the fade-in
     * is instant but the fade-out still takes its 1000 ms.
     */
    public final Animator m(View view) {
        ValueAnimator fadeIn = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeIn.addUpdateListener(q_2.f(view));
        TimeInterpolator interpolator = b_2.a;
        fadeIn.setInterpolator(interpolator);
        fadeIn.setDuration(this.h ? 250L : 0L);
        fadeIn.setStartDelay(this.h ? 500L : 0L);
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOut.addUpdateListener(q_2.f(view));
        fadeOut.setInterpolator(interpolator);
        fadeOut.setDuration(250L);
        fadeOut.setStartDelay(750L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeIn, fadeOut);
        return animatorSet;
    }

    /**
     * Selects direct children of the search view for p. When f0_2.p(view) is false it keeps only
     * ActionMenuView children; when it is true it keeps every other child. A view that is not a
     * ViewGroup gives an empty list.
     */
    public final List<View> n(View view) {
        boolean flag = f0_2.p(view);
        List<View> children = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View child = viewGroup.getChildAt(index);
                if ((!flag && (child instanceof ActionMenuView)) || (flag && !(child instanceof ActionMenuView))) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    /**
     * Expand transition built by p with 300L passed to o. Once it starts, the bar goes INVISIBLE;
     * at its end f is cleared.
     */
    public final Animator o(SearchBar searchBar, View searchView, AppBarLayout appBarLayout) {
        return p(searchBar, searchView, appBarLayout).o(300L).d(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                j_2.e(j_2.this, false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                searchBar.setVisibility(View.INVISIBLE);
            }
        }).i();
    }

    /**
     * Shared by both directions: the same bar, search view, background listener from q, app bar
     * top (0 when there is none) and child list from n feed the builder.
     */
    public final com.google.android.material.internal.g_2 p(SearchBar searchBar, View searchView, AppBarLayout appBarLayout) {
        return new com.google.android.material.internal.g_2(searchBar, searchView).m(q(searchBar, searchView))
                .n(appBarLayout != null ? appBarLayout.getTop() : 0).c(n(searchView));
    }

    /**
     * Builds one background per transition, set from the bar's corner size and elevation, and A
     * reuses it on every frame.
     */
    public final ValueAnimator.AnimatorUpdateListener q(SearchBar searchBar, View backgroundView) {
        i_2 background = i_2.m(backgroundView.getContext());
        background.a0(searchBar.getCornerSize());
        background.c0(ViewCompat.getElevation(searchBar));
        return animator -> A(background, backgroundView, animator);
    }

    /**
     * Bar children from f0_2.i without the center view, so t and s never fade the center view.
     */
    public final List<View> r(SearchBar searchBar) {
        List<View> children = f0_2.i(searchBar);
        if (searchBar.getCenterView() != null) {
            children.remove(searchBar.getCenterView());
        }
        return children;
    }

    /**
     * Fades the bar's children back in over 100 ms after the collapse transition.
     */
    public final Animator s(SearchBar searchBar) {
        List<View> barChildren = r(searchBar);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(q_2.e(barChildren));
        animator.setDuration(100L);
        animator.setInterpolator(b_2.a);
        return animator;
    }

    /**
     * Fades the bar's children out over 75 ms, while B keeps the search view at alpha 0
     * throughout.
     */
    public final Animator t(SearchBar searchBar, View searchView) {
        List<View> barChildren = r(searchBar);
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(q_2.e(barChildren));
        animator.addUpdateListener(update -> B(searchView, update));
        animator.setDuration(75L);
        animator.setInterpolator(b_2.a);
        return animator;
    }

    /**
     * Icon fade-in over 250 ms; w is the same for the text.
     */
    public final Animator u(View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(q_2.f(view));
        animator.setInterpolator(b_2.a);
        animator.setDuration(250L);
        return animator;
    }

    /**
     * Text and icon fade together, because play is called without before or after, after a 250 ms
     * delay on the set; a null icon gives a text-only fade.
     */
    public final Animator v(TextView textView, View view) {
        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(250L);
        set.play(w(textView));
        if (view != null) {
            set.play(u(view));
        }
        return set;
    }

    public final Animator w(TextView textView) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(q_2.f(textView));
        animator.setInterpolator(b_2.a);
        animator.setDuration(250L);
        return animator;
    }

    public boolean x() {
        return this.g;
    }

    public boolean y() {
        return this.f;
    }

    public boolean z() {
        return this.h;
    }

    /**
     * Callback that k applies to each listener.
     */
    public interface g_2 {
        void a(SearchBar.b_2 listener);
    }
}
