/*
 * Drives the app's player screens under Robolectric through a fresh Device per test and checks
 * them against the media session. Each test taps views and lets Device.settle run the main looper
 * and the activity changes. It then compares text, tints and backgrounds with what
 * MediaControllerCompat and QueueManager report. Tapping the fourth row of the main list, Morning
 * Light, gives the six-song queue that most traces below rely on. Timing checks mix the looper's
 * idle clock with real sleeps, because the seek-bar timer and the palette run on other threads.
 */
package com.lanbetia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.activity.NowPlayingActivity;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.stubs.Device;
import com.lanbetia.musicplayer.util.MusicUtils;
import com.lanbetia.musicplayer.view.PlayPauseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The now-playing sheet and the queue sheet over the main screen, and the full-screen player.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a new Device, whose
     * constructor clears the app's static queue and player state.
     */
    private final Device device = new Device();
    private Activity screen;
    private MediaControllerCompat controller;

    @Before
    public void launch() {
        screen = device.launch();
        // The controller follows the one media session, not the screen, so the tests keep
        // asserting through it after they move on to other screens.
        controller = MediaControllerCompat.getMediaController(screen);
    }

    private void playMorningLightAndOpenTheSheet() {
        // Row 3 is Morning Light, the fourth of six, which is why the sheet later shows "4/6".
        tapTrack(3);
        openSheet();
    }

    private void tapTrack(int row) {
        // The first ListView under the view pager is the main screen's song list. A click only
        // starts playback once settle has run the looper.
        MusicActivityTest.find(screen.findViewById(R.id.viewpager), ListView.class).get(0).getChildAt(row).performClick();
        device.settle();
    }

    private void openSheet() {
        // The art in the bottom play bar is what expands the now-playing sheet; the first test
        // asserts STATE_EXPANDED after this.
        click(screen.findViewById(R.id.play_controls).findViewById(R.id.album_art));
    }

    private int tint(int id) {
        // The shuffle and repeat buttons show their state only through the tint's default colour:
        // colorPrimary when on, white when off.
        return ImageViewCompat.getImageTintList(screen.findViewById(id)).getDefaultColor();
    }

    private void click(View view) {
        view.performClick();
        device.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String playing() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private int background() {
        // The cast holds only while the sheet's background is a plain ColorDrawable, which is how
        // the palette colour is set.
        return ((ColorDrawable) screen.findViewById(R.id.pageView).getBackground()).getColor();
    }

    /** Waits for the palette, which is made on another thread. */
    private void awaitBackground(int color) throws InterruptedException {
        // This polls at most 100 times at 20 ms, about two seconds of real time. Each idle runs
        // whatever the palette thread has posted to the main looper by then. The final assert
        // reports the last colour if it never matched.
        for (int i = 0; i < 100 && background() != color; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(color, background());
    }

    private RecyclerView queue() {
        // pull_up toggles the queue sheet, so calling queue() a second time would collapse it
        // rather than return an open list.
        click(screen.findViewById(R.id.pull_up));
        return screen.findViewById(R.id.playqueue);
    }

    private void queueMenu(RecyclerView queue, int row, int item) {
        click(queue.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.overflow));
        // Clicking the overflow only shows the popup. The item is then chosen by calling its
        // listener directly with the menu item, and settle runs what that starts.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        device.settle();
    }

    private List<String> rowTexts(RecyclerView queue, int row) {
        // Device.texts keeps views scrolled off screen, so a row's texts come back in layout
        // order, e.g. duration, title, artist.
        return Device.texts(queue.findViewHolderForAdapterPosition(row).itemView);
    }

    @Test
    public void theSheetShowsTheSongItsArtPaletteAndTimesAndTheSeekBarFollowsAndSeeks() throws Exception {
        playMorningLightAndOpenTheSheet();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(screen.findViewById(R.id.pageView)).getState());
        assertEquals("Morning Light", text(R.id.line1));
        assertEquals("Ada Reed", text(R.id.line2));
        // Morning Light lasts 1200 ms, shown as "00:01" because the seconds are whole.
        assertEquals("00:01", text(R.id.endText));
        ImageView art = screen.findViewById(R.id.background_image);
        Palette.Swatch vibrant = Palette.from(((BitmapDrawable) art.getDrawable()).getBitmap()).generate().getVibrantSwatch();
        // The expected colour is computed here from the same bitmap, so the check matches the
        // app's palette without fixing a number.
        awaitBackground(vibrant.getRgb());

        SeekBar seekBar = screen.findViewById(R.id.seekBar11);
        assertEquals(1200, seekBar.getMax());
        // The looper clock is moved by 600 ms, and a real 1.2 s sleep lets the timer thread post.
        // The progress therefore lands from 600 up to just under the 1200 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 600 && seekBar.getProgress() < 1200);

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The drag goes through start, set and stop on the seek bar's own listener; the seek to
        // the session happens on stop.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(100);
        drag.onStopTrackingTouch(seekBar);
        device.settle();
        long position = controller.getPlaybackState().getPosition();
        // The window 100 to 200 leaves room for the playback clock to move on during settle after
        // the seek to 100 ms.
        assertTrue(String.valueOf(position), position >= 100 && position < 200);

        click(screen.findViewById(R.id.prev));
        assertEquals("Low Tide", text(R.id.line1));
        // Low Tide has no art, so the background must go back to the plain album_title colour and
        // not keep Morning Light's swatch.
        awaitBackground(ContextCompat.getColor(screen, R.color.album_title));
    }

    @Test
    public void previousNextAndPlayPause() {
        playMorningLightAndOpenTheSheet();
        click(screen.findViewById(R.id.next));
        // From index 3, next plays index 4, Paper Boats. Two prevs then step back through Morning
        // Light to Low Tide at index 2.
        assertEquals("Paper Boats", playing());
        click(screen.findViewById(R.id.prev));
        click(screen.findViewById(R.id.prev));
        assertEquals("Low Tide", playing());
        PlayPauseView playPause = screen.findViewById(R.id.play_pausee);
        click(playPause);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // isPlay() is true while paused: the button then offers play.
        assertTrue(playPause.isPlay());
        click(playPause);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
    }

    @Test
    public void repeatCyclesOffOneAllWhichTheServiceFollowsAndShuffleTurnsOnAndOff() {
        playMorningLightAndOpenTheSheet();
        ImageView repeat = screen.findViewById(R.id.repeat);
        int primary = ContextCompat.getColor(screen, R.color.colorPrimary);
        click(repeat);
        assertEquals("Repeat current song", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, controller.getRepeatMode());
        assertEquals(primary, ImageViewCompat.getImageTintList(repeat).getDefaultColor());
        // 1300 ms is longer than the 1200 ms song, so it ends and repeat-one must start Morning
        // Light again instead of moving to Paper Boats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        device.settle();
        assertEquals("Morning Light", playing());
        click(repeat);
        assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller.getRepeatMode());
        click(repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_NONE, controller.getRepeatMode());
        assertEquals(Color.WHITE, ImageViewCompat.getImageTintList(repeat).getDefaultColor());

        click(screen.findViewById(R.id.shuffle));
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        // Turning shuffle on puts the current song first in the queue, so next must play whatever
        // now sits at index 1.
        assertEquals("Morning Light", QueueManager.getQueueItems().get(0).getDescription().getTitle().toString());
        String second = QueueManager.getQueueItems().get(1).getDescription().getTitle().toString();
        click(screen.findViewById(R.id.next));
        assertEquals(second, playing());
        click(screen.findViewById(R.id.shuffle));
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, controller.getShuffleMode());
    }

    @Test
    public void shuffleAgreesWithItsButtonAcrossScreensNewListsAndOnThenOff() {
        screen = LibraryScreensTest.open(device, 1, "First Light");
        // Shuffle is turned on and off on another list first, so that its button and the service's
        // mode must agree after that round trip.
        tapRow(0);
        openSheet();
        click(screen.findViewById(R.id.shuffle));
        click(screen.findViewById(R.id.shuffle));
        device.back();
        device.back();
        screen = device.top();
        // Back on the main screen, Morning Light starts a new six-song queue. The Harbour Songs
        // screen then shows that queue's place, 4/6, and shuffle still off (white).
        tapTrack(3);
        screen = LibraryScreensTest.open(device, 1, "Harbour Songs");
        openSheet();
        assertEquals("4/6", text(R.id.song_index));
        assertEquals(Color.WHITE, tint(R.id.shuffle));
        click(screen.findViewById(R.id.shuffle));

        device.back();
        MusicUtils.openFullScreen(null, MusicActivity.currentMusic, screen);
        device.settle();
        screen = device.top();
        // The full-screen player, opened after leaving that screen, must show shuffle as on, the
        // same as the session's SHUFFLE_MODE_ALL.
        assertEquals(ContextCompat.getColor(screen, R.color.colorPrimary), tint(R.id.shuffle));
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        device.back();
        screen = device.top();
        tapRow(1);
        // Tapping a row of a new list while shuffle is on puts the tapped song first, at index 0,
        // and skipToNext then follows the shuffled order.
        assertEquals(0, QueueManager.getCurrentIndex());
        String second = QueueManager.getQueueItems().get(1).getDescription().getTitle().toString();
        controller.getTransportControls().skipToNext();
        device.settle();
        assertEquals(second, playing());
    }

    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(row).itemView.performClick();
        device.settle();
    }

    @Test
    public void playInTheSheetStartsTheSongShownBeforeAnythingHasPlayed() {
        // Nothing has played yet, so the sheet shows Evening Bell, the first song, and play must
        // start that one.
        openSheet();
        assertEquals("Evening Bell", text(R.id.line1));
        click(screen.findViewById(R.id.play_pausee));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("Evening Bell", playing());
    }

    @Test
    public void aSongWithoutArtKeepsThePlainColourWhenAnEarlierSongsPaletteFinishes() throws Exception {
        playMorningLightAndOpenTheSheet();
        click(screen.findViewById(R.id.prev));
        // Morning Light's palette starts on another thread; the prev to Low Tide and the pause
        // come before it can finish.
        click(screen.findViewById(R.id.play_pausee));
        device.back();
        MusicUtils.openFullScreen(null, MusicActivity.currentMusic, screen);
        device.settle();
        screen = device.top();
        // About one second of real time with the looper idled each step lets any earlier palette
        // result land. The check is that it does not overwrite Low Tide's plain colour.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Low Tide", text(R.id.line1));
        assertEquals(ContextCompat.getColor(screen, R.color.album_title), background());
    }

    @Test
    public void theQueueSheetShowsThePlaceAndTheQueueAndPlaysATappedRow() {
        playMorningLightAndOpenTheSheet();
        assertEquals("4/6", text(R.id.song_index));
        RecyclerView queue = queue();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.current_songs_list));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(6, queue.getAdapter().getItemCount());
        assertEquals(List.of("00:01", "Evening Bell", "Tom Vale"), rowTexts(queue, 0));
        // The tap on row 1 plays Harbour Road, and the index is shown counting from 1, so it reads
        // 2/6.
        click(queue.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title));
        assertEquals("Harbour Road", playing());
        assertEquals("2/6", text(R.id.song_index));
        click(screen.findViewById(R.id.pull_up));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void queueRowMenuInfoShareRingtoneRemoveAndPlayNext() {
        playMorningLightAndOpenTheSheet();
        // This pauses Morning Light; left playing, its 1.2 s would run out across the many settles
        // below and the current song would change.
        click(screen.findViewById(R.id.play_pausee));
        RecyclerView queue = queue();
        queueMenu(queue, 0, R.id.song_info);
        String info = String.join("", Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(info, info.contains("Title : Evening Bell") && info.contains("Artist : Tom Vale")
                && info.contains("evening_bell.wav") && info.contains("Duration : 00:01"));

        queueMenu(queue, 0, R.id.share);
        // The share goes out as a chooser recorded by Device, with the app's own intent inside
        // EXTRA_INTENT.
        Intent shared = device.otherApps.remove(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.lanbetia.musicplayer.fileprovider",
                shared.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());

        AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS allowed through app ops, the ringtone item can write
        // Settings.System. Evening Bell's media-store content URI must then be the ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        queueMenu(queue, 0, R.id.ringtone);
        assertEquals("content://media/external/audio/media/5",
                Settings.System.getString(device.app.getContentResolver(), Settings.System.RINGTONE));

        queueMenu(queue, 3, R.id.remove);
        // Row 3 is the playing song, so removal is refused with a toast and the queue stays at
        // six.
        assertEquals("This song is playing", ShadowToast.getTextOfLatestToast());
        assertEquals(6, QueueManager.getQueueItems().size());
        queueMenu(queue, 0, R.id.remove);
        assertEquals(5, queue.getAdapter().getItemCount());
        assertEquals(5, QueueManager.getQueueItems().size());
        // After row 0 goes, Morning Light moves from index 3 to 2, and the current index must
        // follow it.
        assertEquals("Morning Light", QueueManager.getQueueItems().get(QueueManager.getCurrentIndex()).getDescription().getTitle().toString());

        // Trace: the queue is Harbour Road, Low Tide, Morning Light (current 2), Paper Boats, and
        // one more. Play next on row 0 takes Harbour Road out, so the current index becomes 1. It
        // is then put in at 2, right after Morning Light, which gives "2/5".
        queueMenu(queue, 0, R.id.next);
        assertEquals("Harbour Road", QueueManager.getQueueItems().get(QueueManager.getCurrentIndex() + 1).getDescription().getTitle().toString());
        assertEquals("Morning Light", QueueManager.getQueueItems().get(QueueManager.getCurrentIndex()).getDescription().getTitle().toString());
        assertEquals("Harbour Road", rowTexts(queue, QueueManager.getCurrentIndex() + 1).get(1));
        assertEquals("2/5", text(R.id.song_index));
    }

    @Test
    public void openFullScreenShowsTheGivenSongUntilTheSessionsOwnArrives() {
        playMorningLightAndOpenTheSheet();
        device.back();
        MusicUtils.openFullScreen(null, MusicActivity.currentMusic, screen);
        device.settle();
        assertTrue(device.top() instanceof NowPlayingActivity);
        screen = device.top();
        // The full-screen player first shows the song it was given. The skip then proves it
        // switches to the session's own metadata when that arrives.
        assertEquals("Morning Light", text(R.id.line1));
        controller.getTransportControls().skipToNext();
        device.settle();
        assertEquals("Paper Boats", text(R.id.line1));
        assertNotEquals("", text(R.id.song_index));
    }

    @Test
    public void closingAScreenEndsItsSheetsSeekBarTimer() throws Exception {
        // Threads are snapshotted before the screen opens, so only the ones it starts count. An
        // executor's default threads are named "pool-…".
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        screen = LibraryScreensTest.open(device, 1, "First Light");
        tapRow(0);
        openSheet();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")).collect(Collectors.toList());
        assertEquals(1, timers.size());
        device.back();
        device.back();
        // Two backs close the album screen that owns the sheet. Its timer thread must end within
        // one second of that.
        timers.get(0).join(1000);
        assertFalse(timers.get(0).isAlive());
    }
}
