/*
 * Shared static helpers for metadata requests, artwork loading and per-account lists kept in
 * preferences. JSON requests go to SelectBridge, and cached() puts a file cache in front of them,
 * keyed by a SHA-256 of account, action and parameters, and lets concurrent identical calls share
 * one request through the pending map. Images are looked up in the in-memory LruCache, then in an
 * art- file on disk, then downloaded; they are decoded on the artwork pool and handed back through
 * the main-thread Handler. History and watchlist are JSON arrays stored under name:account keys,
 * and init must run first because every helper reads context.
 */
package com.calranix.select;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelectData {

    static final ExecutorService metadata = Executors.newFixedThreadPool(3);
    static final ExecutorService playback = Executors.newSingleThreadExecutor();
    static final ExecutorService repairs = Executors.newFixedThreadPool(2);
    /**
     * Two threads with an 80-slot queue; when the queue is full, the oldest waiting load is
     * discarded to make room for the new one.
     */
    static final ThreadPoolExecutor artwork = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
        new LinkedBlockingDeque<>(80), new ThreadPoolExecutor.DiscardOldestPolicy());
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The 12 MiB budget counts bitmap bytes, not entries, because sizeOf returns getByteCount.
     */
    static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Maps a cache key to its in-flight request so a second cached() caller can join it instead of
     * sending another.
     */
    static final ConcurrentHashMap<String, FutureTask<JSONObject>> pending = new ConcurrentHashMap<>();
    static Context context;

    static void init(Context value) {
        // Keeping the application context rather than the given one stops this long-lived static
        // from holding on to an Activity.
        context = value.getApplicationContext();
        SelectBridge.init(value);
    }

    static SharedPreferences prefs() { return context.getSharedPreferences("select_v2", Context.MODE_PRIVATE); }

    /**
     * Normally returns 64 lowercase hex characters; the hashCode fallback only runs if SHA-256 or
     * UTF-8 is unavailable and gives a much shorter key.
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte item : bytes) out.append(String.format("%02x", item & 255));
            return out.toString();
        } catch (Exception e) { return Integer.toHexString(value.hashCode()); }
    }
    /**
     * A stored account_key wins; otherwise the key is derived by hashing the stored token, so
     * lists and cache entries follow whichever value is present.
     */
    static String account() {
        return context.getSharedPreferences("mb_panel", Context.MODE_PRIVATE)
            .getString("account_key", hash(context.getSharedPreferences("mb_panel", Context.MODE_PRIVATE).getString("token", "")));
    }

    /**
     * Takes alternating key/value pairs, so object("a", 1, "b", 2) gives {"a":1,"b":2}; with an
     * odd count the missing value throws, and the exception is swallowed, leaving the pairs
     * already put.
     */
    static JSONObject object(Object... values) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) out.put(String.valueOf(values[i]), values[i + 1]); } catch (Exception ignored) { }
        return out;
    }
    static JSONObject call(String action, JSONObject parameters) throws Exception {
        // The bridge receives a fresh copy parsed from the string form, never the caller's own
        // object.
        return SelectBridge.request(action, new JSONObject(parameters.toString()));
    }

    /**
     * A read-only probe with a caller-chosen ttl that never sends a request; a miss, an expired
     * file, an oversize file or a parse failure all return null.
     */
    static JSONObject peek(String action, JSONObject parameters, long ttl) {
        try {
            String key = hash(account() + action + parameters.toString());
            File file = new File(context.getCacheDir(), "metadata-" + key + ".json");
            if (!file.isFile() || System.currentTimeMillis() - file.lastModified() >= ttl) return null;
            return new JSONObject(read(file, 4_000_000));
        } catch (Exception ignored) { return null; }
    }

    static JSONObject cached(String action, JSONObject parameters) throws Exception {
        String key = hash(account() + action + parameters.toString());
        File file = new File(context.getCacheDir(), "metadata-" + key + ".json");
        // browse_config stays fresh for 24 hours and every other action for 5 minutes, both
        // measured from the file's modification time.
        long ttl = action.equals("browse_config") ? 86_400_000L : 300_000L;
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < ttl) {
            // A corrupt or oversize file falls through to a fresh request instead of failing the
            // call.
            try { return new JSONObject(read(file, 4_000_000)); } catch (Exception ignored) { }
        }
        // The task loads, writes the result, then trims metadata- files to 80 MiB; write or trim
        // failures are ignored so the caller still gets the loaded result.
        FutureTask<JSONObject> task = new FutureTask<>(() -> {
            JSONObject loaded = call(action, parameters);
            try { write(file, loaded.toString().getBytes("UTF-8")); trim("metadata-", 80L * 1024 * 1024); } catch (Exception ignored) { }
            return loaded;
        });
        // Concurrent callers for the same key share one request.
        FutureTask<JSONObject> existing = pending.putIfAbsent(key, task);
        // A joining caller blocks on the first caller's task and gets its ExecutionException
        // wrapped, while the owner below unwraps it.
        if (existing != null) return existing.get();
        try {
            // The request runs synchronously on the calling thread, so this call blocks for the
            // length of the network round trip.
            task.run();
            return task.get();
        }
        catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Unwrapping lets callers see the bridge's own exception type.
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        } finally {
            // The two-argument remove only drops this caller's own task, and running in finally
            // means a failed request is retried by the next call instead of being joined.
            pending.remove(key, task);
        }
    }

    /**
     * The size check runs after each 8 KiB chunk, so up to 8191 bytes past the limit can be
     * buffered before the IOException.
     */
    static String read(File file, int limit) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > limit) throw new IOException("Cache entry too large");
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * The content goes to a temporary file in the cache directory and only reaches the target by
     * rename; the delete in finally removes the temporary file when the write or rename fails.
     */
    static void write(File file, byte[] value) throws Exception {
        File temporary = File.createTempFile("select-", ".tmp", context.getCacheDir());
        try {
            try (OutputStream output = new FileOutputStream(temporary)) { output.write(value); }
            if (!temporary.renameTo(file)) throw new IOException("Cache write failed");
        } finally {
            temporary.delete();
        }
    }

    /**
     * Synchronized because artwork and metadata threads both trim. For example, with a limit of 80
     * MiB and 90 MiB on disk, the oldest files are deleted until less than 60 MiB remains.
     */
    static synchronized void trim(String prefix, long limit) {
        File[] files = context.getCacheDir().listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles returns null when the cache directory cannot be read.
        if (files == null) return;
        long size = 0;
        for (File file : files) size += file.length();
        if (size <= limit) return;
        // Oldest first, down to three quarters of the limit.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            size -= file.length();
            file.delete();
            // The check comes after the delete, so the file that brings the total under three
            // quarters is removed as well.
            if (size < 3L * limit / 4) break;
        }
    }

    static void image(ImageView target, String url, int width) {
        // SelectImage views go through configure so they keep url and width for a later repair;
        // plain ImageViews load directly.
        if (target instanceof SelectImage) { ((SelectImage) target).configure(url, width); return; }
        imageNow(target, url, width);
    }

    static void imageNow(ImageView target, String url, int width) {
        // The tag records the newest requested url so a reused view can reject a late result meant
        // for an earlier url.
        target.setTag(url);
        target.setImageDrawable(null);
        // Urls ending in "null" are treated as absent, like null and empty ones.
        if (url == null || url.isEmpty() || url.endsWith("null")) return;
        // The memory key includes the width because one url decoded for different widths gives
        // different bitmaps, while the disk file is kept once per url.
        String key = url + ":" + width;
        Bitmap cached = images.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        artwork.execute(() -> {
        try {
            File file = new File(context.getCacheDir(), "art-" + hash(url));
            if (!file.isFile()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(4000); connection.setReadTimeout(6000); connection.setInstanceFollowRedirects(true);
                try { try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
                    // A download over 4,000,000 bytes throws into the outer catch before anything
                    // is written.
                    while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); if (output.size() > 4_000_000) throw new java.io.IOException(); }
                    write(file, output.toByteArray()); } } finally { connection.disconnect(); }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels.
            BitmapFactory.decodeFile(file.toString(), bounds);
            // RGB_565 uses two bytes per pixel instead of four and drops alpha.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inPreferredConfig = Bitmap.Config.RGB_565; options.inSampleSize = 1;
            // Largest power-of-two downsampling that keeps the image at least as wide as requested.
            while (bounds.outWidth / (options.inSampleSize * 2) >= width) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(file.toString(), options);
            // An undecodable file is deleted so the next attempt downloads it again.
            if (bitmap == null) { file.delete(); throw new java.io.IOException(); }
            images.put(key, bitmap);
            // The bitmap is cached even if the view has moved on, but it is only shown when the
            // tag still matches.
            main.post(() -> { if (url.equals(target.getTag())) target.setImageBitmap(bitmap); });
            trim("art-", 48L * 1024 * 1024);
        } catch (Exception ignored) { main.post(() -> {
            if (target instanceof SelectImage && url.equals(target.getTag())) ((SelectImage) target).failed();
        }); } });
    }

    static JSONArray saved(String name) {
        // A missing or unparsable entry gives an empty array.
        try { return new JSONArray(prefs().getString(name + ":" + account(), "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    static void save(String name, JSONArray value) { prefs().edit().putString(name + ":" + account(), value.toString()).apply(); }
    /**
     * Identity is media_type:id with media_type defaulting to movie, so a movie and a tv item with
     * the same id are separate entries.
     */
    static String id(JSONObject item) { return item.optString("media_type", "movie") + ":" + item.optString("id"); }
    static JSONObject history(JSONObject item) {
        JSONArray items = saved("history");
        for (int index = 0; index < items.length(); index++) {
            JSONObject entry = items.optJSONObject(index);
            if (entry != null && id(entry).equals(id(item))) return entry;
        }
        return null;
    }
    /**
     * Imports once per account from the legacy SQLite database; the marker is set even when the
     * database is absent or the import fails, so it is not retried.
     */
    static void migrateHistory() {
        String marker = "legacy_import:" + account();
        if (prefs().getBoolean(marker, false)) return;
        File source = context.getDatabasePath("tv-db");
        if (!source.isFile()) { prefs().edit().putBoolean(marker, true).apply(); return; }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(source.toString(), null, SQLiteDatabase.OPEN_READONLY)) {
            for (String table : new String[]{"tv_history", "tv_collection"}) {
                String listName = table.equals("tv_history") ? "history" : "watchlist";
                // A list that already has entries is left untouched.
                if (saved(listName).length() > 0) continue;
                JSONArray imported = new JSONArray();
                HashSet<String> seen = new HashSet<>();
                // Reads the newest 120 rows, and the seen set keeps only the newest row for each
                // subjectId.
                try (Cursor rows = database.rawQuery("SELECT subjectId,title,coverUrl,progress,totalDuration,subjectType,se,ep FROM " + table + " ORDER BY timeStamp DESC LIMIT 120", null)) {
                    while (rows.moveToNext()) {
                        String id = rows.getString(0);
                        if (seen.contains(id)) continue;
                        seen.add(id);
                        long duration = rows.getLong(4);
                        long position = rows.getLong(3);
                        // Short durations are stored in seconds; convert to milliseconds.
                        if (duration > 0 && duration < 86_400) { duration *= 1000; position *= 1000; }
                        String type = rows.getInt(5) == 2 ? "tv" : "movie";
                        // The legacy_ prefix keeps imported ids apart from other ids, and season
                        // and episode are raised to at least 1.
                        JSONObject item = object("id", "legacy_" + id, "title", rows.getString(1), "image", rows.getString(2), "media_type", type,
                            "position", position, "duration", duration, "season", Math.max(1, rows.getInt(6)), "episode", Math.max(1, rows.getInt(7)),
                            "legacy_info", object("subject_id", id, "title", rows.getString(1), "type", type));
                        // History leaves out unstarted items and items at 95% or more; the
                        // watchlist keeps every row.
                        if (listName.equals("history") && (position <= 0 || (duration > 0 && position >= duration * 0.95))) continue;
                        imported.put(item);
                    }
                }
                save(listName, imported);
            }
        } catch (Exception ignored) { }
        prefs().edit().putBoolean(marker, true).apply();
    }
    static void progress(JSONObject item, long position, long duration) {
        // Adult items and positions under 10 seconds are never recorded.
        if (item.optString("media_type").equals("adult") || position < 10_000) return;
        try {
            JSONObject entry = new JSONObject(item.toString()).put("position", position).put("duration", duration).put("updated", System.currentTimeMillis());
            // The updated copy goes first, unless it has reached 95% of a known duration, in which
            // case the item is dropped from history.
            JSONArray next = new JSONArray(); if (duration <= 0 || position < duration * 0.95) next.put(entry);
            JSONArray old = saved("history");
            // The older copy of the same item is skipped, and the list stops at 60 entries
            // counting the new one.
            for (int index = 0; index < old.length() && next.length() < 60; index++) {
                JSONObject current = old.optJSONObject(index);
                if (current != null && !id(current).equals(id(entry))) next.put(current);
            }
            save("history", next);
        } catch (Exception ignored) { }
    }

    static boolean listed(JSONObject item) {
        JSONArray items = saved("watchlist");
        for (int index = 0; index < items.length(); index++) if (id(items.optJSONObject(index)).equals(id(item))) return true;
        return false;
    }
    static void toggleList(JSONObject item) {
        JSONArray old = saved("watchlist"); JSONArray next = new JSONArray(); boolean remove = false;
        for (int index = 0; index < old.length(); index++) {
            JSONObject current = old.optJSONObject(index);
            // Every entry matching the item is removed, so a toggle on a listed item also clears
            // duplicates.
            if (id(current).equals(id(item))) remove = true; else next.put(current);
        }
        // A new item is appended at the end, and only while the list holds fewer than 200.
        if (!remove && next.length() < 200) next.put(item);
        save("watchlist", next);
        // NativeCatalog is told about every toggle, with remove set to whether the item was
        // already listed.
        NativeCatalog.favorite(item, remove);
    }
}
