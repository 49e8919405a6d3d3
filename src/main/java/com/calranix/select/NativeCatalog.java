/*
 * Adds locally defined collection and brand rows to a host screen's list data through reflection,
 * and sends taps on those rows to SelectCatalogActivity. attach snapshots a screen's items, builds
 * a State whose additions start as cached or tile-only rows, and writes the banners plus additions
 * back into the data. CatalogDemand then fetches rows on request from visible(), and updateRow
 * batches the results on the main thread into publish, which hands the rebuilt data back to the
 * screen. The states and tabs maps are weakly keyed on the screen object, and the updating flag
 * keeps publish from re-entering attach. The remaining methods style brand tiles, add a
 * playback-settings entry, and mirror saved history and watchlist entries into the host's Room
 * database.
 */
package com.calranix.select;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCatalog {
    /**
     * Weakly keyed by screen object. Callbacks compare states.get(view) with the State they hold,
     * so work for a replaced or closed screen is dropped.
     */
    static final Map<Object, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Filled by tab() from a tab title. infer checks it before falling back to counting subject
     * types.
     */
    static final Map<Object, String> tabs = Collections.synchronizedMap(new WeakHashMap<>());
    static final ExecutorService coordinator = Executors.newFixedThreadPool(2);
    /**
     * Two-thread pool passed to CatalogDemand, on which demandRow runs.
     */
    static final ExecutorService rows = Executors.newFixedThreadPool(2);
    /**
     * Set only while publish pushes data into the screen, so any attach call made on that thread
     * during the push returns at once instead of rebuilding state.
     */
    static final ThreadLocal<Boolean> updating = new ThreadLocal<>();
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Recoloured brand bitmaps keyed by asset path, so each asset is decoded and processed only
     * once per process.
     */
    static final Map<String, Bitmap> providerArt = new ConcurrentHashMap<>();
    /**
     * Loaded once by init. It holds one array per tab key (home, movie, tv), and each entry has a
     * key, a title and optional media and years fields.
     */
    static JSONObject definitions;
    /**
     * Arrays under networks and companies. Each brand has an id, a name and optional source_ids.
     */
    static JSONObject brands;

    static Object get(Object value, String name) throws Exception {
        return SelectBridge.field(value, name);
    }

    static void set(Object value, String name, Object next) throws Exception {
        SelectBridge.field(value, name, next);
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and parses it as UTF-8 JSON. A missing
     * asset or non-object content throws to the caller.
     */
    static JSONObject asset(String name) throws Exception {
        try (InputStream input = SelectBridge.context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Synchronized so that concurrent first calls load each JSON file only once. SelectData.init
     * runs on every call, while the two parsed files stay cached.
     */
    static synchronized void init() throws Exception {
        SelectData.init(SelectBridge.context);
        if (definitions == null) definitions = asset("select_collections.json");
        if (brands == null) brands = asset("select_brands.json");
    }

    /**
     * Matching is a case-insensitive substring test, and movie is checked first, so "Movies & TV"
     * maps to movie. A title matching nothing leaves no entry, and infer then counts subject
     * types.
     */
    public static void tab(Object value, String title) {
        String name = title == null ? "" : title.toLowerCase(Locale.US);
        if (name.contains("movie")) tabs.put(value, "movie");
        else if (name.contains("tv") || name.contains("show") || name.contains("series")) tabs.put(value, "tv");
    }

    /**
     * Home is recognised by the screen's class name. Otherwise a remembered tab wins, and failing
     * that, subjects are counted: type 2 counts as tv and type 1 as movie. A tie, including no
     * subjects at all, gives movie; for example, 3 tv and 3 movie returns movie. Rows whose
     * reflection fails are skipped.
     */
    static String infer(Object view, List items) {
        if (view.getClass().getSimpleName().equals("HomeViewModel")) return "home";
        String known = tabs.get(view);
        if (known != null) return known;
        int tv = 0;
        int movie = 0;
        for (Object row : items) {
            try {
                List subjects = (List) get(row, "subjects");
                if (subjects == null) continue;
                for (Object subject : subjects) {
                    int type = ((Number) get(subject, "subjectType")).intValue();
                    if (type == 2) tv++; else if (type == 1) movie++;
                }
            } catch (Exception ignored) {}
        }
        return tv > movie ? "tv" : "movie";
    }

    public static void attach(Object view, Object data) {
        // Skips the call during publish's own push and whenever there is no data or no app context
        // yet.
        if (Boolean.TRUE.equals(updating.get()) || data == null || SelectBridge.context == null) return;
        try {
            init();
            State current = states.get(view);
            // The same data object is already attached, so repeated calls are cheap. A new data
            // object replaces the State.
            if (current != null && current.data == data) return;
            State next = new State();
            next.vm = new WeakReference<>(view);
            next.data = data;
            // Copied so that later writes to the data's items do not change this snapshot.
            next.original = new ArrayList<>((List) get(data, "items"));
            next.tab = infer(view, next.original);
            // Only banner rows of the original survive the rebuild (see the final list below).
            // When none exists, the first row with subjects is promoted to a banner at position 0,
            // so the screen keeps a top row.
            boolean banner = false;
            for (Object row : next.original) if (isBanner(row)) banner = true;
            if (!banner) for (Object row : next.original) {
                try {
                    List subjects = (List) get(row, "subjects");
                    if (subjects == null || subjects.isEmpty()) continue;
                    set(row, "type", Class.forName("com.transsion.tvdata.bean.BffTvOpsItemType").getField("TV_OPS_BANNER").get(null));
                    set(row, "position", 0);
                    break;
                } catch (Exception ignored) {}
            }
            // Untyped non-banner rows become subject-list rows.
            for (Object row : next.original) {
                if (isBanner(row)) continue;
                try {
                    Object type = get(row, "type");
                    // String.valueOf gives the enum constant's name, which is compared with
                    // TV_OPS_UNKNOWN.
                    if (type == null || String.valueOf(type).equals("TV_OPS_UNKNOWN")) {
                        set(row, "type", Class.forName("com.transsion.tvdata.bean.BffTvOpsItemType").getField("TV_OPS_SUBJECT_LIST").get(null));
                    }
                } catch (Exception ignored) {}
            }
            // The previous State's demand is closed before the new State is registered. demandRow
            // also throws for any State that is no longer the registered one.
            if (current != null && current.demand != null) current.demand.close();
            states.put(view, next);
            // load fills additions synchronously, so the list written below already holds cached
            // or tile-only rows.
            load(next);
            List updated = new ArrayList<>();
            // The final list is the original banners followed by the additions. Non-banner
            // original rows are dropped.
            for (Object row : next.original) if (isBanner(row)) updated.add(row);
            updated.addAll(next.additions);
            set(data, "items", updated);
        } catch (Exception ignored) {}
    }

    /**
     * Compares the string form of the type. Any reflection failure counts as not a banner.
     */
    static boolean isBanner(Object row) {
        try { return "TV_OPS_BANNER".equals(String.valueOf(get(row, "type"))); } catch (Exception ignored) { return false; }
    }

    /**
     * Converts a JSON description into the host's BffOperatingItem through SelectBridge.gson.
     */
    static Object model(JSONObject json) throws Exception {
        return SelectBridge.gson(json, "com.transsion.tvdata.bean.BffOperatingItem");
    }

    static JSONObject image(String url, int width, int height) {
        return SelectData.object("url", url, "width", width, "height", height);
    }

    /**
     * Builds one custom row of brand icon tiles for the given group, using the brands file loaded
     * by init.
     */
    static Object brandRow(String group, int position) throws Exception {
        JSONArray source = brands.getJSONArray(group);
        JSONArray icons = new JSONArray();
        String type = group.equals("networks") ? "network" : "company";
        for (int index = 0; index < source.length(); index++) {
            JSONObject brand = source.getJSONObject(index);
            String ids = "";
            JSONArray sourceIds = brand.optJSONArray("source_ids");
            // Source ids are joined with "|": ["a","b"] becomes "a|b". With no source ids, the
            // brand id is used, so the deep link ends in type_ids, for example network_a|b.
            if (sourceIds != null) for (int i = 0; i < sourceIds.length(); i++) ids += (i == 0 ? "" : "|") + sourceIds.optString(i);
            if (ids.isEmpty()) ids = brand.optString("id");
            // The artwork path uses the brand id rather than the joined ids. brandImage later
            // strips the asset prefix from this path.
            String art = "file:///android_asset/select_brand_" + type + "_" + brand.optString("id") + ".png";
            icons.put(SelectData.object("opItemId", type + "_" + brand.optString("id"), "content", "", "deepLink", "mainstream-select://collection/" + type + "_" + ids,
                "builtIn", false, "subjectType", "1", "image", image(art, 320, 160)));
        }
        String name = group.equals("networks") ? "Providers" : "Popular Companies";
        // rowCount 6 is set both on the row and in customData, and the same icons array also
        // serves as customData items.
        return model(SelectData.object("opId", "mainstream_" + group, "title", name, "position", position,
            "type", "TV_OPS_CUSTOM", "rowCount", 6, "icons", icons, "customData", SelectData.object(
            "rowCount", 6, "hiddenTitle", false, "items", icons)));
    }

    static void load(State state) {
        try {
            // A tab without a definitions array throws here, and the catch below leaves an empty,
            // ready addition list.
            state.defs = definitions.getJSONArray(state.tab);
            // On home, additions[0] is reserved for the provider row, so definition i always lives
            // at additions[i + offset].
            state.offset = state.tab.equals("home") ? 1 : 0;
            List added = new ArrayList<>();
            // The provider row is added only on Home.
            if (state.offset == 1) added.add(brandRow("networks", 1));
            for (int index = 0; index < state.defs.length(); index++) {
                JSONObject definition = state.defs.getJSONObject(index);
                JSONObject cached = null;
                // Only the first two rows use a cached page up to a day old (86_400_000 ms) at
                // build time. The others start with only their trailing tile until demanded.
                if (index < 2) cached = SelectData.peek("collection", SelectData.object("key", definition.optString("key"), "page", 1), 86_400_000L);
                // Positions count after the banner at 0. On home, definition 0 gets position 2,
                // behind the providers row at 1; on other tabs it gets position 1.
                added.add(collectionModel(definition, state.offset + index + 1, cached));
            }
            state.additions = added;
            state.ready = true;
            // Created only after additions is filled, because the update callback writes into it
            // by index.
            state.demand = new CatalogDemand(state.defs.length(), rows, index -> demandRow(state, index), (index, row) -> updateRow(state, index, row));
        } catch (Exception ignored) {
            // ready is still set, so publish can run with whatever rows exist.
            state.additions = new ArrayList<>();
            state.ready = true;
        }
    }

    static void updateRow(State state, int index, Object row) {
        // Posted to the main thread, so additions and publishPending are only touched there.
        ui.post(() -> {
            Object view = state.vm.get();
            if (view == null || states.get(view) != state) return;
            // The demand index counts definitions, so the offset shifts it past the home provider
            // row.
            state.additions.set(index + state.offset, row);
            // Rows that become ready close together are published once.
            if (!state.publishPending) {
                // For example, three rows finishing within 80 ms set the flag once and lead to a
                // single publish.
                state.publishPending = true;
                ui.postDelayed(() -> {
                    state.publishPending = false;
                    publish(state);
                }, 80L);
            }
        });
    }

    /**
     * Runs on the rows pool for one definition index and returns the row CatalogDemand delivers to
     * updateRow.
     */
    static Object demandRow(State state, int index) throws Exception {
        Object view = state.vm.get();
        // Throwing aborts the load for a screen that was closed or re-attached.
        if (view == null || states.get(view) != state) throw new IOException("Screen closed");
        JSONObject definition = state.defs.getJSONObject(index);
        JSONObject request = SelectData.object("key", definition.optString("key"), "page", 1);
        int position = state.offset + index + 1;
        // A fresh cached copy is used directly; a day-old copy is shown while the row reloads.
        JSONObject fresh = SelectData.peek("collection", request, 5 * 60_000L);
        if (fresh != null) return collectionModel(definition, position, fresh);
        JSONObject stale = SelectData.peek("collection", request, 24 * 60 * 60_000L);
        // The stale row is published at once through updateRow, and collectionRow's result is
        // returned as the final row.
        if (stale != null) updateRow(state, index, collectionModel(definition, position, stale));
        return collectionRow(definition, position);
    }

    /**
     * Requests loading of the rows that belong to a row holder that became visible.
     */
    public static void visible(Object holder) {
        try {
            // The object returned reflectively from the holder is read for its opId, which decides
            // which demand index to request.
            Object row = holder.getClass().getMethod("c").invoke(holder);
            String id = String.valueOf(get(row, "opId"));
            List<State> live;
            // Iterating a synchronized map requires holding its lock, so a copy is taken and the
            // loop runs unlocked.
            synchronized (states) { live = new ArrayList<>(states.values()); }
            for (State state : live) {
                if (state.demand == null) continue;
                // request(0) asks for the first collection definition, not for the provider row
                // itself, which is built once in load.
                if (id.equals("mainstream_networks") && state.tab.equals("home")) {
                    state.demand.request(0);
                } else if (id.startsWith("mainstream_collection_")) {
                    String key = id.substring("mainstream_collection_".length());
                    // The key after the prefix is matched against the State's definitions. Every
                    // live State is checked, so one visible row can trigger a request in several
                    // screens.
                    for (int index = 0; index < state.defs.length(); index++) {
                        if (state.defs.getJSONObject(index).optString("key").equals(key)) {
                            state.demand.request(index);
                            break;
                        }
                    }
                } else if (isBanner(row) && state.original.contains(row)) {
                    // A banner from this State's original list also requests the first collection,
                    // so loading starts as soon as the top of the screen shows.
                    state.demand.request(0);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds a row from whatever SelectData.cached returns for page 1 of the key.
     */
    static Object collectionRow(JSONObject definition, int position) throws Exception {
        JSONObject page = SelectData.cached("collection", SelectData.object("key", definition.optString("key"), "page", 1));
        return collectionModel(definition, position, page);
    }

    /**
     * Turns one collection page into a subject-list row. Null or failing data still yields a row
     * holding just the trailing tile.
     */
    static Object collectionModel(JSONObject definition, int position, JSONObject data) throws Exception {
        String key = definition.optString("key");
        JSONArray subjects = new JSONArray();
        try {
            JSONArray source = data == null ? null : data.optJSONArray("items");
            // Year collections show only the trailing tile.
            if (source != null && !definition.optBoolean("years")) for (int index = 0; index < source.length() && subjects.length() < 10; index++) {
                JSONObject item = source.optJSONObject(index);
                // optString turns a JSON null into the text "null", so that case is skipped as
                // well.
                if (item == null || item.optString("poster_path").isEmpty() || item.optString("poster_path").equals("null")) continue;
                // Franchise items get the ms_collection_franchise_ prefix. Everything else gets
                // ms_tmdb_<media>_<id>, with media defaulting to movie.
                String id = item.optString("media_type").equals("collection") ? "ms_collection_franchise_" + item.optString("id")
                    : "ms_tmdb_" + item.optString("media_type", "movie") + "_" + item.optString("id");
                // The item's full JSON is stored under its subject id, so later code can look the
                // title up by id.
                SelectData.prefs().edit().putString("native_title:" + id, item.toString()).apply();
                // A vote_average that is missing becomes "0.0", and the release date falls back to
                // first_air_date.
                subjects.put(SelectData.object("subjectId", id, "title", item.optString("title", item.optString("name")),
                    "subjectType", item.optString("media_type").equals("tv") ? 2 : 1,
                    "cover", image("https://image.tmdb.org/t/p/w342" + item.optString("poster_path"), 342, 513),
                    "bannerImage", image("https://image.tmdb.org/t/p/w780" + item.optString("backdrop_path"), 780, 439),
                    "hasResource", true, "isVip", false,
                    "releaseDate", item.optString("release_date", item.optString("first_air_date")), "genre", "",
                    "imdbRatingValue", String.valueOf(item.optDouble("vote_average", 0))));
            }
        } catch (Exception ignored) {}
        String target = definition.optBoolean("years") ? "Choose a year" : "View all";
        // The ms_collection_ prefix is what subject() recognises to open the catalog for this key.
        subjects.put(SelectData.object("subjectId", "ms_collection_" + key, "title", target,
            "subjectType", definition.optString("media").equals("tv") ? 2 : 1,
            "cover", image("file:///android_asset/select_view_all.png", 342, 513), "hasResource", true, "isVip", false));

        // This opId is parsed by visible() through its mainstream_collection_ prefix.
        return model(SelectData.object("opId", "mainstream_collection_" + key, "title", definition.optString("title"),
            "position", position, "type", "TV_OPS_SUBJECT_LIST", "rowCount", 1, "currentPage", 1, "hasMore", false,
            "subjects", subjects, "icons", new JSONArray()));
    }

    static void publish(State state) {
        Object view = state.vm.get();
        // A State that is not ready, or no longer registered for a live screen, is never pushed.
        if (view == null || states.get(view) != state || !state.ready) return;
        try {
            List all = new ArrayList<>();
            // Same list layout as attach: original banners first, then the additions.
            for (Object row : state.original) if (isBanner(row)) all.add(row);
            all.addAll(state.additions);
            set(state.data, "items", all);
            // Set before calling into the screen, so any attach reached during the push is
            // ignored.
            updating.set(true);
            // The method name is chosen by tab and invoked with the data. Its result is stored in
            // the screen's field and then either followed by a no-arg call on home or passed to
            // setValue on the screen's field b.
            String method = state.tab.equals("home") ? "C" : "n";
            Object adapter = view.getClass().getMethod(method, Class.forName("com.transsion.tvdata.bean.BffOperatingListData")).invoke(view, state.data);
            set(view, "a", adapter);
            if (state.tab.equals("home")) view.getClass().getMethod("M").invoke(view);
            else {
                Object flow = get(view, "b");
                Class.forName("kotlinx.coroutines.flow.w0").getMethod("setValue", Object.class).invoke(flow, adapter);
            }
        } catch (Exception ignored) {}
        finally { updating.remove(); }
    }

    static Context context(Object fragment) throws Exception {
        return (Context) fragment.getClass().getMethod("getContext").invoke(fragment);
    }

    /**
     * Returns true only when the id was a collection tile and the catalog was opened. The caller
     * handles every other id.
     */
    public static boolean subject(Object fragment, String id) {
        if (id == null || !id.startsWith("ms_collection_")) return false;
        try {
            open(context(fragment), "collection", id.substring("ms_collection_".length()));
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Starts the catalog screen with the mode, the key and a display title found through title().
     */
    static void open(Context context, String mode, String key) {
        Intent intent = new Intent(context, SelectCatalogActivity.class);
        intent.putExtra("native_mode", mode);
        intent.putExtra("collection", key);
        intent.putExtra("collection_title", title(key));
        context.startActivity(intent);
    }

    /**
     * Searches collection definitions in home, movie, tv order, then brand keys formed as
     * network_<id> or company_<id>, or from the joined source ids as brandRow forms its links.
     * Anything unmatched, or any load failure, gives "Titles".
     */
    static String title(String key) {
        try {
            init();
            for (String tab : new String[] {"home", "movie", "tv"}) {
                JSONArray items = definitions.getJSONArray(tab);
                for (int i = 0; i < items.length(); i++) if (key.equals(items.getJSONObject(i).optString("key"))) return items.getJSONObject(i).optString("title");
            }
            for (String group : new String[] {"networks", "companies"}) {
                JSONArray items = brands.getJSONArray(group);
                for (int i = 0; i < items.length(); i++) {
                    String prefix = group.equals("networks") ? "network_" : "company_", id = prefix + items.getJSONObject(i).optString("id"), ids = "";
                    JSONArray sourceIds = items.getJSONObject(i).optJSONArray("source_ids");
                    if (sourceIds != null) for (int j = 0; j < sourceIds.length(); j++) ids += (j == 0 ? "" : "|") + sourceIds.optString(j);
                    if (key.equals(id) || key.equals(prefix + ids)) return items.getJSONObject(i).optString("name");
                }
            }
        } catch (Exception ignored) {}
        return "Titles";
    }

    /**
     * Only links with the collection scheme are consumed. The rest of the link is passed as the
     * collection key.
     */
    public static boolean route(String uri, Context context) {
        if (uri == null || !uri.startsWith("mainstream-select://collection/")) return false;
        open(context, "collection", uri.substring("mainstream-select://collection/".length()));
        return true;
    }

    /**
     * Handles only network tiles and returns false for everything else, so the caller can fall
     * back to its own image loading.
     */
    public static boolean brandImage(ImageView view, Object item) {
        try {
            if (!String.valueOf(get(item, "deepLink")).startsWith("mainstream-select://collection/network_")) return false;
            style(view, item);
            // Removes the asset URL prefix to get the asset-relative path that is also used as the
            // cache key.
            String name = String.valueOf(get(get(item, "image"), "url")).substring("file:///android_asset/".length());
            Bitmap bitmap = providerArt.get(name);
            if (bitmap == null) {
                try (InputStream input = view.getContext().getAssets().open(name)) {
                    Bitmap source = BitmapFactory.decodeStream(input);
                    if (source == null) return false;
                    // Near-white, near-grey pixels are toned down to the tile background colour.
                    bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
                    if (bitmap != source) source.recycle();
                    int size = bitmap.getWidth() * bitmap.getHeight();
                    int[] pixels = new int[size];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    for (int index = 0; index < pixels.length; index++) {
                        int pixel = pixels[index], red = pixel >> 16 & 255, green = pixel >> 8 & 255, blue = pixel & 255;
                        // For example, 0xfff0f0f0 has channels of 240 and a spread of 0, so it
                        // becomes 0xffe2e2e2 with its alpha kept. 0xfff0e0ff keeps its colour
                        // because green is 224. The replacement matches the background colour set
                        // in style.
                        if (red >= 230 && green >= 230 && blue >= 230 && Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) < 12) pixels[index] = pixel & 0xff000000 | 0xe2e2e2;
                    }
                    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    providerArt.put(name, bitmap);
                }
            }
            view.setImageBitmap(bitmap);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Both branches set background, scale type, padding and title visibility, so a view styled as
     * a brand earlier is reset when it shows another item. Note that the title is never made
     * visible again.
     */
    public static void style(ImageView view, Object item) {
        try {
            String link = String.valueOf(get(item, "deepLink"));
            // Brand tiles are recognised by their deep link.
            boolean brand = link.startsWith("mainstream-select://collection/network_") || link.startsWith("mainstream-select://collection/company_");
            view.setBackgroundColor(brand ? 0xffe2e2e2 : 0x00000000);
            view.setScaleType(brand ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            View card = (View) view.getParent();
            // The title view is looked up by resource name in the host package. A missing id gives
            // null, and the title is then left alone.
            View title = card.findViewById(view.getResources().getIdentifier("home_custom_item_title", "id", view.getContext().getPackageName()));
            if (title != null && brand) {
                title.setVisibility(View.GONE);
                // Hide again after the pending layout pass.
                title.post(() -> title.setVisibility(View.GONE));
            }
            // 12 dp of padding converted to pixels; at a density of 2 this is 24 px on each side.
            int p = brand ? (int) (12 * view.getResources().getDisplayMetrics().density) : 0;
            view.setPadding(p, p, p, p);
        } catch (Exception ignored) {}
    }

    /**
     * Reuses the host's privacy row in the settings screen as an entry that opens the
     * playback-settings dialog.
     */
    public static void settings(Object fragment) {
        try {
            Context context = context(fragment);
            SelectData.init(context);
            View view = (View) fragment.getClass().getMethod("getView").invoke(fragment);
            int id = context.getResources().getIdentifier("settingPrivacyItem", "id", context.getPackageName());
            View item = view.findViewById(id);
            TextView text = view.findViewById(context.getResources().getIdentifier("settingPrivacyText", "id", context.getPackageName()));
            if (text != null) text.setText("Playback settings");
            if (item == null) return;
            item.setVisibility(View.VISIBLE);
            item.setFocusable(true);
            item.setFocusableInTouchMode(true);
            // Left and right focus point back at the item itself, so the D-pad cannot move focus
            // sideways off it.
            item.setNextFocusLeftId(id);
            item.setNextFocusRightId(id);
            View region = view.findViewById(context.getResources().getIdentifier("settingRegionItem", "id", context.getPackageName()));
            if (region != null) {
                // Links the region row and this item vertically in both directions, when the
                // region row exists.
                region.setNextFocusDownId(id);
                item.setNextFocusUpId(region.getId());
            }
            // Mirrors focus into the selected state, so the row shows its highlighted look while
            // focused.
            item.setOnFocusChangeListener((row, focused) -> row.setSelected(focused));
            item.setContentDescription("Adult section and captions");
            item.setOnClickListener(ignored -> preferences(context));
        } catch (Exception ignored) {}
    }

    /**
     * Each toggle is written to preferences as soon as it changes. The dialog has no confirm
     * button.
     */
    static void preferences(Context context) {
        boolean[] values = new boolean[] {
            SelectData.prefs().getBoolean("adult", false),
            SelectData.prefs().getBoolean("captions", false)
        };
        new AlertDialog.Builder(context)
            .setTitle("Mainstream Select · Playback settings")
            .setMultiChoiceItems(new String[] {"Show Adult section", "Captions when available"}, values,
                (dialog, which, checked) -> SelectData.prefs().edit().putBoolean(which == 0 ? "adult" : "captions", checked).apply())
            .show();
    }

    public static void main(Activity activity) {
        try {
            SelectData.init(activity);
            importSaved();
            // Runs 400 ms later on the main thread and walks whatever views exist by then.
            ui.postDelayed(() -> smooth(activity.getWindow().getDecorView()), 400);
            NativeUi.resume(activity);
        } catch (Exception ignored) {}
    }

    /**
     * Shapes a saved item like the host's history and collection entities. The poster URL falls
     * back to the item's image field, season and episode default to 1, and the timestamp is the
     * current time.
     */
    static JSONObject entity(JSONObject item, long position, long duration) {
        String id = "ms_tmdb_" + item.optString("media_type", "movie") + "_" + item.optString("id");
        String poster = item.optString("poster_path");
        String image = poster.isEmpty() ? item.optString("image") : "https://image.tmdb.org/t/p/w342" + poster;
        return SelectData.object("subjectId", id, "id", id, "ep", item.optInt("episode", 1),
            "se", item.optInt("season", 1), "progress", position,
            "title", item.optString("title", item.optString("name")), "coverUrl", image,
            "thumbnail", image, "timeStamp", System.currentTimeMillis(), "totalDuration", duration,
            "subjectType", item.optString("media_type").equals("tv") ? 2 : 1, "totalEpisode", 1,
            "dubs", "", "subtitleSelectId", "", "subtitleLanguageCode", "");
    }

    static void importSaved() {
        // The flag is per account and is set before importing, so an import that fails partway is
        // not retried.
        String flag = "native_import_v2:" + SelectData.account();
        if (SelectData.prefs().getBoolean(flag, false)) return;
        SelectData.prefs().edit().putBoolean(flag, true).apply();
        JSONArray older = SelectData.saved("history");
        for (int index = 0; index < older.length(); index++) {
            JSONObject item = older.optJSONObject(index);
            // History entries carry their saved position and duration and are never removals.
            if (item != null) room(item, item.optLong("position"), item.optLong("duration"), false, false);
        }
        JSONArray saved = SelectData.saved("watchlist");
        for (int index = 0; index < saved.length(); index++) {
            JSONObject item = saved.optJSONObject(index);
            // Watchlist entries are added as favourites with no progress.
            if (item != null) room(item, 0, 0, true, false);
        }
    }

    /**
     * Items marked legacy_info or adult are never written. Every other write first records the
     * title JSON and then runs on SelectData's metadata executor.
     */
    static void room(JSONObject item, long position, long duration, boolean favorite, boolean remove) {
        if (item.has("legacy_info") || item.optString("media_type").equals("adult")) return;
        SelectData.prefs().edit().putString("native_title:ms_tmdb_" + item.optString("media_type", "movie") + "_" + item.optString("id"), item.toString()).apply();
        SelectData.metadata.execute(() -> {
            try {
                // Writes go through the app's own Room DAO; the suspending DAO method is
                // called with a stub continuation that only supplies an empty context.
                Class<?> database = Class.forName("com.transsion.tvdata.db.TvDatabase");
                Object instance = database.getField("q").get(null);
                if (instance == null) {
                    Object factory = database.getField("p").get(null);
                    instance = factory.getClass().getMethod("b", Context.class).invoke(factory, SelectBridge.context);
                }
                Object dao = database.getMethod(favorite ? "j0" : "k0").invoke(instance);
                Class<?> model = Class.forName("com.transsion.tvdata.db." + (favorite ? "CollectionEntity" : "HistoryEntity"));
                Object row = SelectBridge.gson(entity(item, position, duration), model.getName());
                Class<?> continuation = Class.forName("kotlin.coroutines.Continuation");
                Object stub = Proxy.newProxyInstance(continuation.getClassLoader(), new Class<?>[] {continuation}, (ignored, method, args) -> {
                    if (method.getName().equals("getContext")) return Class.forName("kotlin.coroutines.EmptyCoroutineContext").getField("INSTANCE").get(null);
                    return null;
                });
                Class<?> api = Class.forName("com.transsion.tvdata.db." + (favorite ? "a" : "HistoryDao"));
                // Picks the DAO method for each of the four favourite and remove combinations.
                String name = favorite ? (remove ? "e" : "d") : (remove ? "d" : "g");
                // Any result the DAO resumes with goes to the stub continuation and is discarded,
                // and reflection failures are swallowed.
                api.getMethod(name, model, continuation).invoke(dao, row, stub);
            } catch (Exception ignored) {}
        });
    }

    static void history(JSONObject item, long position, long duration) {
        // Progress under 10 seconds is ignored. At 95% or more it becomes a removal: with a
        // duration of 600000, a position of 570000 removes the entry. A duration of 0 never
        // removes.
        if (position < 10_000) return;
        room(item, position, duration, false, duration > 0 && position >= duration * 0.95);
    }

    static void favorite(JSONObject item, boolean remove) {
        room(item, 0, 0, true, remove);
    }

    /**
     * Recursively walks the view tree. Any group exposing getLayoutManager gets prefetch enabled
     * with an initial count of 2, and views without it throw, are skipped, and their children are
     * still visited.
     */
    static void smooth(View root) {
        if (root instanceof ViewGroup) {
            try {
                Object manager = root.getClass().getMethod("getLayoutManager").invoke(root);
                if (manager != null) {
                    manager.getClass().getMethod("setItemPrefetchEnabled", boolean.class).invoke(manager, true);
                    manager.getClass().getMethod("setInitialPrefetchItemCount", int.class).invoke(manager, 2);
                }
            } catch (Exception ignored) {}
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) smooth(group.getChildAt(index));
        }
    }

    /**
     * Per-screen attachment, owned by the states map and mutated on the main thread after load.
     */
    static final class State {
        /**
         * Weak, because the State is the value in a WeakHashMap keyed by this screen. A strong
         * reference would keep the entry alive forever.
         */
        WeakReference<Object> vm;
        Object data;
        /**
         * original is the snapshot taken at attach. additions holds the optional provider row
         * followed by one row per definition.
         */
        List original, additions;
        CatalogDemand demand;
        JSONArray defs;
        String tab;
        int offset;
        boolean ready;
        boolean started;
        /**
         * Only read and written on the main thread, inside updateRow's posted tasks.
         */
        boolean publishPending;
    }
}
