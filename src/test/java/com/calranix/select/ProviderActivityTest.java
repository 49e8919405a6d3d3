/*
 * Drives ProviderActivity for the provider alpha against a shared PanelServer. It pages the movie
 * grid, plays a title in a VideoView, asks for a season and episode before playing a series,
 * switches playback links, and moves between the Movies and TV Shows grids. The final steps back
 * out of a player while its links request is still running on SelectBridge.workers. Once those
 * workers are idle, no links picker may be showing over the titles.
 */
package com.calranix.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class ProviderActivityTest {
    static PanelServer panel;
    ProviderActivity activity;

    @BeforeClass public static void startPanel() throws Exception { panel = PanelServer.start(); }

    @AfterClass public static void stopPanel() { panel.stop(); }

    /**
     * All text under the activity root, which the contains checks read.
     */
    String screen() { return Start.text(activity.root); }

    void shows(String text) {
        Start.await(() -> screen().contains(text));
        assertTrue("screen lacks " + text + ":\n" + screen(), screen().contains(text));
    }

    /**
     * Idling the main looper runs whatever the click posted before the next assertion looks.
     */
    void click(String label) {
        Start.button(activity.root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String uri() { return shadowOf(activity.video).getVideoURIString(); }

    /**
     * Page 1 holds ten titles and page 2 the remaining two, Movie 23 among them. The TV Shows grid
     * holds six.
     */
    @Test public void aProviderCatalogPagesMoviesAndShowsAndPlaysInAVideoView() {
        Start.signIn(panel);
        activity = Robolectric.buildActivity(ProviderActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class).putExtra("provider", "alpha")).setup().get();
        shows("Page 1 · US availability");
        assertTrue(screen().contains("Mainstream Select · ALPHA"));
        assertEquals(10, activity.grid.getChildCount());
        click("Next page");
        shows("Page 2 · ");
        assertEquals(2, activity.grid.getChildCount());
        assertTrue(screen().contains("Movie 23"));
        click("Previous");
        shows("Movie 01");
        click("Movie 01");
        Start.await(() -> activity.video != null);
        // The expected address names the mirror, the movie, season 1 episode 1 and a duration.
        assertEquals("https://mirror-a.stream.test/play/movie/101/s1e1.m3u8?duration=5280000", uri());
        activity.onBackPressed();
        click("TV Shows");
        shows("Series 03");
        assertEquals(6, activity.grid.getChildCount());
        click("Series 03");
        // Clearing the first field and confirming must refuse with a toast instead of playing.
        AlertDialog empty = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(empty).getView()).getChildAt(0)).setText("");
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter a season and episode number.", ShadowToast.getTextOfLatestToast());
        click("Series 03");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("2");
        ((EditText) fields.getChildAt(1)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> activity.video != null);
        // The fields entered as 2 and 3 appear as s2e3 in the played address.
        assertEquals("https://mirror-a.stream.test/play/tv/503/s2e3.m3u8?duration=2520000", uri());
        click("Links");
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog links = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Five links are offered. Picking the fourth switches the video to the address on the
        // mirror-d host.
        assertEquals(5, shadowOf(links).getItems().length);
        shadowOf(links).clickOnItem(3);
        assertTrue(uri().startsWith("https://mirror-d."));
        // Back closes the player first, leaving the series grid shown and the activity running.
        activity.onBackPressed();
        assertEquals(null, activity.video);
        shows("Series 03");
        assertFalse(activity.isFinishing());
        click("Movies");
        shows("Movie 01");
        click("Movie 01");
        Start.await(() -> activity.video != null);
        // Opens the links picker, cancels it and leaves the player. The wait for zero active
        // workers makes sure the links work has ended before the last check.
        Start.button(activity.root, "Links").performClick();
        ShadowDialog.getLatestDialog().cancel();
        activity.onBackPressed();
        Start.await(() -> ((ThreadPoolExecutor) SelectBridge.workers).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a links picker came up over the titles", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
