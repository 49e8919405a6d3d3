/*
 * Tests j_2's search-bar animations under Robolectric: the on-load intro that fades the bar's text
 * and icon in, its hand-over from an optional center view, and the expand and collapse transitions
 * between the bar and a search view. Each test builds the screen with screen, starts an animation
 * through the shared helper, and then advances the main looper with idle. It then checks alpha,
 * visibility and the ordered calls that the listeners record. screen gives the helper its
 * listeners before any test starts an animation.
 */
package com.google.android.material.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SearchBarAnimationTest {
    /**
     * Ordered record of listener callbacks such as "expand cancel", compared whole by each test
     * and cleared between phases.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * One j_2 shared by the tests and the bar, whose stopOnLoadAnimation calls K on it.
     */
    final j_2 helper = new j_2();
    SearchBar bar;
    View searchView;

    /**
     * A bar over a hidden search view. Shown in a window, the search view's posts run and each
     * idle plays animations to their end; off-window, frames come only as idle moves the clock.
     */
    void screen(View center, boolean shown) {
        ShadowChoreographer.setPaused(!shown);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        bar = new SearchBar(activity, helper, center);
        // Fixed heights give the bar and the search view fixed tops once laid out, which the
        // expand slide measures between.
        root.addView(bar, new LinearLayout.LayoutParams(-1, 120));
        searchView = new FrameLayout(activity);
        searchView.setVisibility(View.GONE);
        root.addView(searchView, new LinearLayout.LayoutParams(-1, 600));
        if (shown) activity.setContentView(root);
        // One 16 ms step lets setup's posted work finish before the listeners are hooked up.
        idle(0);
        helper.j(new SearchBar.b_2() {
            @Override public void a() { calls.add("intro end"); }
            @Override public void b() { calls.add("intro start"); }
        });
        helper.i(listener("expand"));
        helper.h(listener("collapse"));
    }

    AnimatorListenerAdapter listener(String name) {
        return new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { calls.add(name + " start"); }
            @Override public void onAnimationCancel(Animator animation) { calls.add(name + " cancel"); }
            @Override public void onAnimationEnd(Animator animation) { calls.add(name + " end"); }
        };
    }

    static void idle(long millis) {
        // Moves the clock in 16 ms frames while step runs 0, 16, … up to millis: idle(0) is one
        // frame, and idle(1000) is 63 frames, or 1008 ms.
        for (long step = 0; step <= millis; step += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * The navigation icon, which SearchBar's constructor adds first.
     */
    View icon() { return bar.getChildAt(0); }

    @Test public void introFadesTextAndIconInAndCallsItsListenersAtStartAndEnd() {
        screen(null, false);
        helper.J(bar);
        // J zeroes the text and calls the intro's start listener before any frame runs.
        assertEquals(0f, bar.getTextView().getAlpha(), 0f);
        assertEquals(List.of("intro start"), calls);
        idle(1000);
        assertEquals(1f, bar.getTextView().getAlpha(), 0f);
        assertEquals(1f, icon().getAlpha(), 0f);
        assertEquals(List.of("intro start", "intro end"), calls);
    }

    @Test public void aPlainCenterViewFadesFirstAndIsHiddenBeforeTheText() {
        View center = new View(androidx());
        screen(center, false);
        helper.J(bar);
        // At 900 ms the center view's fade is still showing and the text has not begun; by 2900 ms
        // the center is gone and the text is full.
        idle(900);
        assertTrue(center.getAlpha() > 0f);
        assertEquals(0f, bar.getTextView().getAlpha(), 0f);
        idle(2000);
        assertEquals(View.GONE, center.getVisibility());
        assertEquals(1f, bar.getTextView().getAlpha(), 0f);
    }

    @Test public void anAnimatedCenterViewHandsOverToTheTextAndKStopsIt() {
        // a_2 plays its own 600 ms fade, and the text fade waits for it to end, so the text is
        // still 0 at 100 ms.
        bb.a_2 center = new bb.a_2(androidx());
        screen(center, false);
        helper.J(bar);
        idle(100);
        assertEquals(0f, bar.getTextView().getAlpha(), 0f);
        // K ends the center fade at once; its values go 0, 1, 0, so the center ends at alpha 0.
        helper.K(bar);
        assertEquals(0f, center.getAlpha(), 0f);
        idle(1000);
        assertEquals(1f, bar.getTextView().getAlpha(), 0f);
        assertEquals("intro end", calls.get(calls.size() - 1));
    }

    @Test public void kEndsTheIntroAtOnce() {
        screen(null, false);
        helper.J(bar);
        // With no frames run, K jumps straight to the end state: the text is at full alpha and
        // both listener calls are made.
        helper.K(bar);
        assertEquals(1f, bar.getTextView().getAlpha(), 0f);
        assertEquals(List.of("intro start", "intro end"), calls);
    }

    @Test public void expandShowsTheSearchViewAndCollapseReturnsToTheBar() {
        screen(null, true);
        helper.I(bar, searchView, null, false);
        // y is true only while the expand runs.
        assertTrue(helper.y());
        idle(1000);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        assertEquals(1f, searchView.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertFalse(helper.y());
        assertEquals(List.of("expand start", "expand end"), calls);
        calls.clear();
        helper.H(bar, searchView, null, false);
        // x is true only while the collapse runs.
        assertTrue(helper.x());
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, searchView.getVisibility());
        assertEquals(1f, bar.getTextView().getAlpha(), 0f);
        assertFalse(helper.x());
        assertEquals(List.of("collapse start", "collapse end"), calls);
    }

    @Test public void collapseCancelsARunningExpandAndExpandCancelsARunningCollapse() {
        screen(null, true);
        helper.I(bar, searchView, null, false);
        while (helper.i == null) shadowOf(Looper.getMainLooper()).runOneTask();
        helper.H(bar, searchView, null, false);
        idle(1000);
        // A cancelled animator still reports its end, so the expand's end comes before the
        // collapse starts.
        assertEquals(List.of("expand start", "expand cancel", "expand end", "collapse start", "collapse end"), calls);
        assertEquals(View.VISIBLE, bar.getVisibility());
        calls.clear();
        // No looper step runs between these calls, so the collapse is cancelled as soon as it
        // starts.
        helper.H(bar, searchView, null, false);
        helper.I(bar, searchView, null, false);
        idle(1000);
        assertEquals(List.of("collapse start", "collapse cancel", "collapse end", "expand start", "expand end"), calls);
        assertEquals(View.VISIBLE, searchView.getVisibility());
    }

    /**
     * Robolectric's application context, used for views built before screen makes the activity.
     */
    static android.content.Context androidx() { return org.robolectric.RuntimeEnvironment.getApplication(); }
}
