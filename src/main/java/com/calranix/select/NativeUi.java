/*
 * Reshapes the host app's screens through reflection. Top tabs are reordered to home, movies, TV,
 * then the rest, and a locally built "mainstream_adult" tab is appended only when the adult
 * preference is set; choosing that tab opens SelectCatalogActivity. Item taps go to the detail
 * player after the item JSON is saved under native_title:<id>, which NativeDetail.metadata reads
 * back. The genre list is rebuilt from select_genres.json with ids offset by 1000, so genre taps
 * can be recognised and sent to the catalog. Two collection tabs are hidden. Reflection failures
 * are swallowed, leaving the host's behaviour unchanged.
 */
package com.calranix.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeUi {
    static String key(Object tab) {
        // Reads field "a" of a tab object; any failure gives "", which matches no known key.
        try { return String.valueOf(NativeCatalog.get(tab, "a")); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * An existing adult tab is dropped first, so re-adding it never duplicates it. If several tabs
     * match the movies or TV slot, only the last match is kept.
     */
    public static List tabs(List original) {
        ArrayList<Object> out = new ArrayList<>();
        ArrayList<Object> extra = new ArrayList<>();
        Object home = null, movies = null, tv = null;
        for (Object item : original) {
            String id = key(item).toLowerCase(Locale.US);
            if (id.equals("mainstream_adult")) continue;
            String label = "";
            try { label = String.valueOf(NativeCatalog.get(item, "b")).toLowerCase(Locale.US); }
            catch (Exception ignored) {}
            // Ids are compared in lower case and labels are matched after lowering, so "TV Shows"
            // matches "tv shows".
            if (id.equals("home")) home = item;
            else if (id.contains("movie") || label.equals("movies")) movies = item;
            else if (id.contains("tvshow") || label.equals("tv shows") || label.equals("tv series")) tv = item;
            else extra.add(item);
        }
        if (home != null) out.add(home);
        if (movies != null) out.add(movies);
        if (tv != null) out.add(tv);
        out.addAll(extra);
        try {
            if (SelectBridge.context != null) {
                SelectData.init(SelectBridge.context);
                // The adult tab is appended last, and only when the adult preference is true.
                if (SelectData.prefs().getBoolean("adult", false))
                    out.add(Class.forName("com.transsion.subroom.activity.MainActivity$b")
                            .getConstructor(String.class, String.class, String.class)
                            .newInstance("mainstream_adult", "Adult", "ADULT"));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static Object fragment(Object tab) {
        // Only the adult tab gets a fresh, empty Fragment; every other tab gets null.
        if (!key(tab).equals("mainstream_adult")) return null;
        try { return Class.forName("androidx.fragment.app.Fragment").getConstructor().newInstance(); }
        catch (Exception ignored) { return null; }
    }

    public static boolean adultTab(Activity activity, int position) {
        try {
            List tabs = (List) NativeCatalog.get(activity, "topTabs");
            // The index is bounds-checked against the activity's topTabs before the key is read,
            // so an out-of-range position returns false.
            return position >= 0 && position < tabs.size() && key(tabs.get(position)).equals("mainstream_adult");
        } catch (Exception ignored) { return false; }
    }

    public static boolean select(Activity activity, int position) {
        try {
            List tabs = (List) NativeCatalog.get(activity, "topTabs");
            // Returns false for out-of-range positions and non-adult tabs; for the adult tab it
            // starts the catalog in "adult" mode and returns true.
            if (position < 0 || position >= tabs.size() || !key(tabs.get(position)).equals("mainstream_adult")) return false;
            Intent intent = new Intent(activity, SelectCatalogActivity.class);
            intent.putExtra("native_mode", "adult");
            activity.startActivity(intent);
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static void resume(Activity activity) {
        try {
            SelectData.init(activity);
            List old = (List) NativeCatalog.get(activity, "topTabs");
            // The tab list is recomputed on every resume, so a change to the adult preference
            // shows up without restarting the activity.
            List next = tabs(old);
            boolean same = old.size() == next.size();
            // Lists are compared key by key in order. The host's showPageByTabs is called only
            // when they differ and the new list is not empty.
            for (int i = 0; same && i < old.size(); i++) if (!key(old.get(i)).equals(key(next.get(i)))) same = false;
            if (!same && !next.isEmpty()) {
                Method show = activity.getClass().getDeclaredMethod("showPageByTabs", List.class, Class.forName("an.a"));
                show.setAccessible(true);
                show.invoke(activity, next, null);
            }
        } catch (Exception ignored) {}
    }

    public static void detail(Context context, JSONObject item) {
        try {
            SelectData.init(context);
            String id;
            // Items carrying legacy_info keep their own subject id. Others become
            // ms_tmdb_<media_type>_<id>, with media_type defaulting to movie.
            if (item.has("legacy_info")) id = item.getJSONObject("legacy_info").optString("subject_id");
            else id = "ms_tmdb_" + item.optString("media_type", "movie") + "_" + item.optString("id");
            // The item JSON is saved so NativeDetail.metadata can fall back to it when its own
            // lookup fails.
            if (!item.has("legacy_info")) SelectData.prefs().edit().putString("native_title:" + id, item.toString()).apply();
            Class<?> router = Class.forName("com.therouter.TheRouter");
            Object call = router.getMethod("c", String.class).invoke(null, "/tv/detail_player");
            Class<?> callClass = call.getClass();
            callClass.getMethod("u", String.class, String.class).invoke(call, "subjectId", id);
            // subjectType is 2 only when media_type is "tv", so a legacy item without media_type
            // is sent as 1.
            callClass.getMethod("s", String.class, int.class).invoke(call, "subjectType", item.optString("media_type").equals("tv") ? 2 : 1);
            // A poster_path gets the w342 image prefix; without one, the item's own "image" field
            // is used.
            String poster = item.optString("poster_path").isEmpty() ? item.optString("image") : "https://image.tmdb.org/t/p/w342" + item.optString("poster_path");
            callClass.getMethod("u", String.class, String.class).invoke(call, "subjectCoverUrl", poster);
            callClass.getMethod("u", String.class, String.class).invoke(call, "subjectThumbnail", poster);
            callClass.getMethod("u", String.class, String.class).invoke(call, "pageFrom", "home");
            callClass.getMethod("p", Context.class, Class.forName("wf.c")).invoke(call, context, null);
        } catch (Exception ignored) {
            // Any failure along the route, including a missing router method, shows this toast
            // instead of opening the player.
            Toast.makeText(context, "Title information could not open. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    public static List genres(List original) {
        ArrayList<Object> out = new ArrayList<>();
        try {
            Class<?> slotClass = Class.forName("com.transsion.tvui.viewmodel.l0");
            Constructor<?> slot = slotClass.getConstructor(int.class, String.class);
            // Slot 0, "All", always comes first.
            out.add(slot.newInstance(0, "All"));
            JSONObject data = NativeCatalog.asset("select_genres.json");
            LinkedHashMap<Integer, String> unique = new LinkedHashMap<>();
            for (String group : new String[]{"movie", "tv"}) {
                JSONArray list = data.getJSONArray(group);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject genre = list.getJSONObject(i);
                    int id = genre.getInt("id");
                    String name = genre.getString("name");
                    // Movie genres are read before TV genres. A repeated id keeps its first
                    // position but takes the later name, and id 10751 is always labelled "Kids &
                    // Family".
                    if (id == 10751) name = "Kids & Family";
                    unique.put(id, name);
                }
            }
            // Genre ids are shifted by 1000 so they can be told apart from the built-in entries.
            for (Map.Entry<Integer, String> entry : unique.entrySet())
                out.add(slot.newInstance(entry.getKey() + 1000, entry.getValue()));
            return out;
        } catch (Exception ignored) { return original; }
    }

    public static boolean isGenre(Object item) {
        // A slot whose id is 1000 or more is a genre from this list: 1028 is one, while 0 ("All")
        // is not.
        try { return ((Number) NativeCatalog.get(item, "a")).intValue() >= 1000; }
        catch (Exception ignored) { return false; }
    }

    public static boolean genre(Object page, Object item) {
        try {
            int id = ((Number) NativeCatalog.get(item, "a")).intValue();
            // Ids below 1000 are left to the host by returning false.
            if (id < 1000) return false;
            Context context = NativeCatalog.context(page);
            View view = (View) page.getClass().getMethod("getView").invoke(page);
            int fieldId = context.getResources().getIdentifier("searchInputEditText", "id", context.getPackageName());
            TextView editor = view.findViewById(fieldId);
            // The text in the search field travels with the genre; a missing field or view gives
            // "".
            String query = editor == null ? "" : editor.getText().toString().trim();
            Intent intent = new Intent(context, SelectCatalogActivity.class);
            intent.putExtra("native_mode", "genre")
                    .putExtra("genre_id", id - 1000)
                    .putExtra("genre_title", String.valueOf(NativeCatalog.get(item, "b")))
                    .putExtra("genre_query", query);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static void collection(Object page) {
        try {
            Context context = NativeCatalog.context(page);
            View root = (View) page.getClass().getMethod("getView").invoke(page);
            if (root == null) return;
            for (String name : new String[]{"tabShortTv", "tabKids"}) {
                View tab = root.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
                if (tab != null) {
                    // Hidden tabs also lose focusability, so remote navigation skips over them.
                    tab.setVisibility(View.GONE);
                    tab.setFocusable(false);
                    tab.setFocusableInTouchMode(false);
                }
            }
            View tvShows = root.findViewById(context.getResources().getIdentifier("tabTvShow", "id", context.getPackageName()));
            // Pointing right-focus at the tab itself keeps focus in place when the user presses
            // right.
            if (tvShows != null) tvShows.setNextFocusRightId(tvShows.getId());
        } catch (Exception ignored) {}
    }
}
