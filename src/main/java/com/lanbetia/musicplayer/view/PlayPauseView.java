/*
 * An image button that remembers which of two actions it offers and shows the matching icon. The
 * flag and the picture change together, and only through toggle.
 */
package com.lanbetia.musicplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanbetia.musicplayer.R;

/**
 * A play/pause button: isPlay() is true while it offers play, and toggle() flips it and its
 * picture.
 */
public class PlayPauseView extends AppCompatImageView {
    /**
     * Starts true to match the play icon set in the constructor. The view never watches playback,
     * so callers must toggle it when playback starts or stops.
     */
    private boolean play = true;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.uamp_ic_play_arrow_white_24dp);
    }

    public boolean isPlay() {
        return play;
    }

    public void toggle() {
        play = !play;
        // The icon is chosen from the new value, so an odd number of toggles leaves the pause icon
        // showing.
        setImageResource(play ? R.drawable.uamp_ic_play_arrow_white_24dp : R.drawable.uamp_ic_pause_white_24dp);
    }
}
