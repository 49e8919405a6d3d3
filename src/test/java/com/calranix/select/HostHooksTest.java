/*
 * Exercises the hooks the host app calls into (NativeCatalog, NativeUi, NativeDetail,
 * CatalogDemand and SelectData) under Robolectric, against one PanelServer started for the whole
 * class. Each test signs in to that panel, clears the router and database fields, and builds a
 * fresh MainActivity. Results therefore depend only on the panel's data and on the prefs each test
 * writes. Host supplies the host-side objects: home rows, row holders, settings and search
 * fragments, and a continuation for suspending hooks. The assertions pin down the row order,
 * counts, intent extras and routes the hooks must produce.
 */
package com.calranix.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.therouter.TheRouter;
import com.transsion.subroom.activity.MainActivity;
import com.transsion.tvdata.bean.BffBaseResp;
import com.transsion.tvdata.bean.BffOperatingItem;
import com.transsion.tvdata.bean.BffOperatingListData;
import com.transsion.tvdata.bean.BffSubjectInfo;
import com.transsion.tvdata.bean.BffSubjectResourceData;
import com.transsion.tvdata.db.TvDatabase;
import com.transsion.tvui.home.HomeViewModel;
import com.transsion.tvui.viewmodel.TabViewModel;
import com.transsion.tvui.viewmodel.l0;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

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

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class HostHooksTest {
    /**
     * Shared by every test in the class. It is started once in startPanel and stopped once in
     * stopPanel, so no test may stop it.
     */
    static PanelServer panel;
    MainActivity main;

    @BeforeClass public static void startPanel() throws Exception { panel = PanelServer.start(); }

    @AfterClass public static void stopPanel() { panel.stop(); }

    /**
     * Signing in comes first because it writes the panel address and token that
     * SelectBridge.request reads from mb_panel. Any panel call made while the activity is built
     * then already finds them.
     */
    @Before public void start() {
        Start.signIn(panel);
        // Starting from null lets the saved-titles test wait for a non-null value that only this
        // test can have set. It also means TheRouter.last holds only routes taken in this test.
        TvDatabase.q = null;
        TheRouter.last = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SelectData.init(main);
    }

    /**
     * Robolectric hands out each started intent once, so successive calls return successive
     * launches. It gives null when no launch is left.
     */
    static Intent started(android.app.Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * attach is expected to keep the host's first row, retyped as a banner, and to put the panel's
     * four rows after it. visible on one row then loads the rows and hands the refreshed list back
     * to the view model.
     */
    @Test public void attachAddsRowsThatVisibleFillsAndPublishHandsBack() throws Exception {
        HomeViewModel home = new HomeViewModel();
        BffOperatingListData data = Host.data();
        // Copied before attach so the check below can see that attach removed the host's second
        // row from data.items.
        List<Object> hostRows = new ArrayList<>(data.items);
        NativeCatalog.attach(home, data);
        // Five rows: the host row with its two subjects, Providers with three icons and no
        // subjects, then three collection rows. Each collection row holds one subject until it is
        // loaded.
        assertEquals("[0 host_picks \"Host picks\" TV_OPS_BANNER subjects 2 icons 0, 1 mainstream_networks \"Providers\" TV_OPS_CUSTOM subjects 0 icons 3, "
            + "2 mainstream_collection_trending \"Trending Now\" TV_OPS_SUBJECT_LIST subjects 1 icons 0, 3 mainstream_collection_family \"Family Picks\" TV_OPS_SUBJECT_LIST subjects 1 icons 0, "
            + "4 mainstream_collection_franchises \"Franchises\" TV_OPS_SUBJECT_LIST subjects 1 icons 0]", data.items.toString());
        // Index 1 of the copy is the host's More row, which must no longer be among the items.
        assertFalse(data.items.contains(hostRows.get(1)));
        // The holder hands the Providers row over through c(). The wait needs a refresh that has
        // five rows, and the fourth of them must have grown past its single starting subject.
        NativeCatalog.visible(new Host.Holder(data.items.get(1)));
        Start.await(() -> home.refreshes > 0 && ((List<?>) home.a).size() == 5 && ((BffOperatingItem) ((List<?>) home.a).get(3)).subjects.size() > 1);
        List<?> shown = (List<?>) home.a;
        // Trending now holds nine subjects, while Franchises still holds only its starting one.
        // Making one row visible does not load every row.
        assertEquals(9, ((BffOperatingItem) shown.get(2)).subjects.size());
        assertEquals(1, ((BffOperatingItem) shown.get(4)).subjects.size());
        // Franchises loads only once its own row is made visible, and it ends with three subjects.
        NativeCatalog.visible(new Host.Holder(data.items.get(4)));
        Start.await(() -> ((BffOperatingItem) ((List<?>) home.a).get(4)).subjects.size() > 1);
        assertEquals(3, ((BffOperatingItem) ((List<?>) home.a).get(4)).subjects.size());
        TabViewModel movies = new TabViewModel();
        // Naming the tab Movies & TV makes attach place the popular-movies collection at position
        // 1 in place of the home rows.
        NativeCatalog.tab(movies, "Movies & TV");
        BffOperatingListData movieData = Host.data();
        NativeCatalog.attach(movies, movieData);
        assertEquals("mainstream_collection_popular_movies", movieData.items.get(1).opId);
        assertEquals(1, movieData.items.get(1).position);
        // Making even the host's own row visible must publish the tab's rows. The wait ends when
        // movies.b holds a value, and that value must equal movies.a.
        NativeCatalog.visible(new Host.Holder(movieData.items.get(0)));
        Start.await(() -> movies.b.value != null);
        assertEquals(movies.a, movies.b.value);
    }

    /**
     * With no tab named, infer gives home for the home model. For a tab model it goes by the
     * majority subjectType: Host.data has two films and one series, giving movie, and the second
     * list has two series and one film, giving tv. Once a tab is named, the name decides, and Kids
     * counts as tv.
     */
    @Test public void inferCountsSubjectTypesWhenNoTabWasNamed() throws Exception {
        assertEquals("home", NativeCatalog.infer(new HomeViewModel(), List.of()));
        TabViewModel screen = new TabViewModel();
        assertEquals("movie", NativeCatalog.infer(screen, Host.data().items));
        assertEquals("tv", NativeCatalog.infer(screen, Host.rows("{subjects:[{subjectType:2},{subjectType:2},{subjectType:1}]}")));
        NativeCatalog.tab(screen, "TV Shows");
        assertEquals("tv", NativeCatalog.infer(screen, Host.data().items));
        NativeCatalog.tab(screen, "Kids");
        assertEquals("tv", NativeCatalog.infer(screen, Host.data().items));
    }

    /**
     * Three slots, an executor that runs each task inline so every load ends inside request, a
     * loader that counts calls and throws for slot 2, and a callback that records ready slots.
     */
    @Test public void catalogDemandLoadsASlotOnceAndBacksOffFifteenSecondsAfterAFailure() {
        int[] loads = new int[3];
        List<Integer> ready = new ArrayList<>();
        Executor now = Runnable::run;
        CatalogDemand demand = new CatalogDemand(3, now, index -> { loads[index]++; if (index == 2) throw new Exception("down"); return "row " + index; }, (index, value) -> ready.add(index));
        demand.request(0);
        demand.request(1);
        // Each successful load reports its index once, in the order requested.
        assertEquals(List.of(0, 1), ready);
        assertEquals(1, loads[0]);
        assertEquals(1, loads[1]);
        demand.request(2);
        // A second request straight after the failure must not load again. retryAt[2] then lies
        // just under fifteen seconds ahead, and the lower bound of 14000 ms leaves room for the
        // time the test itself takes.
        demand.request(2);
        assertEquals(1, loads[2]);
        long wait = demand.retryAt[2] - System.currentTimeMillis();
        assertTrue(wait > 14_000 && wait <= 15_000);
        // Setting retryAt to zero makes the slot due at once, so this request loads it a second
        // time.
        demand.retryAt[2] = 0;
        demand.request(2);
        assertEquals(2, loads[2]);
        // After close, even a due slot is not loaded, and the count stays at two.
        demand.close();
        demand.retryAt[2] = 0;
        demand.request(2);
        assertEquals(2, loads[2]);
    }

    /**
     * route accepts only the mainstream-select scheme. It starts the catalog in collection mode,
     * with the text after collection/ as the key. subject maps an ms_collection_ id to its named
     * collection and declines a single-title id.
     */
    @Test public void routeAndSubjectOpenTheCatalogGridForACollection() {
        assertTrue(NativeCatalog.route("mainstream-select://collection/network_1|11", main));
        Intent intent = started(main);
        assertEquals("collection", intent.getStringExtra("native_mode"));
        assertEquals("network_1|11", intent.getStringExtra("collection"));
        assertFalse(NativeCatalog.route("https://collection/network_1", main));
        Fragment page = new Fragment(main, new FrameLayout(main));
        assertTrue(NativeCatalog.subject(page, "ms_collection_family"));
        intent = started(main);
        assertEquals("Family Picks", intent.getStringExtra("collection_title"));
        assertFalse(NativeCatalog.subject(page, "ms_tmdb_movie_101"));
        // Launching the grid from the captured intent shows that its extras alone are enough to
        // load the whole Family Picks collection.
        SelectCatalogActivity grid = Robolectric.buildActivity(SelectCatalogActivity.class, intent).setup().get();
        Start.await(() -> Start.text(grid.host).contains("All available titles loaded"));
        assertTrue(Start.text(grid.host).contains("Family Picks"));
    }

    /**
     * brandImage is expected to draw the bundled networks logo with 24 pixels of padding and
     * fit-center scaling, and to hide the card's title text. For the first companies icon it
     * returns false.
     */
    @Test public void brandImageDrawsBundledArtTonedAndPadded() throws Exception {
        NativeCatalog.init();
        BffOperatingItem providers = (BffOperatingItem) NativeCatalog.brandRow("networks", 1);
        FrameLayout card = new FrameLayout(main);
        ImageView logo = new ImageView(main);
        TextView label = new TextView(main);
        label.setId(Host.id("home_custom_item_title"));
        card.addView(logo);
        card.addView(label);
        assertTrue(NativeCatalog.brandImage(logo, providers.icons.get(0)));
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // The corner pixel checks the background fill. The pixel at 160,50 is compared with its
        // alpha forced to opaque, so only the colour has to match.
        assertEquals(0xffe2e2e2, shown.getPixel(2, 2));
        assertEquals(0xffb3261e, shown.getPixel(160, 50) | 0xff000000);
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(24, logo.getPaddingLeft());
        assertEquals(ImageView.ScaleType.FIT_CENTER, logo.getScaleType());
        BffOperatingItem companies = (BffOperatingItem) NativeCatalog.brandRow("companies", 2);
        assertFalse(NativeCatalog.brandImage(logo, companies.icons.get(0)));
        // style on an icon with a host deep link resets the padding to zero and the scaling to
        // center-crop. A reused ImageView therefore does not keep the brand look.
        NativeCatalog.style(logo, Host.rows("{opId:x,icons:[{deepLink:'host://x'}]}").get(0).icons.get(0));
        assertEquals(0, logo.getPaddingLeft());
        assertEquals(ImageView.ScaleType.CENTER_CROP, logo.getScaleType());
    }

    /**
     * settings is expected to relabel the host's privacy row as Playback settings and to send
     * focus down from the region row to it. A click on the row opens a dialog whose first item
     * turns on the adult pref.
     */
    @Test public void theHostSettingsRowOpensPlaybackSettings() {
        Fragment settings = Host.settings(main);
        NativeCatalog.settings(settings);
        View row = settings.getView().findViewById(Host.id("settingPrivacyItem"));
        assertEquals("Playback settings", ((TextView) settings.getView().findViewById(Host.id("settingPrivacyText"))).getText().toString());
        assertEquals(Host.id("settingPrivacyItem"), settings.getView().findViewById(Host.id("settingRegionItem")).getNextFocusDownId());
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        assertTrue(SelectData.prefs().getBoolean("adult", false));
    }

    /**
     * Saved progress and My List entries must reach the host database through main: one history
     * entry and one favourite, keyed as ms_tmdb_<type>_<id>. The tv favourite gets subjectType 2.
     */
    @Test public void savedTitlesReachTheHostDatabaseOnceAndLaterPlaysAndToggleFollow() throws Exception {
        TvDatabase.q = null;
        SelectData.progress(new JSONObject().put("id", 105).put("media_type", "movie").put("title", "Movie 05"), 60_000, 600_000);
        SelectData.save("watchlist", new org.json.JSONArray().put(new JSONObject().put("id", 503).put("media_type", "tv").put("name", "Series 03")));
        NativeCatalog.main(main);
        Start.await(() -> TvDatabase.q != null && TvDatabase.q.history().size() == 1 && TvDatabase.q.favorites().size() == 1);
        assertEquals("ms_tmdb_movie_105 \"Movie 05\" S1E1 at 60000 of 600000", TvDatabase.q.history().get("ms_tmdb_movie_105").toString());
        assertEquals(2, TvDatabase.q.favorites().get("ms_tmdb_tv_503").subjectType);
        NativeCatalog.main(main);
        // A fixed pause rather than a wait, because the check is that nothing more arrives. A
        // second main call must not add a duplicate.
        Thread.sleep(200);
        assertEquals(1, TvDatabase.q.history().size());
        // Removing the series from My List must also remove its favourite from the host database.
        SelectData.toggleList(new JSONObject().put("id", 503).put("media_type", "tv"));
        Start.await(() -> TvDatabase.q.favorites().isEmpty());
        // 590000 of 600000 ms is a little over 98 percent watched. The test expects this report to
        // drop the movie's history entry.
        NativeCatalog.history(new JSONObject().put("id", 105).put("media_type", "movie").put("title", "Movie 05"), 590_000, 600_000);
        Start.await(() -> TvDatabase.q.history().isEmpty());
        assertTrue(TvDatabase.q.history().isEmpty());
    }

    /**
     * resume is expected to order the known tabs home, movie, tvshow, kids whatever their starting
     * order, and to append mainstream_adult only while the adult pref is set. Only that tab gets a
     * fragment from NativeUi, and only it is taken over by select, which opens the adult catalog.
     */
    @Test public void tabsPutHomeMoviesTvFirstAndTheAdultTabOpensTheAdultCatalog() {
        main.topTabs = new ArrayList<>(List.of(new MainActivity.b("kids", "Kids", "KIDS"), new MainActivity.b("tvshow", "TV Shows", "TV"), new MainActivity.b("home", "Home", "HOME"), new MainActivity.b("movie", "Movies", "MOVIE")));
        NativeUi.resume(main);
        assertEquals("[home, movie, tvshow, kids]", main.topTabs.toString());
        SelectData.prefs().edit().putBoolean("adult", true).commit();
        NativeUi.resume(main);
        assertEquals("[home, movie, tvshow, kids, mainstream_adult]", main.topTabs.toString());
        assertTrue(NativeUi.fragment(main.topTabs.get(4)) instanceof Fragment);
        assertNull(NativeUi.fragment(main.topTabs.get(0)));
        assertTrue(NativeUi.adultTab(main, 4));
        // Index 4 is the adult tab. Index 5 lies past the list and is declined.
        assertFalse(NativeUi.adultTab(main, 5));
        assertFalse(NativeUi.select(main, 0));
        assertTrue(NativeUi.select(main, 4));
        assertEquals("adult", started(main).getStringExtra("native_mode"));
    }

    /**
     * detail routes to the host's detail player with ms_tmdb_tv_503 as the subject and 2 as the
     * type for tv. The poster path is joined to the w342 image base for both the cover and the
     * thumbnail.
     */
    @Test public void detailOpensTheHostDetailRoute() throws Exception {
        NativeUi.detail(main, new JSONObject().put("id", 503).put("media_type", "tv").put("poster_path", "/series03.jpg"));
        assertEquals("/tv/detail_player {subjectId=ms_tmdb_tv_503, subjectType=2, subjectCoverUrl=https://image.tmdb.org/t/p/w342/series03.jpg, "
            + "subjectThumbnail=https://image.tmdb.org/t/p/w342/series03.jpg, pageFrom=home}", TheRouter.last.toString());
    }

    /**
     * genres ignores the empty host list passed in and gives the bundled list with All first. All
     * is not a genre, so picking it opens nothing.
     */
    @Test public void genresComeFromTheBundledListOnceEachAndOpenTheCatalog() {
        List<?> genres = NativeUi.genres(List.of());
        assertEquals("[0 All, 1028 Action, 1035 Comedy, 1018 Drama, 11751 Kids & Family, 11759 Action & Adventure]", genres.toString());
        assertTrue(NativeUi.isGenre(genres.get(2)));
        assertFalse(NativeUi.isGenre(genres.get(0)));
        Fragment page = Host.search(main, " series ");
        assertFalse(NativeUi.genre(page, genres.get(0)));
        // The item listed as 1035 Comedy opens genre id 35. The search field's text goes along
        // trimmed, so " series " becomes series.
        assertTrue(NativeUi.genre(page, genres.get(2)));
        Intent intent = started(main);
        assertEquals(35, intent.getIntExtra("genre_id", 0));
        assertEquals("Comedy", intent.getStringExtra("genre_title"));
        assertEquals("series", intent.getStringExtra("genre_query"));
        // collection hides the short and kids tabs on the search page and leaves the TV show tab
        // visible.
        NativeUi.collection(page);
        assertEquals(View.GONE, page.getView().findViewById(Host.id("tabKids")).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(Host.id("tabShortTv")).getVisibility());
        assertEquals(View.VISIBLE, page.getView().findViewById(Host.id("tabTvShow")).getVisibility());
    }

    /**
     * handles accepts tv ids and declines person ids. Each answer is read through Host.answer,
     * which runs the hook with a continuation and returns either its direct result or what it
     * resumed with.
     */
    @Test public void nativeDetailAnswersEachKindAndFallsBackToTheStoredTitle() throws Exception {
        assertTrue(NativeDetail.handles("ms_tmdb_tv_503"));
        assertFalse(NativeDetail.handles("ms_tmdb_person_5"));
        BffSubjectInfo info = (BffSubjectInfo) Host.answer(continuation -> NativeDetail.detail("ms_tmdb_tv_503", continuation)).data;
        assertEquals("Series 03", info.title);
        assertEquals(8, info.totalEpisode);
        // Series 503 has eight episodes. Page 2 at five per page therefore holds the last three,
        // from episode 6 on, and reports hasMore false.
        BffSubjectResourceData page = (BffSubjectResourceData) Host.answer(continuation -> NativeDetail.resources("ms_tmdb_tv_503", "2", 5, 1, null, null, null, null, continuation)).data;
        assertEquals(3, page.items.size());
        // Resource ids take the form subject:season:episode, so the first item of page 2 is season
        // 1, episode 6.
        assertEquals("ms_tmdb_tv_503:1:6", page.items.get(0).get("resourceId"));
        assertEquals(false, ((Map<?, ?>) page.pager).get("hasMore"));
        for (String kind : new String[]{"seasons", "dubs", "captions", "recs"}) assertNotNull(kind, Host.answer(continuation -> Host.kind(kind, "ms_tmdb_movie_101", continuation)).data);
        // An id the panel does not know must resume with a kotlin Result failure rather than throw
        // out of the call.
        Object failure = Host.result(continuation -> NativeDetail.detail("ms_tmdb_movie_999", continuation));
        assertEquals("kotlin.Result$Failure", failure.getClass().getName());
        // A title stored under native_title: plus the subject id becomes the fallback. Its runtime
        // of 100 minutes comes back as a duration of 6000 seconds.
        SelectData.prefs().edit().putString("native_title:ms_tmdb_movie_999", new JSONObject().put("id", 999).put("title", "Stored Film").put("runtime", 100).toString()).commit();
        info = (BffSubjectInfo) Host.answer(continuation -> NativeDetail.detail("ms_tmdb_movie_999", continuation)).data;
        assertEquals("Stored Film", info.title);
        assertEquals(6000, info.duration);
    }
}
