/*
 * Robolectric tests for the album, artist and genre screens, driven through a fresh Device that
 * launches the main screen before each test. The static open helper switches the pager to a tab,
 * taps the card or row with a given title, lets the device settle and returns the screen now on
 * top; other tests use it too. The tests check each screen's title, art and song list, and playing
 * and pausing from its mini player. They also check the order in which back closes the two bottom
 * sheets and the screen, and taps made before the screen connects or while a grid is refreshed.
 */
package com.lanbetia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanbetia.musicplayer.activity.AlbumSongsActivity;
import com.lanbetia.musicplayer.activity.ArtistSongsActivity;
import com.lanbetia.musicplayer.activity.GenreSongsActivity;
import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The album, artist and genre screens that the tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts from its own
     * device.
     */
    private final Device device = new Device();

    @Before
    public void start() {
        // Launching here means that top() is the main screen when a test begins.
        device.launch();
    }

    /** Taps the card or row titled so on the given tab, and returns the screen it opens. */
    static AppCompatActivity open(Device device, int tab, String title) {
        ViewPager pager = device.top().findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        // The device settles after each tap or page change, so the new page or screen is laid out
        // before the test searches or reads it.
        device.settle();
        // Only text on the current page is searched, so a title that also appears on another tab
        // can't match.
        for (TextView text : MusicActivityTest.find(MusicActivityTest.page(pager), TextView.class)) {
            if (text.getText().toString().equals(title)) {
                View target = text;
                // The click listener sits on the card or row, not on its label, so the search
                // climbs from the text to the nearest ancestor that has one.
                while (!target.hasOnClickListeners()) {
                    target = (View) target.getParent();
                }
                target.performClick();
                device.settle();
                return (AppCompatActivity) device.top();
            }
        }
        // No text on the page matched the title, so the test fails with the tab and title it
        // looked for.
        throw new AssertionError(title + " is not on tab " + tab);
    }

    private List<String> songs(AppCompatActivity screen) {
        // Rows are read in order, so each song adds its title and then its artist, giving pairs
        // such as "Morning Light", "Ada Reed".
        return Device.texts(screen.findViewById(R.id.recycler_view));
    }

    private boolean showsStoredArt(AppCompatActivity screen) {
        ImageView art = screen.findViewById(R.id.music_bitmap);
        // Compares the top-left pixel with one fixed ARGB colour, which tells the stored art apart
        // from any other picture; the cast requires the image to be a bitmap drawable.
        return ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF4A6FA5;
    }

    @Test
    public void eachScreenShowsTheTappedItemsTitleArtAndSongs() {
        // Tab 1 holds albums, tab 2 artists and tab 3 genres, after Tracks at tab 0.
        AppCompatActivity album = open(device, 1, "First Light");
        assertTrue(album instanceof AlbumSongsActivity);
        assertEquals("First Light", album.getSupportActionBar().getTitle());
        assertTrue(showsStoredArt(album));
        assertEquals(List.of("Morning Light", "Ada Reed", "Paper Boats", "Ada Reed", "Still Water", "Ada Reed"), songs(album));
        // Back returns to the main screen, so the next open call can find the pager again.
        device.back();

        AppCompatActivity artist = open(device, 2, "Tom Vale");
        assertTrue(artist instanceof ArtistSongsActivity);
        assertEquals("Tom Vale", artist.getSupportActionBar().getTitle());
        // The artist screen is expected to show something other than the stored art.
        assertFalse(showsStoredArt(artist));
        assertEquals(List.of("Evening Bell", "Tom Vale", "Harbour Road", "Tom Vale", "Low Tide", "Tom Vale"), songs(artist));
        device.back();

        AppCompatActivity genre = open(device, 3, "Folk");
        assertTrue(genre instanceof GenreSongsActivity);
        assertEquals("Folk", genre.getSupportActionBar().getTitle());
        assertTrue(showsStoredArt(genre));
        assertEquals(List.of("Evening Bell", "Tom Vale", "Harbour Road", "Tom Vale", "Paper Boats", "Ada Reed"), songs(genre));
    }

    @Test
    public void tappingASongPlaysThatListAndTheMiniPlayerPausesAndResumes() {
        for (int tab = 1; tab <= 3; tab++) {
            // Opens a different three-song item on each tab: an album, then an artist, then a
            // genre.
            AppCompatActivity screen = open(device, tab, tab == 1 ? "Harbour Songs" : tab == 2 ? "Ada Reed" : "Ambient");
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            // Position 1 is the second row, and it must already be laid out for a view holder to
            // exist.
            View row = list.findViewHolderForAdapterPosition(1).itemView;
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            row.performClick();
            device.settle();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(screen);
            assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
            // The queue becomes the tapped screen's three songs, and the tapped row's index is
            // current.
            assertEquals(3, QueueManager.getQueueItems().size());
            assertEquals(1, QueueManager.getCurrentIndex());
            View miniPlayer = screen.findViewById(R.id.play_controls);
            assertEquals(View.VISIBLE, miniPlayer.getVisibility());
            // The mini player is searched on its own, because the list rows use the same title id.
            assertEquals(title, ((TextView) miniPlayer.findViewById(R.id.title)).getText().toString());

            miniPlayer.findViewById(R.id.play_pause).performClick();
            device.settle();
            assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
            miniPlayer.findViewById(R.id.play_pause).performClick();
            device.settle();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
            device.back();
        }
    }

    @Test
    public void theMiniPlayerOpensTheSheetsAndBackClosesQueueThenSheetThenScreen() {
        AppCompatActivity screen = open(device, 1, "First Light");
        ((RecyclerView) screen.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        device.settle();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.pageView));
        BottomSheetBehavior<View> queue = BottomSheetBehavior.from(screen.findViewById(R.id.current_songs));
        // Tapping the mini player's art expands the player sheet, and pull_up then expands the
        // queue sheet above it.
        screen.findViewById(R.id.play_controls).findViewById(R.id.album_art).performClick();
        device.settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        screen.findViewById(R.id.pull_up).performClick();
        device.settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, queue.getState());

        // Each back press closes only the top layer: first the queue, then the player sheet, and
        // last the screen itself.
        device.back();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, queue.getState());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        device.back();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        // Checks identity, proving that the same screen is still on top and was not recreated.
        assertTrue(device.top() == screen);
        device.back();
        assertTrue(device.top() instanceof MusicActivity);
    }

    @Test
    public void playPauseAndTheSheetWaitUntilTheScreenHasConnected() {
        // Each screen is opened once and closed again, only so that its class and intent can be
        // used to build it anew below.
        List<AppCompatActivity> opened = new ArrayList<>();
        for (int tab = 1; tab <= 3; tab++) {
            opened.add(open(device, tab, tab == 1 ? "First Light" : tab == 2 ? "Tom Vale" : "Folk"));
            device.back();
        }
        for (AppCompatActivity screen : opened) {
            ActivityController<? extends AppCompatActivity> started =
                    Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create().start();
            View miniPlayer = started.get().findViewById(R.id.play_controls);
            miniPlayer.findViewById(R.id.play_pause).performClick();
            miniPlayer.findViewById(R.id.album_art).performClick();
            // The early taps must change nothing visible: the mini player stays shown.
            assertEquals(View.VISIBLE, miniPlayer.getVisibility());

            // Finishing the lifecycle and settling lets the screen connect, after which one tap
            // must change the playback state.
            started.postCreate(null).resume().visible();
            device.settle();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(started.get());
            int before = controller.getPlaybackState().getState();
            miniPlayer.findViewById(R.id.play_pause).performClick();
            device.settle();
            assertNotEquals(before, controller.getPlaybackState().getState());
            // Each rebuilt screen is torn down so it doesn't stay alive while the next one runs.
            started.pause().stop().destroy();
        }
    }

    @Test
    public void aCardTappedWhileItsListIsRefreshedIsDroppedAndOpensOnceLaidOut() {
        ViewPager pager = device.top().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        device.settle();
        RecyclerView grid = MusicActivityTest.find(MusicActivityTest.page(pager), RecyclerView.class).get(0);
        // Marking the data changed leaves the grid's views stale until the next layout pass.
        grid.getAdapter().notifyDataSetChanged();
        // The tap comes before any settle, while the grid is still stale.
        grid.getChildAt(0).performClick();
        // The stale tap must start nothing; after open settles the grid, the same card opens the
        // album screen.
        assertNull(shadowOf(device.app).peekNextStartedActivity());
        assertTrue(open(device, 1, "First Light") instanceof AlbumSongsActivity);
    }
}
