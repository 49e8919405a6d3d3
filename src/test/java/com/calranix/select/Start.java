package com.calranix.select;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.internal.ToolbarUtils;
import com.google.android.material.search.SearchBar;
import com.google.android.material.search.j_2;

import java.util.function.BooleanSupplier;

import panel.PanelServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, as the README says: `catalog` starts the panel stand-in, signs
 * in to it and launches SelectCatalogActivity as the launcher would, printing what the screen
 * shows (`offline` does the same with no panel); `provider` starts ProviderActivity as the host
 * does, for the panel's provider "alpha"; `search` runs the host's search bar
 * (j_2 over the stand-ins) through its intro, expand and collapse.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("select.start", args.length > 0 ? args[0] : "catalog");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        String mode = System.getProperty("select.start", "catalog");
        if (mode.equals("catalog")) { signIn(PanelServer.start()); catalog(); }
        else if (mode.equals("offline")) catalog();
        else if (mode.equals("provider")) { signIn(PanelServer.start()); provider(); }
        else if (mode.equals("search")) search();
        else throw new IllegalArgumentException("Unknown start: " + mode);
    }

    /** Writes the panel's address and a token to the mb_panel preferences, as sign-in does. */
    static void signIn(PanelServer panel) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mb_panel", android.content.Context.MODE_PRIVATE).edit()
            .putString("server", panel.address()).putString("token", "start-token").commit();
    }

    void catalog() {
        ActivityController<SelectCatalogActivity> controller = Robolectric.buildActivity(SelectCatalogActivity.class).create();
        SelectCatalogActivity activity = controller.get();
        print("SelectCatalogActivity", activity.root);
        controller.start().postCreate(null).resume().visible();
        await(() -> !text(activity.root).contains("Loading"));
        print("SelectCatalogActivity, once loaded", activity.root);
    }

    /** ProviderActivity started as the host starts it, with a provider of the panel's data. */
    void provider() {
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class,
            new android.content.Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class).putExtra("provider", "alpha")).setup().get();
        await(() -> !text(activity.root).contains("Loading"));
        print("ProviderActivity (provider alpha)", activity.root);
    }

    /** The host's search bar, built from the stand-ins, through the intro, expand and collapse. */
    void search() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        j_2 helper = new j_2();
        SearchBar bar = new SearchBar(activity, helper, null);
        FrameLayout searchView = new FrameLayout(activity);
        searchView.setVisibility(View.GONE);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(bar, new LinearLayout.LayoutParams(-1, 120));
        screen.addView(searchView, new LinearLayout.LayoutParams(-1, 600));
        activity.setContentView(screen);
        helper.J(bar);
        state("J started", bar, searchView);
        shadowOf(Looper.getMainLooper()).idle();
        state("J ended", bar, searchView);
        helper.I(bar, searchView, null, false);
        state("I started", bar, searchView);
        shadowOf(Looper.getMainLooper()).idle();
        state("I ended", bar, searchView);
        helper.H(bar, searchView, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        state("H ended", bar, searchView);
    }

    static void state(String step, SearchBar bar, View searchView) {
        System.out.printf("%-10s bar %s, text alpha %.2f, icon alpha %.2f; search view %s, alpha %.2f%n", step, shown(bar), bar.getTextView().getAlpha(),
            ToolbarUtils.f(bar).getAlpha(), shown(searchView), searchView.getAlpha());
    }

    static String shown(View view) { return view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible"; }

    /** Runs the main looper, its clock moving 10 ms a round, until the condition holds or ten seconds pass. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** The first shown button with this label, or null. */
    static Button button(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            Button found = button(((ViewGroup) view).getChildAt(index), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown view described so, such as a title's tile, or null. */
    static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getContentDescription() != null && view.getContentDescription().toString().equals(description)) return view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View found = described(((ViewGroup) view).getChildAt(index), description);
            if (found != null) return found;
        }
        return null;
    }

    static void print(String title, View root) {
        System.out.println("== " + title);
        System.out.print(text(root));
    }

    /** The shown text of a view tree, a line a view: [buttons], (images), plain text. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) out.append("[").append(((Button) view).getText()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        else if (view instanceof ImageView && view.getContentDescription() != null) out.append("(").append(view.getContentDescription()).append(")\n");
        else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) out.append("<").append(view.getContentDescription()).append(">\n");
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }
}
