/*
 * Robolectric tests that reach MusicService the way the screens do. Before each test a
 * MediaBrowserCompat connects to the service, and a MediaControllerCompat is built on the session
 * token that the connection returns. The children helper subscribes to a media ID and returns the
 * list its callback fills; playSong queues the library through MusicUtils and plays one song;
 * playToEnd moves the main looper past the song's duration. The tests cover browsing, play, pause,
 * skip, seek, repeat, shuffle, what follows a finished song, and the delete custom action.
 */
package com.lanbetia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lanbetia.musicplayer.java.MediaIDHelper;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.service.MusicService;
import com.lanbetia.musicplayer.stubs.Device;
import com.lanbetia.musicplayer.util.MusicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * MusicService as the screens reach it: a MediaBrowserCompat for browsing, a
 * MediaControllerCompat for playing.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * All four fields are rebuilt in connect, so no test sees another test's connection.
     */
    private Device device;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls controls;

    @Before
    public void connect() throws Exception {
        device = new Device();
        browser = new MediaBrowserCompat(device.app, new ComponentName(device.app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // getSessionToken throws while the browser isn't connected, so the device settles before
        // the token is read.
        device.settle();
        controller = new MediaControllerCompat(device.app, browser.getSessionToken());
        controls = controller.getTransportControls();
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        // The returned list is the one the callback refills, so a later reload of the same parent,
        // such as after a delete, changes it in place.
        List<MediaBrowserCompat.MediaItem> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                // Cleared before each fill, so that a reload replaces the songs instead of adding
                // to them.
                loaded.clear();
                loaded.addAll(children);
            }
        });
        // Without settling, the first load would not have arrived and the returned list would be
        // empty.
        device.settle();
        return loaded;
    }

    /** The library's songs as the queue, the song at index played as a screen plays it. */
    private List<MediaBrowserCompat.MediaItem> playSong(int index) {
        List<MediaBrowserCompat.MediaItem> songs = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG);
        // A copy is passed, keeping the queue apart from the list that the subscription callback
        // clears and refills.
        MusicUtils.changeQueue(new ArrayList<>(songs));
        // The bundle carries the index along with the song, and the service makes that index
        // current.
        controls.playFromUri(songs.get(index).getDescription().getMediaUri(),
                MusicUtils.getMetadataBundle(songs.get(index), index));
        device.settle();
        return songs;
    }

    private String playingTitle() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private void playToEnd() {
        long duration = controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        // Moves the main looper's clock past the end of the song and runs what falls due; a 1000
        // ms song advances it 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration + 100));
        device.settle();
    }

    @Test
    public void songsArePlayableWithTheirIdPathAndDuration() {
        List<MediaBrowserCompat.MediaItem> songs = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG);
        assertEquals(6, songs.size());
        for (MediaBrowserCompat.MediaItem song : songs) {
            assertTrue(song.isPlayable());
            // parseLong throws if the extracted ID isn't a number, which fails the test without an
            // assert.
            Long.parseLong(MediaIDHelper.extractMusicIDFromMediaID(song.getMediaId()));
            // Each song's URI path must name a real file.
            assertTrue(new File(song.getDescription().getMediaUri().getPath()).isFile());
            assertTrue(song.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0);
            assertNotNull(song.getDescription().getSubtitle());
        }
    }

    @Test
    public void albumsArtistsAndGenresGroupTheirSongs() {
        for (String root : new String[]{MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM,
                MediaIDHelper.MEDIA_ID_MUSICS_BY_ARTIST, MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE}) {
            List<MediaBrowserCompat.MediaItem> groups = children(root);
            assertTrue(root, groups.size() >= 2);
            int songs = 0;
            for (MediaBrowserCompat.MediaItem group : groups) {
                assertTrue(group.isBrowsable());
                List<MediaBrowserCompat.MediaItem> members = children(group.getMediaId());
                assertFalse(members.isEmpty());
                for (MediaBrowserCompat.MediaItem member : members) {
                    assertTrue(member.isPlayable());
                }
                songs += members.size();
            }
            // For each root, the member counts of its groups must add up to the library's six
            // songs.
            assertEquals(root, 6, songs);
        }
        List<MediaBrowserCompat.MediaItem> albums = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM);
        int withArt = 0;
        for (MediaBrowserCompat.MediaItem album : albums) {
            withArt += album.getDescription().getIconBitmap() != null ? 1 : 0;
        }
        // Some albums must have an icon and others none, so both kinds are covered.
        assertTrue(withArt > 0 && withArt < albums.size());
    }

    @Test
    public void playFromUriMakesTheIndexCurrentAndPublishesTheSong() {
        List<MediaBrowserCompat.MediaItem> songs = playSong(2);
        assertEquals(2, QueueManager.getCurrentIndex());
        assertEquals(songs.get(2).getDescription().getTitle().toString(), playingTitle());
        assertEquals(songs.get(2).getMediaId(), controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        PlaybackStateCompat state = controller.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        long needed = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SEEK_TO;
        // The mask checks only that these five action bits are set; any other actions are allowed.
        assertEquals(needed, state.getActions() & needed);
    }

    @Test
    public void pausePlaySkipAndSeek() {
        List<MediaBrowserCompat.MediaItem> songs = playSong(2);
        controls.pause();
        device.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        controls.play();
        device.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        controls.skipToNext();
        device.settle();
        assertEquals(songs.get(3).getDescription().getTitle().toString(), playingTitle());
        controls.skipToPrevious();
        // Two skips back from index 3 land on index 1, both sent before the device settles.
        controls.skipToPrevious();
        device.settle();
        assertEquals(songs.get(1).getDescription().getTitle().toString(), playingTitle());
        // Pausing first keeps the reported position at 700, since it would otherwise move on with
        // playback.
        controls.pause();
        controls.seekTo(700);
        device.settle();
        assertEquals(700, controller.getPlaybackState().getPosition());
    }

    @Test
    public void playWithNoStateStartsTheCurrentSongOfTheLibrary() {
        List<MediaBrowserCompat.MediaItem> songs = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG);
        // Before anything is played, the session has no playback state to report.
        assertEquals(PlaybackStateCompat.STATE_NONE, controller.getPlaybackState().getState());
        // With no queue set, play starts the library's first song.
        controls.play();
        device.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals(songs.get(0).getDescription().getTitle().toString(), playingTitle());
    }

    @Test
    public void repeatAndShuffleModesReachTheQueueAndTheSession() {
        playSong(1);
        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        device.settle();
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller.getRepeatMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, QueueManager.getRepeatMode());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        // Shuffled, the playing song comes first and next follows the shuffled order.
        assertEquals(0, QueueManager.getCurrentIndex());
        assertEquals(playingTitle(), QueueManager.getQueueItems().get(0).getDescription().getTitle().toString());
        // Under shuffle, the next song is whatever now sits at index 1 of the shuffled queue.
        String second = QueueManager.getQueueItems().get(1).getDescription().getTitle().toString();
        controls.skipToNext();
        device.settle();
        assertEquals(second, playingTitle());
    }

    @Test
    public void aSongThatEndsIsFollowedAsTheRepeatModeSays() {
        List<MediaBrowserCompat.MediaItem> songs = playSong(4);
        playToEnd();
        // With no repeat mode set, the song at index 4 is followed by the one at index 5 when it
        // ends.
        assertEquals(songs.get(5).getDescription().getTitle().toString(), playingTitle());

        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        device.settle();
        playToEnd();
        // Repeat one plays the same song again when it ends, and keeps playing.
        assertEquals(songs.get(5).getDescription().getTitle().toString(), playingTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        device.settle();
        playToEnd();
        // Repeat all wraps from the last song, index 5, back to index 0.
        assertEquals(songs.get(0).getDescription().getTitle().toString(), playingTitle());

        playSong(5);
        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
        device.settle();
        playToEnd();
        // With repeat off, ending the last song stops playback instead of wrapping.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    @Test
    public void deleteActionRemovesTheSongAndItsFileAndReloadsTheLists() {
        List<MediaBrowserCompat.MediaItem> songs = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG);
        MediaBrowserCompat.MediaItem victim = songs.get(0);
        File file = new File(victim.getDescription().getMediaUri().getPath());
        Bundle extras = new Bundle();
        // The service reads the song's ID under "music_id", given as the number taken from its
        // media ID.
        extras.putString("music_id", MediaIDHelper.extractMusicIDFromMediaID(victim.getMediaId()));
        controls.sendCustomAction(MusicService.CUSTOM_ACTION_DELETE, extras);
        device.settle();
        assertFalse(file.exists());
        // songs was never fetched again: the reload after the delete refilled it through the
        // subscription callback.
        assertEquals(5, songs.size());
        for (MediaBrowserCompat.MediaItem song : songs) {
            assertFalse(song.getMediaId().equals(victim.getMediaId()));
        }
    }
}
