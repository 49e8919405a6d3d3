/*
 * Drives SelectCatalogActivity against a PanelServer built from stubs/panel/data.json, covering
 * these areas: the home, movies and series feeds with a hero that follows focus; paged grids
 * reached by view all, brand, year, franchise, genre and search; the adult section; title options
 * and My List; the series picker; settings and sign out; back handling; and the import of the
 * legacy tv-db database. Helpers find views by label or description, pick dialog items by exact
 * text, and push a grid through all its pages. Two tests start their own panel from an edited copy
 * of the data file.
 */
package com.calranix.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.therouter.TheRouter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class SelectCatalogActivityTest {
    static PanelServer panel;
    SelectCatalogActivity activity;

    @BeforeClass public static void startPanel() throws Exception { panel = PanelServer.start(); }

    @AfterClass public static void stopPanel() { panel.stop(); }

    /**
     * Restored before each test because some tests leave the sign-in pointing at a broken address
     * or at a panel they have stopped.
     */
    @Before public void signIn() {
        Start.signIn(panel);
        TheRouter.last = null;
        SelectData.init(RuntimeEnvironment.getApplication());
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    SelectCatalogActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(SelectCatalogActivity.class, intent).setup().get();
        return activity;
    }

    SelectCatalogActivity launch() { return launch(new Intent(app(), SelectCatalogActivity.class)); }

    String screen() { return Start.text(activity.host); }

    /** Waits until the screen shows the text, and fails when it never does. */
    void shows(String text) {
        Start.await(() -> screen().contains(text));
        assertTrue("screen lacks " + text + ":\n" + screen(), screen().contains(text));
    }

    /**
     * Looks in the content host first and then in the whole root, so navigation buttons outside
     * the host are found too. It fails with the screen text when neither holds the button.
     */
    void click(String label) {
        View button = Start.button(activity.host, label);
        if (button == null) button = Start.button(activity.root, label);
        assertNotNull("no button " + label + " in:\n" + screen(), button);
        button.performClick();
        idle();
    }

    /**
     * Tiles are matched by the description given to Start.described. The assertion message lists
     * the screen when no tile matches.
     */
    void tap(String title) {
        View tile = Start.described(activity.host, title);
        assertNotNull("no tile " + title + " in:\n" + screen(), tile);
        tile.performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Clicks the first item whose text equals the label exactly, then idles so its effect runs. It
     * throws when no item matches.
     */
    static void choose(String label) {
        AlertDialog dialog = dialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int index = 0; index < items.length; index++) if (items[index].toString().equals(label)) { shadowOf(dialog).clickOnItem(index); idle(); return; }
        throw new AssertionError("no choice " + label);
    }

    static String choices() { return String.join(", ", shadowOf(dialog()).getItems()); }

    GridView grid() { return (GridView) find(activity.host, GridView.class); }

    /**
     * Depth-first search that checks a view before its children and returns the first match. It
     * gives null when none is found, which grid() passes on while no grid is shown.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The grid's adapter is the CatalogGrid whose items, paging flags, status and retry view the
     * tests read.
     */
    CatalogGrid catalog() { return (CatalogGrid) grid().getAdapter(); }

    static JSONObject title(int id, String type, String name) throws Exception { return new JSONObject().put("id", id).put("media_type", type).put("title", name).put("poster_path", "/p" + id + ".jpg"); }

    /**
     * Saved progress for Movie 12 must put a Continue Watching row on home. The hero starts on
     * Movie 11; 200 ms after focus moves to Movie 23 it shows that title and its overview.
     */
    @Test public void browseShowsHomeMoviesAndSeriesRowsWithAHeroThatFollowsFocus() throws Exception {
        SelectData.progress(title(112, "movie", "Movie 12"), 60_000, 600_000);
        launch();
        shows("Movie 16");
        for (String row : new String[]{"Continue Watching", "Movie 12", "Popular Networks", "Network One", "Popular Companies", "Company Three", "Trending Now", "Top Rated", "Franchises"})
            assertTrue(row, screen().contains(row));
        assertEquals("Movie 11", activity.pages.get("home").title.getText().toString());
        Start.described(activity.host, "Movie 23").requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Movie 23", activity.pages.get("home").title.getText().toString());
        assertEquals("Placeholder overview of Movie 23.", activity.pages.get("home").overview.getText().toString());
        // The franchise row appears only after the feed is scrolled to its end.
        scrollDown(activity.pages.get("home"));
        shows("Franchise Two");
        click("Movies");
        shows("Popular Movies");
        shows("Movie 04");
        // Movies shows its own rows, and no Continue Watching row appears there.
        assertFalse(screen().contains("Continue Watching"));
        click("Series");
        shows("Popular Series");
        shows("Series 11");
    }

    /**
     * The copy lowers the revision from 20010 to 19999, and that must bring the update message.
     * Try again reloads from the same panel, fails again and keeps its button.
     */
    @Test public void aBrowseConfigBelowRevision20000ShowsTheMessageAndTryAgain() throws Exception {
        Path old = Files.createTempFile("panel", ".json");
        Files.writeString(old, Files.readString(Path.of("stubs/panel/data.json")).replace("\"revision\":20010", "\"revision\":19999"));
        PanelServer outdated = new PanelServer(old, 0);
        try {
            Start.signIn(outdated);
            launch();
            shows("The catalog could not load. Upload the included Mainstream Select panel update first.");
            click("Try again");
            shows("The catalog could not load.");
            assertNotNull(Start.button(activity.host, "Try again"));
        } finally { outdated.stop(); }
    }

    /**
     * View all on the first row pages through 36 titles and ends with the all-loaded status.
     * Network One shows its logo and 4 titles, the year 2021 in Movies gives 4 titles starting
     * with Movie 05, and Franchise One gives 3 starting with Movie 01.
     */
    @Test public void viewAllABrandAYearAndAFranchiseOpenPagedGrids() throws Exception {
        launch();
        shows("Movie 16");
        click("View all  ›");
        shows("Trending Now");
        Start.await(() -> catalog().items.size() > 8);
        assertEquals(36, drain());
        assertEquals("All available titles loaded", catalog().status.getText().toString());
        activity.onBackPressed();
        tap("Network One");
        shows("Series 03");
        View logo = Start.described(activity.host, "Network One");
        assertTrue(logo instanceof ImageView);
        assertNotNull(((ImageView) logo).getDrawable());
        assertEquals(4, drain());
        activity.onBackPressed();
        click("Movies");
        shows("2021");
        tap("2021");
        Start.await(() -> grid() != null && catalog().items.size() == 4);
        assertEquals("Movie 05", activity.title(catalog().items.get(0)));
        activity.show("home");
        scrollDown(activity.pages.get("home"));
        Start.await(() -> Start.described(activity.host, "Franchise One") != null);
        tap("Franchise One");
        Start.await(() -> grid() != null && catalog().items.size() == 3);
        assertEquals("Movie 01", activity.title(catalog().items.get(0)));
    }

    /** Scrolls a feed to its end; the frame that draws it tells the scroll listeners, as on a device. */
    static void scrollDown(SelectCatalogActivity.Page page) throws Exception {
        // Idling first lets the body lay out, so getHeight gives its full height rather than zero.
        // dispatchOnScrollChanged is not public, hence the reflection.
        idle();
        page.scroll.scrollTo(0, page.body.getHeight());
        java.lang.reflect.Method frame = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        frame.setAccessible(true);
        frame.invoke(page.scroll.getViewTreeObserver());
    }

    /** Scrolls the grid to its end until no page is left, and gives the number of titles. */
    int drain() {
        // Capped at twenty rounds so a grid that never clears more cannot hang the test. Each
        // round waits for the running load, then reports the last item as visible, the same call a
        // scroll to the end makes.
        for (int round = 0; round < 20 && catalog().more; round++) {
            Start.await(() -> !catalog().loading);
            catalog().onScroll(grid(), catalog().items.size() - 1, 1, catalog().items.size());
        }
        Start.await(() -> !catalog().loading);
        return catalog().items.size();
    }

    /**
     * With the server moved to port 9 on the loopback address, the search fails and leaves an
     * empty grid with the retry button. After signing in again, retry loads a page, hides itself,
     * and the search pages through 24 titles.
     */
    @Test public void aFailingPageOffersRetryLoadingMore() {
        launch();
        shows("Movie 16");
        click("Search");
        app().getSharedPreferences("mb_panel", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:9/").commit();
        ((EditText) find(activity.host, EditText.class)).setText("movie");
        click("Search");
        shows("Retry loading more");
        assertTrue(catalog().items.isEmpty());
        Start.signIn(panel);
        click("Retry loading more");
        Start.await(() -> catalog().items.size() > 0);
        assertEquals(View.GONE, catalog().retry.getVisibility());
        assertEquals(24, drain());
    }

    @Test public void aGridShowsATitleThatTwoPagesCarryOnce() throws Exception {
        Path doubled = Files.createTempFile("panel", ".json");
        String data = Files.readString(Path.of("stubs/panel/data.json"));
        // Cuts out the JSON object of title 101, which ends where ",\n{"id":102," begins. The data
        // file must keep title 102 right after 101 in that layout.
        String first = data.substring(data.indexOf("{\"id\":101,"), data.indexOf("},\n{\"id\":102,") + 1);
        // Adds nine extra copies of title 101 at the front of the titles list. The movie 01 genre
        // grid must show the title once, and it must page past page 2 before finding nothing new.
        Files.writeString(doubled, data.replace("\"titles\":[", "\"titles\":[" + String.join(",", java.util.Collections.nCopies(9, first)) + ","));
        PanelServer repeating = new PanelServer(doubled, 0);
        try {
            Start.signIn(repeating);
            launch(new Intent(app(), SelectCatalogActivity.class).putExtra("native_mode", "genre").putExtra("genre_id", 35).putExtra("genre_title", "Comedy").putExtra("genre_query", "movie 01"));
            Start.await(() -> grid() != null && catalog().items.size() > 0);
            assertEquals(1, drain());
            assertTrue(catalog().page > 2);
        } finally { repeating.stop(); }
    }

    /**
     * The genre extras alone open a grid titled Comedy · series with the navigation hidden. It
     * holds six titles, all starting with Series.
     */
    @Test public void aGenreOpensGenreCatalogForTheGenreAndSearchText() {
        launch(new Intent(app(), SelectCatalogActivity.class).putExtra("native_mode", "genre").putExtra("genre_id", 35).putExtra("genre_title", "Comedy").putExtra("genre_query", "series"));
        shows("Comedy · series");
        Start.await(() -> grid() != null && !catalog().loading && catalog().items.size() > 0);
        assertEquals(View.GONE, activity.nav.getVisibility());
        for (JSONObject item : catalog().items) assertTrue(activity.title(item).startsWith("Series"));
        assertEquals(6, catalog().items.size());
    }

    @Test public void searchShowsPagedResultsAndABlankQueryDoesNothing() {
        launch();
        click("Search");
        EditText input = (EditText) find(activity.host, EditText.class);
        input.setText("   ");
        click("Search");
        // A query of spaces only opens no grid.
        assertNull(grid());
        input.setText("series 0");
        // The field gets a full key press, down then up, and Enter must search as the button does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        shows("Search: series 0");
        Start.await(() -> grid() != null && catalog().items.size() > 0);
        // The search pushes one back entry and pages through nine titles matching series 0.
        assertEquals(1, activity.back.size());
        assertEquals(9, drain());
    }

    /**
     * Options open on a long press, or on the menu key when it is released. Play routes to the
     * host detail player with ms_tmdb_movie_116 as the subject.
     */
    @Test public void titleOptionsPlayOpensTheDetailAndMyListAddsAndRemoves() throws Exception {
        launch();
        shows("Movie 16");
        Start.described(activity.host, "Movie 16").performLongClick();
        assertEquals("Play, Add to My List", choices());
        choose("Add to My List");
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast());
        click("My List");
        shows("Movie 16");
        View tile = Start.described(activity.host, "Movie 16");
        tile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("Play, Remove from My List", choices());
        choose("Remove from My List");
        shows("Add titles from the title options");
        activity.show("home");
        Start.described(activity.host, "Movie 16").performLongClick();
        choose("Play");
        assertEquals("/tv/detail_player", TheRouter.last.route);
        assertEquals("ms_tmdb_movie_116", TheRouter.last.extras.get("subjectId"));
        // Once progress is saved, the options split Play into Continue watching and Play from
        // beginning.
        SelectData.progress(title(116, "movie", "Movie 16"), 120_000, 600_000);
        Start.described(activity.host, "Movie 16").performLongClick();
        assertEquals("Continue watching, Play from beginning, Add to My List", choices());
    }

    /**
     * With the adult pref on, categories come twenty to a page, so Category 21 shows only after
     * More categories. The Category 24 poster must load its address from the panel's art path.
     */
    @Test public void adultSectionPagesCategoriesListsSearchesRepairsAndPlays() throws Exception {
        SelectData.prefs().edit().putBoolean("adult", true).commit();
        launch();
        click("Adult");
        shows("Choose a category");
        assertTrue(screen().contains("Category 20"));
        assertFalse(screen().contains("Category 21"));
        click("More categories");
        shows("Category 25");
        assertNotNull(Start.button(activity.host, "Previous"));
        SelectImage poster = (SelectImage) find(Start.described(activity.host, "Category 24"), SelectImage.class);
        Start.await(() -> poster.url.contains("/art/"));
        assertEquals(panel.address() + "art/adult23.png", poster.url);
        tap("Category 21");
        shows("Page ");
        // Opening category 21 stores its page under adult_page_21, and the page must lie between 0
        // and 5.
        int page = SelectData.prefs().getInt("adult_page_21", -1);
        assertTrue(page >= 0 && page < 6);
        shows("Adult Title");
        tap(firstAdultTitle());
        // A title starts SelectPlayerActivity for a result, carrying an item whose media_type is
        // adult.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("adult", new JSONObject(started.getStringExtra("item")).getString("media_type"));
        activity.onBackPressed();
        click("Search titles");
        ((EditText) find(activity.host, EditText.class)).setText("title 1");
        click("Search");
        shows("Page 1");
        shows("Adult Title 1");
        click("More titles");
        shows("Page 2");
    }

    String firstAdultTitle() {
        // The starting page is not fixed, so this looks for the first of Adult Title 01 to 30 on
        // screen.
        for (int id = 1; id <= 30; id++) { String name = String.format("Adult Title %02d", id); if (Start.described(activity.host, name) != null) return name; }
        throw new AssertionError("no adult title in:\n" + screen());
    }

    /**
     * Series mode for tv 503 first shows a season picker listing only Season 1, then eight
     * episodes labelled with number and name. Picking one routes to the host detail with type 2.
     */
    @Test public void theSeriesPickerListsSeasonsWithoutSpecialsThenEpisodes() throws Exception {
        launch(new Intent(app(), SelectCatalogActivity.class).putExtra("native_mode", "series").putExtra("item", new JSONObject().put("id", 503).put("media_type", "tv").put("name", "Series 03").toString()));
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Season 1", choices());
        choose("Season 1");
        Start.await(() -> choices().startsWith("Episode"));
        assertEquals("Episode 1 · Series 03 S1E1", shadowOf(dialog()).getItems()[0].toString());
        assertEquals(8, shadowOf(dialog()).getItems().length);
        choose("Episode 2 · Series 03 S1E2");
        assertEquals("ms_tmdb_tv_503", TheRouter.last.extras.get("subjectId"));
        assertEquals(2, TheRouter.last.extras.get("subjectType"));
    }

    /**
     * The adult toggle adds and removes the Adult button in the navigation, and captions turns on
     * its pref. Confirming sign out must send logout to the panel, drop the stored token and start
     * the login screen as a new, cleared task.
     */
    @Test public void settingsToggleAdultAndCaptionsAndSignOutEndsAtTheLoginScreen() {
        launch();
        click("Settings");
        click("Adult section: Off");
        assertNotNull(Start.button(activity.nav, "Adult"));
        click("Adult section: On");
        assertNull(Start.button(activity.nav, "Adult"));
        click("Captions: Off");
        assertTrue(SelectData.prefs().getBoolean("captions", false));
        click("Sign out");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Start.await(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertFalse(app().getSharedPreferences("mb_panel", Context.MODE_PRIVATE).contains("token"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.moviebox.panel.LoginActivity", login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(panel.asked.contains("logout"));
    }

    /**
     * Back from a grid returns to the feed, and back from Movies returns to the home tab. On home,
     * back asks first and finishes only after the positive button.
     */
    @Test public void backPopsScreensReturnsHomeAsksBeforeLeavingAndRebuildsContinueWatching() throws Exception {
        launch();
        shows("Movie 16");
        click("View all  ›");
        shows("Scroll for more titles");
        activity.onBackPressed();
        shows("Popular Networks");
        click("Movies");
        activity.onBackPressed();
        assertEquals("home", activity.tab);
        SelectData.progress(title(105, "movie", "Movie 05"), 90_000, 600_000);
        // Called directly with request 21, which the test expects to rebuild Continue Watching
        // with the newly saved Movie 05.
        activity.onActivityResult(21, 0, null);
        idle();
        shows("Continue Watching");
        assertTrue(screen().contains("Movie 05"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a legacy tv-db with history and collection tables, each holding two rows for s1 and
     * one for s2.
     */
    @Test public void theLegacyDatabaseBecomesHistoryAndMyListOncePerAccount() throws Exception {
        File file = app().getDatabasePath("tv-db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            for (String table : new String[]{"tv_history", "tv_collection"}) {
                legacy.execSQL("CREATE TABLE " + table + " (subjectId TEXT, title TEXT, coverUrl TEXT, progress INTEGER, totalDuration INTEGER, subjectType INTEGER, se INTEGER, ep INTEGER, timeStamp INTEGER)");
                legacy.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{"s1", "Old Show", "", 600, 2400, 2, 0, 3, 2});
                legacy.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{"s2", "Old Film", "", 0, 5400, 1, 1, 1, 1});
                legacy.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{"s1", "Old Show again", "", 60, 2400, 2, 1, 1, 0});
            }
        }
        // History receives one entry for the show, whose position of 600000 ms matches the s1 row
        // with progress 600. My List receives two titles. Clearing history and migrating again
        // adds nothing, so the import runs only once.
        launch();
        shows("Continue Watching");
        assertTrue(screen().contains("Old Show"));
        assertEquals(1, SelectData.saved("history").length());
        JSONObject show = SelectData.saved("history").getJSONObject(0);
        assertEquals(600_000, show.getLong("position"));
        assertEquals(1, show.getInt("season"));
        assertEquals("tv", show.getString("media_type"));
        click("My List");
        shows("Old Film");
        assertEquals(2, SelectData.saved("watchlist").length());
        SelectData.save("history", new org.json.JSONArray());
        SelectData.migrateHistory();
        assertEquals(0, SelectData.saved("history").length());
    }
}
