/*
 * Drives the AllStar activity under Robolectric and checks what a user sees and sets off: the
 * cover and loading toast, the song rows and their addresses, playback through MediaPlayer, the
 * back-key exit menu and the getField text cutter. Most tests call start(), which builds the
 * activity from the package's launch intent and then polls with waitFor until the song list has an
 * adapter. waitFor alternates sleeping with idling the main looper, so that work finished in the
 * background can post its results. Tests that touch playback call recordPlayers before start, so
 * that every player the activity creates is captured. Expected addresses are read from
 * stubs/songs.txt, the same file the song page server reads, through a relative path resolved
 * against the working directory.
 */
package com.gmail.at.vrdream.musicscream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Runs AllStar as its host does; the song pages come from the stand-in in stubs/, which must be running. */
@RunWith(RobolectricTestRunner.class)
public class AllStarTest {

    /**
     * Expected row titles in adapter order; the array's length also fixes the row count the list
     * test demands.
     */
    private static final String[] NAMES = {"Let It Die", "Let Me Here You Scream", "Soul Sucker",
            "Life Won't Wait", "Diggin' Me Down", "Crucify", "Fearless", "Time", "I Want It More",
            "Latimer's Mercy", "I Love You All"};

    /** The stand-in's address for each song, in the code's order. */
    private static List<String> servedAddresses() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/songs.txt"))) {
            // Each line is split on single spaces and its second token kept, so a line "3 addr"
            // gives "addr"; entry i lines up with row i of the list.
            addresses.add(line.split(" ")[1]);
        }
        return addresses;
    }

    private static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // The first test checks that this intent names AllStar, so start() launches the activity
        // just as the launcher would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts AllStar from the launcher's intent and waits until IniDataTask has filled the song list. */
    private static ActivityController<AllStar> start() throws Exception {
        // setup() carries the activity through create, start, resume and visible before any view
        // is looked up.
        ActivityController<AllStar> controller = Robolectric.buildActivity(AllStar.class, launchIntent()).setup();
        ListView list = controller.get().findViewById(R.id.songlist_lv);
        // The adapter appears only once the songs have loaded, so a null adapter means loading is
        // not done; if it never appears, waitFor gives up and later getAdapter calls fail.
        waitFor(() -> list.getAdapter() != null);
        return controller;
    }

    /** Lets background tasks run and the main looper take their results, until done holds or 10 s pass. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s cap; the condition is checked before each sleep, so
        // one that already holds returns without idling.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs what is already posted to the main looper, including callbacks from
            // background work that finished during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Collects every MediaPlayer made from now on, each of whose streams lasts 60 s; calls in the wrong state throw, as on a device. */
    private static List<MediaPlayer> recordPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is static, so it must be set before start() for the activity's players to
        // be recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // Duration is 60000 ms and preparation delay 0, so preparing completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return players;
    }

    private static ListView exitMenu(AllStar activity) {
        // A true return shows the activity consumed back; the menu's list is then found by id
        // inside the newest dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv);
    }

    @Test
    public void launcherStartsAllStarOnItsMainScreen() throws Exception {
        assertEquals(AllStar.class.getName(), launchIntent().getComponent().getClassName());
        AllStar activity = start().get();
        ImageView cover = activity.findViewById(R.id.album_cover);
        // getCreatedFromResId shows the background was built from that drawable resource.
        assertEquals(R.drawable.album_cover, shadowOf(cover.getBackground()).getCreatedFromResId());
        // showedToast matches any toast shown so far, not only the latest.
        assertTrue(ShadowToast.showedToast("Loading songlist..."));
    }

    @Test
    public void songListShowsEverySongInOrderWithTheServedAddress() throws Exception {
        ListView list = start().get().findViewById(R.id.songlist_lv);
        List<String> addresses = servedAddresses();
        assertEquals(NAMES.length, list.getAdapter().getCount());
        for (int i = 0; i < NAMES.length; i++) {
            // A null convertView makes the adapter inflate a fresh row each time, so the checks
            // don't depend on view recycling.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(NAMES[i], ((TextView) row.findViewById(R.id.songname)).getText().toString());
            ImageView photo = row.findViewById(R.id.ARTISTPHOTO);
            assertEquals(R.drawable.butx_test, shadowOf(photo.getDrawable()).getCreatedFromResId());
            assertEquals("Play", ((Button) row.findViewById(R.id.playbtn)).getText().toString());
            // Each row's item is a Map whose "songurl" entry must equal line i of songs.txt.
            assertEquals(addresses.get(i), ((Map<?, ?>) list.getAdapter().getItem(i)).get("songurl"));
        }
    }

    @Test
    public void tappingTheCoverAnimatesItFor400Ms() throws Exception {
        ImageView cover = start().get().findViewById(R.id.album_cover);
        assertNull(cover.getAnimation());
        cover.performClick();
        assertEquals(400, cover.getAnimation().getDuration());
    }

    @Test
    public void playStartsTheRowsSongAndATapWhilePlayingStopsIt() throws Exception {
        List<MediaPlayer> players = recordPlayers();
        ListView list = start().get().findViewById(R.id.songlist_lv);
        // The button comes from a freshly inflated row and its label is read back after each
        // click, so the click handler must change this very view.
        Button play = list.getAdapter().getView(2, null, list).findViewById(R.id.playbtn);

        play.performClick();
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        assertEquals("Stop", play.getText().toString());
        // The newest recorded player is taken to be the one this click created.
        MediaPlayer player = players.get(players.size() - 1);
        // Preparation happens off the main thread, so the test waits until playback has begun.
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(servedAddresses().get(2)), shadowOf(player).getDataSource());

        // A second tap on the same button while playing stops the player; STOPPED rather than END
        // shows it is stopped, not released.
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void aRowTappedWhileAnotherSongPreparesPlaysItsOwnSong() throws Exception {
        List<MediaPlayer> players = recordPlayers();
        ListView list = start().get().findViewById(R.id.songlist_lv);
        List<Runnable> background = new ArrayList<>();
        // AsyncTask bodies are queued into background instead of run, so both taps are made before
        // any preparation work starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        list.getAdapter().getView(0, null, list).findViewById(R.id.playbtn).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.playbtn).performClick();
        // Running the queue in order, the first tap's player, second from last, must end released
        // while the last plays row 1's address.
        background.forEach(Runnable::run);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 2)).getState());
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(servedAddresses().get(1)), shadowOf(player).getDataSource());
    }

    @Test
    public void destroyingAllStarReleasesThePlayingSong() throws Exception {
        List<MediaPlayer> players = recordPlayers();
        ActivityController<AllStar> controller = start();
        ListView list = controller.get().findViewById(R.id.songlist_lv);
        list.getAdapter().getView(0, null, list).findViewById(R.id.playbtn).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        waitFor(player::isPlaying);

        // destroy() runs the activity through pause, stop and destroy; the release is awaited
        // rather than assumed immediate.
        controller.destroy();
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void backOpensTheExitMenuAndOtherKeysAreLeftAlone() throws Exception {
        AllStar activity = start().get();
        // A key other than back returns false, so the system handles it, and no dialog has been
        // shown in this test.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ListView menu = exitMenu(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String[] names = {"More Album", "Exit", "Back"};
        // There are four icons but three names, so row 3 is checked only for its icon.
        int[] icons = {R.drawable.album, R.drawable.ic_menu_close_clear_cancel, R.drawable.ic_menu_revert, R.drawable.app2};
        assertEquals(icons.length, menu.getAdapter().getCount());
        for (int i = 0; i < icons.length; i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (i < names.length) {
                assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            }
            ImageView icon = row.findViewById(R.id.img_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void exitMenuRowsOpenTheStoreCloseTheMenuOrEndTheProcess() throws Exception {
        AllStar activity = start().get();
        ListView menu = exitMenu(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // With a null view and position 0 the first row opens a store search;
        // getNextStartedActivity takes each started intent off the queue in order.
        menu.performItemClick(null, 0, 0);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse("http://market.android.com/search?q=pub:\"Example Albums\""), more.getData());
        menu.performItemClick(null, 3, 3);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertTrue(details.getDataString().startsWith("market://details?id="));
        // Neither store row dismisses the menu.
        assertTrue(dialog.isShowing());

        // Row 2 closes the menu but leaves the process running.
        menu.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The menu is reopened since the last one was dismissed; row 1 closes it and kills the
        // app's own pid, which ShadowProcess records instead of ending the test run.
        menu = exitMenu(activity);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        menu.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void getFieldCutsBetweenTheMarkersAndCleansTheText() {
        // The activity is only built, not created, since getField needs no views.
        AllStar activity = Robolectric.buildActivity(AllStar.class).get();
        String start = "url=\"";
        String end = "\";";
        // Only the first match counts: the cut runs from just after the first start marker to the
        // next end marker.
        assertEquals("a.mp3", activity.getField("x url=\"a.mp3\"; url=\"b.mp3\";", start, end));
        // Tags, the tab, "&nbsp;" and "&gt;" are all dropped, leaving "a", "b", the literal space
        // and "c", so "ab c".
        assertEquals("ab c", activity.getField("url=\"<b>a</b>\tb&nbsp; c&gt;\";", start, end));
        // Without a start marker the result is empty, not an error.
        assertEquals("", activity.getField("no address\";", start, end));
        assertEquals("", activity.getField("url=\"a.mp3", start, end));
        // An end marker standing only before the start marker doesn't count; it has to come after
        // the start.
        assertEquals("", activity.getField("\"; url=\"a.mp3", start, end));
    }
}
