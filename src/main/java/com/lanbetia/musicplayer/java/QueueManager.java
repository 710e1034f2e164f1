package com.lanbetia.musicplayer.java;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * QueueManager stores list of songs to be played when current service is playing. There are
 * two playback modes:
 *
 * 1. NORMAL --- In normal mode, songs will be played in the order it is added in the queue list.
 * <p>
 * 2. SHUFFLE --- In SHUFFLE mode, songs are played in a random mixed order. It created
 * as a different list that has different order of songs. It is also stored. So,
 * there are 2 lists: mQueue for storing songs in the order in which user added them and
 * shuffleList for the shuffled order; the current index is remapped when the mode is changed.
 */

public class QueueManager {

    /**
     * State is static and shared by every caller. mcurrentIndex indexes mQueue when shuffleMode is
     * SHUFFLE_MODE_NONE and shuffleList when it is SHUFFLE_MODE_ALL, so it must be remapped
     * whenever the mode changes.
     */
    private static int mcurrentIndex;
    private static int mRepeat;
    private static int shuffleMode;
    private static List<MediaSessionCompat.QueueItem> mQueue;
    private static final List<MediaSessionCompat.QueueItem> shuffleList = new ArrayList<>();

    public static void setQueueItems(List<MediaBrowserCompat.MediaItem> queueToShuffle) {
        initQueue(queueToShuffle);
        mRepeat = PlaybackStateCompat.REPEAT_MODE_NONE;
        shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE;
    }

    public static boolean isMusicQueueSet() {
        return mQueue != null;
    }

    private static void initQueue(List<MediaBrowserCompat.MediaItem> newQueueItems) {
        mQueue = new ArrayList<>();
        for (int i = 0; i < newQueueItems.size(); i++) {
            // Each item's queue id is its position in the given list, so the ids run from 0 upward
            // in the original order.
            mQueue.add(new MediaSessionCompat.QueueItem(
                    newQueueItems.get(i).getDescription(), i));
        }
        mcurrentIndex = 0;
    }

    /**
     * Advances with wrap-around: with 3 items, index 2 moves to 0. Returns null for any shuffle
     * mode other than NONE or ALL, or if the list access throws, for example before a queue is set.
     */
    public static MediaSessionCompat.QueueItem next() {
        try {
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                if (++mcurrentIndex >= mQueue.size()) {
                    mcurrentIndex = 0;
                }
                return mQueue.get(mcurrentIndex);
            } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                if (++mcurrentIndex >= shuffleList.size()) {
                    mcurrentIndex = 0;
                }
                return shuffleList.get(mcurrentIndex);
            } else {
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Steps back with wrap-around: with 3 items, index 0 moves to 2. Null cases are the same as in
     * next().
     */
    public static MediaSessionCompat.QueueItem previous() {
        try {
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                if (--mcurrentIndex < 0) {
                    mcurrentIndex = mQueue.size() - 1;
                }
                return mQueue.get(mcurrentIndex);
            } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                if (--mcurrentIndex < 0) {
                    mcurrentIndex = shuffleList.size() - 1;
                }
                return shuffleList.get(mcurrentIndex);
            } else {
                return null;
            }
        }
        catch (Exception e){
            return null;
        }
    }

    public static void setCurrentIndex(int index) {
        mcurrentIndex = index;
    }

    public static int getCurrentIndex() {
        return mcurrentIndex;
    }

    private static int getQueueSize() {
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            return mQueue.size();
        } else {
            return shuffleList.size();
        }
    }

    /**
     * Also true when the index is past the end. On an empty list the limit is -1, so this is
     * always true.
     */
    public static boolean isLastItem() {
        int listSize = getQueueSize() - 1;
        return mcurrentIndex >= listSize;
    }

    public static void setQueueItems(ArrayList<MediaSessionCompat.QueueItem> currentQueue) {
        if (mQueue == null) {
            mQueue = new ArrayList<>();
        }
        mQueue.clear();
        for (MediaSessionCompat.QueueItem mItem : currentQueue) {
            mQueue.add(mItem);
        }
        mcurrentIndex = 0;
        shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE;
    }

    public static void setRepeatMode(int repeatMode) {
        mRepeat = repeatMode;
    }

    public static int getRepeatMode() {
        return mRepeat;
    }

    public static void shuffle(int shuffleMode) {
        // Only a change of mode rebuilds or maps back, so a stale shuffleList is never read.
        if (shuffleMode == QueueManager.shuffleMode) {
            return;
        }
        QueueManager.shuffleMode = shuffleMode;
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            shuffleList.clear();
            shuffleList.addAll(mQueue);
            // The current song is taken out before shuffling and put back at position 0. The
            // playing item stays current and the index can become 0.
            MediaSessionCompat.QueueItem retrieve = shuffleList.remove(mcurrentIndex);
            Collections.shuffle(shuffleList);
            shuffleList.add(0, retrieve);
            mcurrentIndex = 0;
        } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            // Shuffle was never built, so there is nothing to map back and the index is kept.
            if (shuffleList.isEmpty()) {
                return;
            }
            // Maps back by media id. If no id matches, the index keeps its shuffled value.
            MediaSessionCompat.QueueItem currentSong = shuffleList.get(mcurrentIndex);
            for (int i = 0; i < mQueue.size(); i++) {
                if (currentSong.getDescription().getMediaId().equals(mQueue.get(i).getDescription().getMediaId())) {
                    mcurrentIndex = i;
                    return;
                }
            }
        }
    }

    public static List<MediaSessionCompat.QueueItem> getQueueItems() {
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            return mQueue;
        }
        return shuffleList;
    }

    public static boolean removeSongFromQueue(String mediaId) {
        if (!isMusicQueueSet()) {
            return false;
        }
        // Only the first matching item is removed from the list of the active mode.
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            for (MediaSessionCompat.QueueItem mQueueItemShuffled : shuffleList) {
                if (mQueueItemShuffled.getDescription().getMediaId().equals(mediaId)) {
                    // Returning right after remove means the for-each iterator is never advanced
                    // over the modified list. Removing a song above the playing one moves the
                    // playing one up a place.
                    if (shuffleList.indexOf(mQueueItemShuffled) < mcurrentIndex) mcurrentIndex--;
                    return shuffleList.remove(mQueueItemShuffled);
                }
            }
            return false;
        } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            for (MediaSessionCompat.QueueItem mQueueItem : mQueue) {
                if (mQueueItem.getDescription().getMediaId().equals(mediaId)) {
                    if (mQueue.indexOf(mQueueItem) < mcurrentIndex) mcurrentIndex--;
                    return mQueue.remove(mQueueItem);
                }
            }
        }
        return false;
    }

    public static void addToQueue(MediaSessionCompat.QueueItem songItemAdd, int positionToAdd) {
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            // The index is set one before the inserted item so the next call to next() lands on
            // it. Position 0 gives -1, which next() raises to 0.
            mQueue.add(positionToAdd, songItemAdd);
            mcurrentIndex = positionToAdd - 1;
        } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            shuffleList.add(positionToAdd, songItemAdd);
            mcurrentIndex = positionToAdd - 1;
        }
    }
}
