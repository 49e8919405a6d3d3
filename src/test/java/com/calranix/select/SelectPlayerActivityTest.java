/*
 * Drives SelectPlayerActivity under Robolectric against a PanelServer shared by the class. It
 * checks which panel action supplies the play link, when progress is saved, how player errors walk
 * through alternate links, and what the control bar's buttons do. play builds and sets up the
 * activity with the title's JSON as the item extra, then waits until activity.looking turns false.
 * The other helpers read activity.player as an a0, move the main looper's clock forward, press bar
 * buttons and read the panel's most recent action. Activity state is read directly, so a test must
 * advance the looper through pass or Start.await before checking what scheduled work changed.
 */
package com.calranix.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.a0;
import androidx.media3.ui.PlayerView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class SelectPlayerActivityTest {
    static PanelServer panel;
    ActivityController<SelectPlayerActivity> controller;
    SelectPlayerActivity activity;

    @BeforeClass public static void startPanel() throws Exception { panel = PanelServer.start(); }

    @AfterClass public static void stopPanel() { panel.stop(); }

    @Before public void signIn() {
        Start.signIn(panel);
        SelectData.init(RuntimeEnvironment.getApplication());
    }

    SelectPlayerActivity play(JSONObject item) {
        controller = Robolectric.buildActivity(SelectPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectPlayerActivity.class).putExtra("item", item.toString())).setup();
        activity = controller.get();
        Start.await(() -> !activity.looking);
        return activity;
    }

    a0 player() { return (a0) activity.player; }

    String link() { return player().item.uri; }

    /**
     * Moves the main looper's clock forward and runs every task due in that span, so periodic
     * saves fire without real waiting.
     */
    static void pass(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static JSONObject movie(int id) throws Exception { return new JSONObject().put("id", id).put("media_type", "movie").put("title", String.format("Movie %02d", id - 100)); }

    /** A key press shows the control bar, then the button is clicked. */
    void press(String label) {
        // A key press is needed first: while the bar is hidden, Start.button returns null and the
        // click would throw.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        Start.button(activity.bar, label).performClick();
    }

    /**
     * Returns the last action the panel was asked for, and throws if it has been asked nothing
     * yet.
     */
    String last() { synchronized (panel.asked) { return panel.asked.get(panel.asked.size() - 1); } }

    @Test public void aTitlePlaysItsLinkAndSavesProgressEveryFifthSecondAndOnLeaving() throws Exception {
        JSONObject item = movie(105);
        play(item);
        assertEquals("provider_play", last());
        // The link carries a duration parameter, and the same value later appears as the saved
        // duration.
        assertEquals("https://mirror-a.stream.test/play/movie/105/s1e1.m3u8?duration=6000000", link());
        assertTrue(player().playing);
        assertEquals(player(), ((PlayerView) activity.playerView).player);
        // Nothing is saved at nine seconds. The save at the ten-second mark records a position
        // between 10,000 and 11,000 ms.
        pass(9_000);
        assertNull(SelectData.history(item));
        pass(1_000);
        long saved = SelectData.history(item).getLong("position");
        assertTrue(saved >= 10_000 && saved < 11_000);
        assertEquals(6_000_000, SelectData.history(item).getLong("duration"));
        pass(3_000);
        // Pausing stops playback and saves at least the 13 s reached so far.
        controller.pause();
        assertFalse(player().playing);
        assertTrue(SelectData.history(item).getLong("position") >= 13_000);
        controller.resume();
        assertTrue(player().playing);
        pass(2_000);
        // Tearing the activity down saves once more, at least 15 s.
        controller.pause().stop().destroy();
        assertTrue(SelectData.history(item).getLong("position") >= 15_000);
    }

    @Test public void theLinkComesFromAdultStreamStreamsOrProviderPlayByTheItem() throws Exception {
        // An adult item uses adult_stream even though it carries legacy_info. The tv item with
        // legacy_info then uses streams, and its season 2 and episode 4 appear in the link.
        play(new JSONObject().put("id", 9005).put("media_type", "adult").put("title", "Adult Title 05").put("legacy_info", new JSONObject().put("subject_id", "x")));
        assertEquals("adult_stream", last());
        assertEquals("https://mirror-a.stream.test/play/adult/9005/s1e1.m3u8", link());
        play(new JSONObject().put("id", "legacy_s7").put("media_type", "tv").put("season", 2).put("episode", 4).put("legacy_info", new JSONObject().put("subject_id", "s7").put("title", "Old Show").put("type", "tv")));
        assertEquals("streams", last());
        assertEquals("https://mirror-a.stream.test/play/legacy/s7/s2e4.m3u8", link());
    }

    @Test public void anHttpLinkIsRefusedAndNoLinksOffersRetry() throws Exception {
        // Title 124's link is plain http, so no player is created and the status sends the user
        // back to the catalog.
        play(movie(124));
        assertNull(activity.player);
        assertEquals("The player could not start. Please return to the catalog and try again.", activity.status.getText().toString());
        // Title 123 has no links: a dialog offers a retry, and its positive button asks
        // provider_play again.
        play(movie(123));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Playback unavailable", shadowOf(dialog).getTitle().toString());
        assertEquals("No links available for this title.", activity.status.getText().toString());
        int before = panel.asked.size();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a new request and for the lookup to finish before reading the last action.
        Start.await(() -> panel.asked.size() > before && !activity.looking);
        assertEquals("provider_play", last());
    }

    @Test public void aPlayerErrorFetchesFiveLinksThenTriesEachInTurn() throws Exception {
        // Three seconds are played before the first error. After that error, five links are
        // fetched, the list is expanded and playback restarts on link 0 with the error cleared.
        play(movie(106));
        pass(3_000);
        player().error = new IllegalStateException("decoder failed");
        pass(1_000);
        Start.await(() -> activity.expanded && activity.player != null && player().error == null);
        assertEquals(5, activity.links.length());
        assertEquals(0, activity.selected);
        // Each further error moves to the next link, mirrors b through e in turn. The test also
        // requires f() to stay at or above the 3,000 reached before the first error.
        for (int index = 1; index < 5; index++) {
            player().error = new IllegalStateException("decoder failed");
            pass(1_000);
            assertEquals(index, activity.selected);
            assertTrue(link().startsWith("https://mirror-" + "abcde".charAt(index)));
            assertTrue(player().f() >= 3_000);
        }
        // An error on the fifth link leaves no link to try, so the status is shown and points the
        // user to Links.
        player().error = new IllegalStateException("decoder failed");
        pass(1_000);
        assertEquals("This title could not play. Open Links to try another source.", activity.status.getText().toString());
        assertEquals(View.VISIBLE, activity.status.getVisibility());
    }

    @Test public void linksPauseAndCaptionsControlThePlayer() throws Exception {
        play(movie(107));
        pass(4_000);
        // Item 2 of the five-link dialog switches to mirror c, and f() must not drop below the 4 s
        // played.
        press("Links");
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        assertTrue(link().startsWith("https://mirror-c."));
        assertTrue(player().f() >= 4_000);
        press("Pause / Play");
        assertFalse(player().playing);
        // A pause made with the button survives the activity pausing and resuming: resuming does
        // not restart playback.
        controller.pause().resume();
        assertFalse(player().playing);
        press("Pause / Play");
        assertTrue(player().playing);
        View subtitles = ((PlayerView) activity.playerView).getSubtitleView();
        // Captions start hidden. Turning them on shows the subtitle view and stores captions=true
        // in SelectData's prefs.
        assertEquals(View.INVISIBLE, subtitles.getVisibility());
        press("Captions");
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        assertTrue(SelectData.prefs().getBoolean("captions", false));
    }
}
