/*
 * Robolectric tests for the main screen, which Device launches fresh before each test. Static find
 * and page helpers search the view tree; LibraryScreensTest uses them too. Other helpers read the
 * tracks list, the mini player's text and the session's playback state, and songMenu taps a row's
 * overflow and then one item of its menu. The tests cover the tabs and their lists, playing from
 * the tracks list, and the delete, details, share and ringtone items.
 */
package com.lanbetia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.stubs.Device;
import com.lanbetia.musicplayer.view.PlayPauseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: its tabs over the library, the tracks list and its song menu, the mini player.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    private final Device device = new Device();
    /**
     * Set to the launched main activity before each test, and read by every helper below.
     */
    private AppCompatActivity screen;

    @Before
    public void start() {
        screen = (AppCompatActivity) device.launch();
    }

    /**
     * Searches depth-first with the root first and children in index order, so matches come in
     * tree order; the list is empty when nothing matches.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private ViewPager pager() {
        return screen.findViewById(R.id.viewpager);
    }

    private ListView tracks() {
        // Takes the first list view in the pager, which the tests treat as the tracks list; it
        // throws if no list is laid out.
        return find(pager(), ListView.class).get(0);
    }

    /** The page at the pager's current position. */
    static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Picks the child whose left edge equals the current item times the pager's width;
            // with a 1080-pixel pager, item 2 is the child at 2160.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    private List<String> page() {
        return Device.texts(page(pager()));
    }

    private String rowTitle(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private String miniPlayer(int id) {
        // Looks inside play_controls so that a row's view with the same id is never read by
        // mistake.
        return ((TextView) screen.findViewById(R.id.play_controls).findViewById(id)).getText().toString();
    }

    private int state() {
        return MediaControllerCompat.getMediaController(screen).getPlaybackState().getState();
    }

    private void songMenu(int row, int item) {
        // The row is a child index among the laid-out rows, not an adapter position.
        tracks().getChildAt(row).findViewById(R.id.overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the chosen item, as a real tap on it
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        device.settle();
    }

    private List<String> dialogText() {
        // Reads every text in the window of the dialog shown last.
        return Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void theSplashGivesWayToFourTabsThatEachListTheLibrary() {
        // By the time launch returns, the splash must already be gone.
        assertEquals(View.GONE, screen.findViewById(R.id.splash).getVisibility());
        assertEquals(4, screen.getSupportActionBar().getTabCount());
        assertTrue(device.screenText().containsAll(List.of("Tracks", "Albums", "Artists", "Genres")));
        assertEquals(6, tracks().getAdapter().getCount());
        // The first two rows, read as title and artist pairs.
        assertEquals(List.of("Evening Bell", "Tom Vale", "Harbour Road", "Tom Vale"), page().subList(0, 4));

        // Selecting a tab moves the pager, and at 388 moving the pager selects the tab, so the two
        // stay in step both ways.
        screen.getSupportActionBar().getTabAt(2).select();
        device.settle();
        assertEquals(2, pager().getCurrentItem());
        assertEquals(List.of("Ada Reed", "3 songs", "Tom Vale", "3 songs"), page());

        pager().setCurrentItem(3);
        device.settle();
        assertEquals(3, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(List.of("Ambient", "3 songs", "Folk", "3 songs"), page());

        screen.getSupportActionBar().getTabAt(1).select();
        device.settle();
        assertEquals(List.of("First Light", "Ada Reed", "Harbour Songs", "Tom Vale"), page());
    }

    @Test
    public void theMiniPlayerShowsTheFirstSongThenTheTappedOneAndPausesAndResumes() {
        // Before anything is tapped, the mini player shows the first row's song.
        assertEquals(rowTitle(tracks().getChildAt(0)), miniPlayer(R.id.title));
        tracks().getChildAt(3).performClick();
        device.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Morning Light", miniPlayer(R.id.title));
        assertEquals("Ada Reed", miniPlayer(R.id.artist));
        // Tapping a row queues all six tracks and makes the tapped row's index, here 3, current.
        assertEquals(6, QueueManager.getQueueItems().size());
        assertEquals(3, QueueManager.getCurrentIndex());

        PlayPauseView playPause = screen.findViewById(R.id.play_pause);
        // While a song plays the button offers pause, so isPlay is false; after pausing it offers
        // play again.
        assertFalse(playPause.isPlay());
        playPause.performClick();
        device.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertTrue(playPause.isPlay());
        playPause.performClick();
        device.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void deleteAsksThenRemovesTheSongFromEveryTab() {
        songMenu(0, R.id.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the song in quotes before anything is removed.
        assertTrue(dialogText().contains("Delete \"Evening Bell\" from this device?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(5, tracks().getAdapter().getCount());
        assertFalse(Device.texts(tracks()).contains("Evening Bell"));
        pager().setCurrentItem(2);
        device.settle();
        // The delete reaches other tabs as well: Tom Vale's count drops from 3 to 2 on the Artists
        // page.
        assertEquals(List.of("Ada Reed", "3 songs", "Tom Vale", "2 songs"), page());
    }

    @Test
    public void detailsShowTitleArtistPathDurationAndSize() {
        songMenu(0, R.id.details);
        // All texts are joined into one string, so a label and its value can sit in separate views
        // and still match.
        String details = String.join("", dialogText());
        File file = new File(Environment.getExternalStorageDirectory(), "Music/evening_bell.wav");
        assertTrue(details, details.contains("Title : Evening Bell"));
        assertTrue(details, details.contains("Artist : Tom Vale"));
        assertTrue(details, details.contains("Path : " + file.getAbsolutePath()));
        assertTrue(details, details.contains("Duration : 00:01"));
        // (?s) lets .* span line breaks, and [1-9][0-9]* requires a positive whole number of KB
        // with no leading zero.
        assertTrue(details, details.matches("(?s).*Size : [1-9][0-9]* KB.*"));
    }

    @Test
    public void shareOffersAChooserWithTheFileProvidersUri() {
        songMenu(0, R.id.share);
        // otherApps records intents sent out of the app; on a fresh device the chooser is the
        // first of them.
        Intent chooser = device.otherApps.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared file is found inside the chooser's wrapped intent, under EXTRA_STREAM.
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The file goes out as a content URI from the app's FileProvider authority, not as a file
        // path.
        assertEquals("com.lanbetia.musicplayer.fileprovider", stream.getAuthority());
    }

    @Test
    public void ringtoneIsSetWhenWritingSettingsIsAllowedAndAskedForWhenNot() {
        AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With writing allowed, choosing ringtone sets the system ringtone to the song's media
        // store URI straight away.
        songMenu(1, R.id.ringtone);
        String ringtone = Settings.System.getString(device.app.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone, ringtone.startsWith("content://media/external/audio/media/"));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the permission refused, the item shows a dialog instead, and confirming it opens
        // the settings screen.
        songMenu(1, R.id.ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent prompt = device.otherApps.get(0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, prompt.getAction());
        // The package URI points the write-settings screen at this app.
        assertEquals("package:com.lanbetia.musicplayer", prompt.getDataString());
    }
}
