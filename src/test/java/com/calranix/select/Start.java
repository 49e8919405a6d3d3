/*
 * Runs the app by hand without a device. main puts the chosen mode in a system property and runs
 * the single test through JUnit, so Robolectric supplies the Android runtime, then exits 0 or 1
 * according to the result. start reads that property and, for catalog, provider and host, starts a
 * PanelServer and writes its sign-in before running the scenario. The static helpers are shared
 * with the other tests: signIn writes the preferences, await runs the main looper until a
 * condition holds, button and described find visible views, and text and print dump what a view
 * tree shows.
 */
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
 * does, for the panel's provider "alpha"; `host` plays the host app's part and calls each hook; `search` runs the host's search bar
 * (j_2 over the stand-ins) through its intro, expand and collapse.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The first argument names the mode; with no arguments, catalog runs.
        System.setProperty("select.start", args.length > 0 ? args[0] : "catalog");
        Result result = JUnitCore.runClasses(Start.class);
        // Each failure's trace is printed, so a failed run shows why before main exits with 1.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        String mode = System.getProperty("select.start", "catalog");
        // Any unknown mode throws IllegalArgumentException, which fails the test, so main exits
        // with 1.
        if (mode.equals("catalog")) { signIn(PanelServer.start()); catalog(); }
        else if (mode.equals("offline")) catalog();
        else if (mode.equals("provider")) { signIn(PanelServer.start()); provider(); }
        else if (mode.equals("host")) { signIn(PanelServer.start()); host(); }
        else if (mode.equals("search")) search();
        else throw new IllegalArgumentException("Unknown start: " + mode);
    }

    /** Writes the panel's address and a token to the mb_panel preferences, as sign-in does. */
    static void signIn(PanelServer panel) {
        // commit, unlike apply, writes synchronously, so an activity or SelectData.init that runs
        // next reads the new server and token.
        RuntimeEnvironment.getApplication().getSharedPreferences("mb_panel", android.content.Context.MODE_PRIVATE).edit()
            .putString("server", panel.address()).putString("token", "start-token").commit();
    }

    void catalog() {
        // The root is printed once after create alone, before start and resume, to show the first
        // screen, and again after loading.
        ActivityController<SelectCatalogActivity> controller = Robolectric.buildActivity(SelectCatalogActivity.class).create();
        SelectCatalogActivity activity = controller.get();
        print("SelectCatalogActivity", activity.root);
        controller.start().postCreate(null).resume().visible();
        // Loaded means no visible text contains "Loading". await gives up silently after ten
        // seconds, so a slow panel still prints a partial screen.
        await(() -> !text(activity.root).contains("Loading"));
        print("SelectCatalogActivity, once loaded", activity.root);
    }

    /** ProviderActivity started as the host starts it, with a provider of the panel's data. */
    void provider() {
        // setup runs the lifecycle through resume. The provider extra names which of the panel's
        // providers is shown.
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class,
            new android.content.Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class).putExtra("provider", "alpha")).setup().get();
        await(() -> !text(activity.root).contains("Loading"));
        print("ProviderActivity (provider alpha)", activity.root);
    }

    /** Plays the host's part: calls each hook as the host app would and prints what came back. */
    void host() throws Exception {
        // The host activity is set up first, so SelectData.init and the hooks get its context.
        // Progress of 60 s out of 600 s is recorded so that there is history to hand to the host.
        com.transsion.subroom.activity.MainActivity main = Robolectric.buildActivity(com.transsion.subroom.activity.MainActivity.class).setup().get();
        SelectData.init(main);
        SelectData.progress(new org.json.JSONObject("{id:105,media_type:movie,title:'Movie 05'}"), 60_000, 600_000);
        // main.topTabs receives three entries in this order, and adult is switched on, before
        // NativeCatalog.main runs over them.
        main.topTabs.add(new com.transsion.subroom.activity.MainActivity.b("tvshow", "TV Shows", "TV"));
        main.topTabs.add(new com.transsion.subroom.activity.MainActivity.b("home", "Home", "HOME"));
        main.topTabs.add(new com.transsion.subroom.activity.MainActivity.b("movie", "Movies", "MOVIE"));
        SelectData.prefs().edit().putBoolean("adult", true).commit();
        NativeCatalog.main(main);
        // The host database is filled after NativeCatalog.main returns, so the looper is run until
        // TvDatabase.q exists and its history is not empty.
        await(() -> com.transsion.tvdata.db.TvDatabase.q != null && !com.transsion.tvdata.db.TvDatabase.q.history().isEmpty());
        System.out.println("main: tabs " + main.topTabs + ", host history " + com.transsion.tvdata.db.TvDatabase.q.history().values());
        com.transsion.tvui.home.HomeViewModel home = new com.transsion.tvui.home.HomeViewModel();
        com.transsion.tvdata.bean.BffOperatingListData data = Host.data();
        // After attach, item 1 of data.items is wrapped in a Host.Holder and made visible.
        // Publishing follows that later, so the test waits for it.
        NativeCatalog.attach(home, data);
        System.out.println("attach home: " + data.items);
        NativeCatalog.visible(new Host.Holder(data.items.get(1)));
        await(() -> home.a != null);
        System.out.println("published home: " + home.a);
        com.transsion.tvui.viewmodel.TabViewModel tv = new com.transsion.tvui.viewmodel.TabViewModel();
        // Repeats the attach, visible and wait flow for the TV Shows tab, with a fresh data
        // object.
        NativeCatalog.tab(tv, "TV Shows");
        com.transsion.tvdata.bean.BffOperatingListData tvData = Host.data();
        NativeCatalog.attach(tv, tvData);
        NativeCatalog.visible(new Host.Holder(tvData.items.get(1)));
        await(() -> tv.b.value != null);
        System.out.println("published tv: " + tv.b.value);
        // Reading getNextStartedActivity removes that intent from Robolectric's queue, so each
        // later read shows the activity started by the latest call.
        System.out.println("route network_1|11: " + NativeCatalog.route("mainstream-select://collection/network_1|11", main) + " " + shadowOf(main).getNextStartedActivity().getExtras()
            + "; route https: " + NativeCatalog.route("https://example.test/x", main));
        System.out.println("subject ms_collection_trending: " + NativeCatalog.subject(new androidx.fragment.app.Fragment(main, null), "ms_collection_trending"));
        ImageView logo = new ImageView(main);
        FrameLayout card = new FrameLayout(main);
        card.addView(logo);
        // The first icon of item 1 goes to brandImage. The resulting padding and the bitmap pixel
        // at (2, 2) show how the logo was drawn.
        Object icon = ((com.transsion.tvdata.bean.BffOperatingItem) data.items.get(1)).icons.get(0);
        System.out.println("brandImage: " + NativeCatalog.brandImage(logo, icon) + ", padding " + logo.getPaddingLeft() + ", corner pixel "
            + Integer.toHexString(((android.graphics.drawable.BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(2, 2)));
        androidx.fragment.app.Fragment settings = Host.settings(main);
        NativeCatalog.settings(settings);
        print("settings", settings.getView());
        System.out.println("tabs: " + NativeUi.tabs(main.topTabs) + ", adultTab(3) " + NativeUi.adultTab(main, 3) + ", adultTab(9) " + NativeUi.adultTab(main, 9)
            + ", fragment " + NativeUi.fragment(main.topTabs.get(3)) + ", select(3) " + NativeUi.select(main, 3) + " " + shadowOf(main).getNextStartedActivity().getExtras());
        NativeUi.detail(main, new org.json.JSONObject("{id:503,media_type:tv,poster_path:'/series03.jpg'}"));
        System.out.println("detail: " + com.therouter.TheRouter.last);
        java.util.List<?> genres = NativeUi.genres(java.util.List.of());
        androidx.fragment.app.Fragment search = Host.search(main, "series");
        System.out.println("genres: " + genres + ", isGenre " + NativeUi.isGenre(genres.get(1)) + ", genre " + NativeUi.genre(search, genres.get(2)) + " " + shadowOf(main).getNextStartedActivity().getExtras());
        NativeUi.collection(search);
        print("collection tabs", search.getView());
        // Each call goes through Host.result, which is handed the continuation. detail and
        // resources are called on NativeDetail directly, and the other kinds through Host.kind.
        for (String kind : new String[]{"detail", "seasons", "resources", "dubs", "captions", "recs"})
            System.out.println("NativeDetail " + kind + ": " + Host.result(continuation -> kind.equals("detail") ? NativeDetail.detail("ms_tmdb_tv_503", continuation)
                : kind.equals("resources") ? NativeDetail.resources("ms_tmdb_tv_503", "1", 3, 1, null, null, null, null, continuation) : Host.kind(kind, "ms_tmdb_tv_503", continuation)));
        // An id the panel does not hold exercises the failure path.
        System.out.println("NativeDetail unknown id: " + Host.result(continuation -> NativeDetail.detail("ms_tmdb_movie_999", continuation)));
        SelectData.toggleList(new org.json.JSONObject("{id:503,media_type:tv,name:'Series 03'}"));
        NativeCatalog.history(new org.json.JSONObject("{id:107,media_type:movie,title:'Movie 07'}"), 30_000, 600_000);
        // The watchlist toggle and the NativeCatalog.history call must reach the host: one
        // favorite, and a second history entry alongside the one from the start of the scenario.
        await(() -> com.transsion.tvdata.db.TvDatabase.q.favorites().size() == 1 && com.transsion.tvdata.db.TvDatabase.q.history().size() == 2);
        System.out.println("host favorites " + com.transsion.tvdata.db.TvDatabase.q.favorites().values() + ", host history " + com.transsion.tvdata.db.TvDatabase.q.history().values());
    }

    /** The host's search bar, built from the stand-ins, through the intro, expand and collapse. */
    void search() {
        // A bare Activity hosts the SearchBar, 120 px tall, above a 600 px FrameLayout that starts
        // gone, stacked vertically, so the helper works on views attached to a window.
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
        // Each helper call is printed right after it is made and again after the main looper
        // idles, showing the state before and after what it posted.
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
        // Prints the bar's visibility, the alpha of its text and of what ToolbarUtils.f returns
        // for it, then the search view's visibility and alpha.
        System.out.printf("%-10s bar %s, text alpha %.2f, icon alpha %.2f; search view %s, alpha %.2f%n", step, shown(bar), bar.getTextView().getAlpha(),
            ToolbarUtils.f(bar).getAlpha(), shown(searchView), searchView.getAlpha());
    }

    /**
     * Any visibility other than VISIBLE or GONE is reported as invisible.
     */
    static String shown(View view) { return view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible"; }

    /** Runs the main looper, its clock moving 10 ms a round, until the condition holds or ten seconds pass. */
    static void await(BooleanSupplier condition) {
        // The limit is wall-clock time, while the looper clock moves only 10 ms a round. With a 30
        // ms sleep per round, ten seconds allow at most about 333 rounds, roughly 3.3 s of looper
        // time. Timing out just returns, so callers must check the outcome themselves.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // The condition is checked only after idling, so even a condition that already holds
            // costs one 10 ms step.
            if (condition.getAsBoolean()) return;
            // The sleep lets work on other threads progress between rounds, and an interrupt ends
            // the wait early.
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** The first shown button with this label, or null. */
    static Button button(View view, String label) {
        // A hidden view ends the search for its whole subtree. Only views from the given root down
        // are checked, not the root's parents.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        // Searches depth first with children in order, so the first match in that order wins.
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            Button found = button(((ViewGroup) view).getChildAt(index), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown view described so, such as a title's tile, or null. */
    static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The description must equal the given text exactly. A matching ViewGroup is returned
        // before its children are searched.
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

    /**
     * Appends a line for each visible view that shows something, then recurses into its children.
     */
    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Button is tested before TextView because Button extends TextView; reversed, buttons
        // would print without brackets. Images and other leaf views print only when described, and
        // a ViewGroup's own description is never printed.
        if (view instanceof Button) out.append("[").append(((Button) view).getText()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        else if (view instanceof ImageView && view.getContentDescription() != null) out.append("(").append(view.getContentDescription()).append(")\n");
        else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) out.append("<").append(view.getContentDescription()).append(">\n");
        // A group's children are visited even when the group printed nothing, but not when the
        // group is hidden, since the check at the top returns first.
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }
}
