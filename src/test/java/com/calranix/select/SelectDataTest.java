/*
 * Exercises SelectData's response cache, its sharing of requests, cache-file trimming, watch
 * history and watchlist, plus one SelectImage failure path, against a PanelServer started once for
 * the whole class. Each test first writes a sign-in through Start.signIn and re-runs
 * SelectData.init, so SelectData.context and SelectData.account() are set before any cache file
 * name is rebuilt. Requests are counted through panel.asked, a list of the action names the panel
 * was asked for. The server and its list live across all tests, so each test compares counts taken
 * before and after its calls rather than absolute totals.
 */
package com.calranix.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class SelectDataTest {
    /**
     * Shared by every test in the class: started before the first test and stopped after the last.
     */
    static PanelServer panel;

    @BeforeClass public static void startPanel() throws Exception { panel = PanelServer.start(); }

    @AfterClass public static void stopPanel() { panel.stop(); }

    @Before public void signIn() {
        Start.signIn(panel);
        SelectData.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Counts the occurrences of one action name while holding the list's monitor, so the count
     * does not race with requests being served on other threads.
     */
    static int asked(String action) { synchronized (panel.asked) { return Collections.frequency(panel.asked, action); } }

    /**
     * Rebuilds the file name SelectData is expected to use: a hash of the account, the action and
     * the parameters' JSON text. A test can then age one entry by changing that file's
     * modification time.
     */
    static File cacheFile(String action, JSONObject parameters) {
        return new File(SelectData.context.getCacheDir(), "metadata-" + SelectData.hash(SelectData.account() + action + parameters) + ".json");
    }

    @Test public void cachedAnswersStayFreshFiveMinutesAndBrowseConfigADay() throws Exception {
        JSONObject page = SelectData.object("key", "top_rated", "page", 1);
        int before = asked("collection");
        // Two calls in a row cost one request, because the second call is answered from the file
        // the first one wrote.
        SelectData.cached("collection", page);
        SelectData.cached("collection", page);
        assertEquals(before + 1, asked("collection"));
        // Aging the file to 301 s, one second past five minutes, sends the next call back to the
        // panel.
        cacheFile("collection", page).setLastModified(System.currentTimeMillis() - 301_000);
        SelectData.cached("collection", page);
        assertEquals(before + 2, asked("collection"));
        int configs = asked("browse_config");
        SelectData.cached("browse_config", new JSONObject());
        // An hour-old browse_config is still served from its file, so this action outlives the
        // five-minute limit that applies to collection.
        cacheFile("browse_config", new JSONObject()).setLastModified(System.currentTimeMillis() - 3_600_000);
        SelectData.cached("browse_config", new JSONObject());
        assertEquals(configs + 1, asked("browse_config"));
        // 86,401 s is one second past a day, which finally expires browse_config.
        cacheFile("browse_config", new JSONObject()).setLastModified(System.currentTimeMillis() - 86_401_000);
        SelectData.cached("browse_config", new JSONObject());
        assertEquals(configs + 2, asked("browse_config"));
        // Parameters never fetched by this class's tests have no file, so peek returns null even
        // with a 60 s allowance.
        assertNull(SelectData.peek("collection", SelectData.object("key", "family", "page", 1), 60_000));
    }

    @Test public void concurrentCallsForOneKeyShareOneRequestAndAFailureIsNotKept() throws Exception {
        JSONObject page = SelectData.object("key", "family", "page", 2);
        int before = asked("collection");
        // The latch holds all four threads until every one has started, so their calls overlap as
        // closely as possible.
        CountDownLatch go = new CountDownLatch(1);
        List<Thread> callers = new ArrayList<>();
        // Synchronized because four threads add to it. A thread stores its exception instead of a
        // page, so any failure shows up in the list comparison.
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        for (int index = 0; index < 4; index++) callers.add(new Thread(() -> {
            try { go.await(); answers.add(SelectData.cached("collection", page).getInt("page")); } catch (Exception e) { answers.add(e); }
        }));
        callers.forEach(Thread::start);
        go.countDown();
        for (Thread caller : callers) caller.join();
        assertEquals(List.of(2, 2, 2, 2), answers);
        // Only one request reached the panel for the four overlapping calls.
        assertEquals(before + 1, asked("collection"));
        JSONObject unknown = SelectData.object("key", "no_such_list", "page", 1);
        // Both rounds must surface the panel's error message. Afterwards pending must be empty, so
        // a failed request leaves no entry behind.
        for (int round = 0; round < 2; round++) {
            try { SelectData.cached("collection", unknown); throw new AssertionError("no error"); }
            catch (Exception error) { assertEquals("No collection no_such_list.", error.getMessage()); }
        }
        assertTrue(SelectData.pending.isEmpty());
    }

    @Test public void trimDeletesTheOldestFilesUntilUnderThreeQuartersOfTheLimit() throws Exception {
        File dir = SelectData.context.getCacheDir();
        // Five 1000-byte files are created, with art-0 the oldest and modification times one
        // million ms apart.
        for (int index = 0; index < 5; index++) {
            File file = new File(dir, "art-" + index);
            Files.write(file.toPath(), new byte[1000]);
            file.setLastModified(1_000_000L * (index + 1));
        }
        // The total of 5000 bytes does not exceed a 5000 limit, so nothing is removed.
        SelectData.trim("art-", 5000);
        assertEquals(5, dir.list((d, name) -> name.startsWith("art-")).length);
        // With a 4000 limit the total is over, and files go oldest first until the total is below
        // 3000, three quarters of the limit. Deleting art-0 leaves 4000, art-1 leaves 3000 (not
        // yet below), and art-2 leaves 2000, so art-3 and art-4 remain.
        SelectData.trim("art-", 4000);
        assertFalse(new File(dir, "art-0").exists());
        assertFalse(new File(dir, "art-1").exists());
        assertFalse(new File(dir, "art-2").exists());
        assertTrue(new File(dir, "art-3").exists());
    }

    /**
     * Builds a movie with only id, media_type and title, which is enough for progress and the
     * watchlist helpers.
     */
    static JSONObject title(int id) throws Exception { return new JSONObject().put("id", id).put("media_type", "movie").put("title", "Movie " + id); }

    @Test public void historyKeepsStartedTitlesNewestFirstDropsFinishedOnesAndStopsAtSixty() throws Exception {
        // 9,999 ms, just under ten seconds, is not recorded. An adult title is not recorded even
        // at half way. Both calls leave the history empty.
        SelectData.progress(title(1), 9_999, 100_000);
        SelectData.progress(new JSONObject().put("id", 2).put("media_type", "adult"), 50_000, 100_000);
        assertEquals(0, SelectData.saved("history").length());
        // Sixty-one titles are each recorded at 20%. Newest goes first and the cap of sixty pushes
        // out title 1, leaving ids 61 down to 2.
        for (int id = 1; id <= 61; id++) SelectData.progress(title(id), 20_000, 100_000);
        JSONArray history = SelectData.saved("history");
        assertEquals(60, history.length());
        assertEquals(61, history.getJSONObject(0).getInt("id"));
        assertEquals(2, history.getJSONObject(59).getInt("id"));
        // Updating title 30 moves it to the front without adding an entry, so the count stays at
        // sixty.
        SelectData.progress(title(30), 40_000, 100_000);
        assertEquals(30, SelectData.saved("history").getJSONObject(0).getInt("id"));
        assertEquals(40_000, SelectData.history(title(30)).getLong("position"));
        assertEquals(60, SelectData.saved("history").length());
        // At 95% the title counts as finished and its entry is removed.
        SelectData.progress(title(30), 95_000, 100_000);
        assertNull(SelectData.history(title(30)));
        // A zero duration is not treated as finished, so the position is kept even though it
        // exceeds the duration.
        SelectData.progress(title(31), 500_000, 0);
        assertEquals(500_000, SelectData.history(title(31)).getLong("position"));
    }

    @Test public void myListTogglesTitlesByTypeAndIdAndHoldsAtMost200() throws Exception {
        // Both entries share id 7 but differ in media_type. Entries are matched on both, so
        // removing the movie leaves the show listed.
        JSONObject movie = title(7), show = new JSONObject().put("id", 7).put("media_type", "tv").put("name", "Series 7");
        SelectData.toggleList(movie);
        SelectData.toggleList(show);
        assertTrue(SelectData.listed(movie));
        assertTrue(SelectData.listed(show));
        SelectData.toggleList(movie);
        assertFalse(SelectData.listed(movie));
        assertTrue(SelectData.listed(show));
        JSONArray full = new JSONArray();
        for (int id = 100; id < 300; id++) full.put(title(id));
        // The watchlist is filled to 200 directly. Toggling a new title then adds nothing, while
        // toggling a listed one removes it, leaving 199.
        SelectData.save("watchlist", full);
        SelectData.toggleList(title(5));
        assertFalse(SelectData.listed(title(5)));
        SelectData.toggleList(title(100));
        assertEquals(199, SelectData.saved("watchlist").length());
    }

    @Test public void aFailedPosterIsRepairedOnceThroughTheCategoryImage() throws Exception {
        SelectImage poster = new SelectImage(RuntimeEnvironment.getApplication());
        poster.category = 3;
        // An empty path with category 3 leads to the panel's category picture. The url is filled
        // in later, so the test waits for it.
        poster.configure("", 100);
        Start.await(() -> !poster.url.isEmpty());
        assertEquals(panel.address() + "art/category03.png", poster.url);
        int before = asked("adult_category_image");
        // A failure of the category picture itself must not start another adult_category_image
        // request. The 300 ms sleep gives any background fetch time to show up in the count.
        poster.failed();
        Thread.sleep(300);
        assertEquals(before, asked("adult_category_image"));
    }
}
