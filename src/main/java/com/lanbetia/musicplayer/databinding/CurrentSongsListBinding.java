/*
 * Gives typed access to the queue sheet layout, current_songs_list. Its root LinearLayout also
 * serves as the currentSongs field. bind checks the play queue list, the pull-up image and the
 * song index text in that order and fails on the first one missing, naming it in a
 * NullPointerException. inflate builds the layout detached and attaches it by hand when asked.
 */
package com.lanbetia.musicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanbetia.musicplayer.R;

/**
 * Binds current_songs_list, the queue sheet. currentSongs and getRoot() are the same LinearLayout.
 */
public final class CurrentSongsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same view as rootView, because the layout's root carries this id.
   */
  @NonNull
  public final LinearLayout currentSongs;

  @NonNull
  public final RecyclerView playqueue;

  @NonNull
  public final ImageView pullUp;

  @NonNull
  public final TextView songIndex;

  private CurrentSongsListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout currentSongs,
      @NonNull RecyclerView playqueue, @NonNull ImageView pullUp, @NonNull TextView songIndex) {
    this.rootView = rootView;
    this.currentSongs = currentSongs;
    this.playqueue = playqueue;
    this.pullUp = pullUp;
    this.songIndex = songIndex;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CurrentSongsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrentSongsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so root stays the layout's own LinearLayout that bind casts.
    View root = inflater.inflate(R.layout.current_songs_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurrentSongsListBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource ID for the error message.
    int id;
    missingId: {
      // No lookup is made for the root; the passed view itself is the currentSongs layout, and a
      // view of another type fails the cast.
      LinearLayout currentSongs = (LinearLayout) rootView;

      // Each lookup sets id first, so a break reports the view that was missing.
      id = R.id.playqueue;
      RecyclerView playqueue = rootView.findViewById(id);
      if (playqueue == null) {
        break missingId;
      }

      id = R.id.pull_up;
      ImageView pullUp = rootView.findViewById(id);
      if (pullUp == null) {
        break missingId;
      }

      id = R.id.song_index;
      TextView songIndex = rootView.findViewById(id);
      if (songIndex == null) {
        break missingId;
      }

      return new CurrentSongsListBinding((LinearLayout) rootView, currentSongs, playqueue, pullUp,
          songIndex);
    }
    // Reached only through a break; id then holds the first missing view's resource id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
