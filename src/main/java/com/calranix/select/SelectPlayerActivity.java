/*
 * Plays one catalog title full screen: onCreate reads the item extra, builds a link request and
 * the views, then resolve fetches links on SelectData.playback and hands them to open, which
 * builds a player by reflection for links[selected]. The tick loop polls the player each second,
 * saves progress every fifth tick, and on failure first refetches up to five links, then steps
 * through them. The fields are shared state: looking stops overlapping lookups, alive stops late
 * callbacks after destroy, and resume carries the playback position across player rebuilds.
 */
package com.calranix.select;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelectPlayerActivity extends Activity {
    FrameLayout root, surface; LinearLayout bar; TextView status; View playerView; Object player; Class<?> api;
    /**
     * selected indexes links; expanded is true once links came from a five-link request; paused
     * mirrors the Pause / Play button so onResume does not restart playback the user stopped.
     */
    JSONObject item, request; JSONArray links; int selected = 0; long resume = 0; boolean alive = true, looking = false, paused = false, expanded = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hides the bar only while a player exists, so the bar stays up over the loading and error
     * text.
     */
    final Runnable hideControls = () -> { if (bar != null && player != null) bar.setVisibility(View.GONE); };
    // A non-null result from "k" means the player reported a failure; otherwise progress is saved every few ticks.
    final Runnable tick = new Runnable() { int count = 0; @Override public void run() { if (!alive || player == null) return; try { if (invoke("k", new Class[]{}) != null) { resume = position(); if (!expanded && !item.optString("media_type").equals("adult")) resolve(true); else if (++selected < links.length()) open(); else { status.setText("This title could not play. Open Links to try another source."); status.setVisibility(View.VISIBLE); } return; } if (++count % 5 == 0) save(); } catch (Exception ignored) {} handler.postDelayed(this, 1000); } };

    @Override public void onCreate(Bundle b) {
        // SelectData.init runs before anything else here reads SelectData.
        super.onCreate(b); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); SelectData.init(this);
        // Season and episode default to 1 and the type to movie; legacy_info is copied through
        // toString so adding season and episode leaves item untouched. Any failure, including a
        // missing or malformed extra, shows a toast and closes the screen.
        try { item = new JSONObject(getIntent().getStringExtra("item")); resume = item.optLong("position", 0); request = SelectData.object("id", item.opt("id"), "type", item.optString("media_type", "movie"), "season", item.optInt("season", 1), "episode", item.optInt("episode", 1), "limit", 1); if (item.has("legacy_info")) { JSONObject info = new JSONObject(item.getJSONObject("legacy_info").toString()); info.put("season", item.optInt("season", 1)).put("episode", item.optInt("episode", 1)); request.put("info", info); } build(); resolve(false); } catch (Exception e) { Toast.makeText(this, "Could not open this title.", Toast.LENGTH_LONG).show(); finish(); }
    }
    /**
     * Rounds to nearest: at density 2.75, dp(5) is 13.75 + 0.5 = 14.25, giving 14.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * The focused state is added before the empty state set because a StateListDrawable uses the
     * first match and an empty set matches everything; reversed, focus would never show.
     */
    Button button(String text, View.OnClickListener listener) { Button b = new Button(this); b.setAllCaps(false); b.setText(text); b.setTextSize(14); b.setTextColor(0xffedc76c); StateListDrawable d = new StateListDrawable(); for (int k = 0; k < 2; k++) { GradientDrawable s = new GradientDrawable(); s.setCornerRadius(dp(5)); s.setColor(k == 0 ? 0xff4c3b14 : 0xff17140d); s.setStroke(dp(2), k == 0 ? 0xffedc76c : 0xff594522); d.addState(k == 0 ? new int[]{android.R.attr.state_focused} : new int[]{}, s); } b.setBackground(d); b.setPadding(dp(12), 0, dp(12), 0); b.setOnClickListener(listener); return b; }
    /**
     * Status sits inside surface so open can clear surface and re-add status above the player
     * view.
     */
    void build() { root = new FrameLayout(this); root.setBackgroundColor(0xff000000); setContentView(root); surface = new FrameLayout(this); root.addView(surface, new FrameLayout.LayoutParams(-1, -1)); status = new TextView(this); status.setTextColor(0xffffffff); status.setTextSize(18); status.setGravity(android.view.Gravity.CENTER); status.setText("Loading…"); surface.addView(status, new FrameLayout.LayoutParams(-1, -1));
        // Pause / Play flips paused before the call, so the flag changes even if the call throws;
        // Captions toggles the stored preference.
        bar = new LinearLayout(this); bar.setPadding(dp(16), dp(4), dp(16), dp(4)); bar.setBackgroundColor(0xdd080808); root.addView(bar, new FrameLayout.LayoutParams(-1, dp(48), android.view.Gravity.BOTTOM)); bar.addView(button("‹ Titles", v -> finish())); bar.addView(button("Pause / Play", v -> { paused = !paused; try { invoke("l", new Class<?>[]{boolean.class}, !paused); } catch (Exception ignored) {} })); bar.addView(button("Links", v -> linkOptions())); bar.addView(button("Captions", v -> captions(!SelectData.prefs().getBoolean("captions", false))));
        // Zero width with weight 1 lets the title fill the rest of the bar and ellipsize; it falls
        // back from title to name to empty.
        TextView title = new TextView(this); title.setText("   " + item.optString("title", item.optString("name", ""))); title.setTextColor(0xffedc76c); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); bar.addView(title, new LinearLayout.LayoutParams(0, -1, 1)); }
    /**
     * Each call removes the pending hide before posting a new one, so every key press restarts the
     * 3.5 second timer.
     */
    void showControls() { if (bar != null) bar.setVisibility(View.VISIBLE); handler.removeCallbacks(hideControls); handler.postDelayed(hideControls, 3500); }
    /**
     * Back is excluded so leaving does not flash the bar; the event is still dispatched normally.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) showControls(); return super.dispatchKeyEvent(event); }
    /**
     * Adult is tested first, so an adult item with legacy_info still uses adult_stream.
     */
    String action() { return item.optString("media_type").equals("adult") ? "adult_stream" : item.has("legacy_info") ? "streams" : "provider_play"; }
    /**
     * A second call while a lookup runs is dropped. The request is copied so the limit (5 when
     * all, else 1) never changes the shared request. An empty list counts as failure. looking is
     * cleared before the alive check so it resets even after destroy; Retry repeats with the same
     * all.
     */
    void resolve(boolean all) { if (looking) return; looking = true; SelectData.playback.execute(() -> { try { JSONObject req = new JSONObject(request.toString()); req.put("limit", all ? 5 : 1); JSONArray found = SelectData.call(action(), req).getJSONArray("links"); if (found.length() == 0) throw new Exception("No links available for this title."); runOnUiThread(() -> { looking = false; if (!alive) return; links = found; expanded = all; selected = 0; open(); }); } catch (Exception e) { runOnUiThread(() -> { looking = false; if (!alive) return; status.setText(e.getMessage() == null ? "Unable to play this title. Please try another." : e.getMessage()); status.setVisibility(View.VISIBLE); new AlertDialog.Builder(this).setTitle("Playback unavailable").setMessage(status.getText()).setPositiveButton("Retry", (d, w) -> resolve(all)).setNegativeButton("Back", (d, w) -> finish()).show(); }); } }); }
    /**
     * The method is looked up by name and exact parameter types on every call; with no player the
     * invoke throws, which callers catch.
     */
    Object invoke(String method, Class<?>[] types, Object... args) throws Exception { return api.getMethod(method, types).invoke(player, args); }
    /**
     * Only https addresses are opened. The old player is released, and its progress saved, before
     * a new one is built. Status is re-added after the player view so it draws on top while
     * hidden. tick is removed before reposting so only one polling loop runs. Any failure shows
     * the status message and leaves links and selected unchanged.
     */
    void open() { if (!alive || links == null || selected >= links.length()) return; try { String url = links.getJSONObject(selected).optString("file"); if (!url.startsWith("https://")) throw new Exception("Invalid playback address."); release(); api = Class.forName("androidx.media3.common.a0"); Class<?> builderType = Class.forName("androidx.media3.exoplayer.ExoPlayer$b"); Object builder = builderType.getConstructor(Context.class).newInstance(this); player = builderType.getMethod("h").invoke(builder); Class<?> viewType = Class.forName("androidx.media3.ui.PlayerView"); playerView = (View) viewType.getConstructor(Context.class).newInstance(this); viewType.getMethod("setPlayer", api).invoke(playerView, player); viewType.getMethod("setUseController", boolean.class).invoke(playerView, true); viewType.getMethod("setControllerShowTimeoutMs", int.class).invoke(playerView, 3500); viewType.getMethod("setShowSubtitleButton", boolean.class).invoke(playerView, true); surface.removeAllViews(); surface.addView(playerView, new FrameLayout.LayoutParams(-1, -1)); status.setVisibility(View.GONE); surface.addView(status, new FrameLayout.LayoutParams(-1, -1)); Class<?> mediaType = Class.forName("androidx.media3.common.t"); Object media = mediaType.getMethod("b", String.class).invoke(null, url); invoke("f0", new Class<?>[]{mediaType}, media); invoke("prepare", new Class<?>[]{}); if (resume > 0) invoke("seekTo", new Class<?>[]{long.class}, resume); invoke("l", new Class<?>[]{boolean.class}, true); paused = false; applyCaptions(); playerView.requestFocus(); handler.removeCallbacks(tick); handler.postDelayed(tick, 1000); showControls(); } catch (Exception e) { status.setText("The player could not start. Please return to the catalog and try again."); status.setVisibility(View.VISIBLE); } }
    /**
     * Falls back to resume when the call fails, including when there is no player.
     */
    long position() { try { return ((Number) invoke("f", new Class<?>[]{})).longValue(); } catch (Exception e) { return resume; } }
    /**
     * A non-positive duration is stored as 0, e.g. -1 becomes 0. If getDuration throws, as it does
     * without a player, neither store is updated.
     */
    void save() { try { long p = position(); long d = ((Number) invoke("getDuration", new Class<?>[]{})).longValue(); SelectData.progress(item, p, d > 0 ? d : 0); NativeCatalog.history(item, p, d > 0 ? d : 0); } catch (Exception ignored) {} }
    /**
     * tick is stopped first so it cannot poll a released player, and progress is saved before
     * release while the position is still readable.
     */
    void release() { handler.removeCallbacks(tick); if (player != null) { save(); try { invoke("release", new Class<?>[]{}); } catch (Exception ignored) {} player = null; } }
    /**
     * The preference is the only state applyCaptions reads, so it is written first.
     */
    void captions(boolean on) { SelectData.prefs().edit().putBoolean("captions", on).apply(); applyCaptions(); Toast.makeText(this, on ? "Captions on · when available" : "Captions off", Toast.LENGTH_SHORT).show(); }
    /**
     * INVISIBLE keeps the subtitle view's layout space; a null subtitle view is left alone.
     */
    void applyCaptions() { if (playerView == null) return; try { Class<?> pv = playerView.getClass(); View subtitle = (View) pv.getMethod("getSubtitleView").invoke(playerView); if (subtitle != null) subtitle.setVisibility(SelectData.prefs().getBoolean("captions", false) ? View.VISIBLE : View.INVISIBLE); } catch (Exception ignored) {} }
    /**
     * Unlike resolve, this fetch opens nothing and an empty list is not an error; showLinks
     * reports it. Taps are ignored while any lookup runs.
     */
    void linkOptions() { if (links != null && expanded) showLinks(); else if (!looking) { looking = true; Toast.makeText(this, "Loading links…", Toast.LENGTH_SHORT).show(); SelectData.playback.execute(() -> { try { JSONObject req = new JSONObject(request.toString()); req.put("limit", 5); JSONArray found = SelectData.call(action(), req).getJSONArray("links"); runOnUiThread(() -> { looking = false; if (!alive) return; links = found; expanded = true; showLinks(); }); } catch (Exception e) { runOnUiThread(() -> { looking = false; if (alive) Toast.makeText(this, "Links could not load. Please try again.", Toast.LENGTH_LONG).show(); }); } }); } }
    /**
     * Labels count from 1. Choosing one stores the current position in resume first, so the new
     * source starts where the old one was.
     */
    void showLinks() { if (links == null || links.length() == 0) { Toast.makeText(this, "No links available.", Toast.LENGTH_SHORT).show(); return; } String[] labels = new String[links.length()]; for (int k = 0; k < labels.length; k++) labels[k] = "Direct Mainstream Select Link " + (k + 1); new AlertDialog.Builder(this).setTitle("Mainstream Select Links").setItems(labels, (d, w) -> { resume = position(); selected = w; open(); }).setNegativeButton("Close", null).show(); }
    @Override protected void onPause() { super.onPause(); save(); try { if (player != null) invoke("pause", new Class<?>[]{}); } catch (Exception ignored) {} }
    /**
     * Playback restarts only if the user had not paused it with the button.
     */
    @Override protected void onResume() { super.onResume(); try { if (player != null && !paused) invoke("l", new Class<?>[]{boolean.class}, true); } catch (Exception ignored) {} }
    /**
     * alive is cleared first so pending lookups and tick exit; then every handler callback,
     * including hideControls, is dropped.
     */
    @Override public void onDestroy() { alive = false; release(); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
