/*
 * Binds the playback controls layout: album art, title, artist and extra-info texts, a content
 * LinearLayout and a PlayPauseView, under a RelativeLayout root. The inflate overloads create that
 * root and delegate to bind. bind resolves the six children by ID in field order and either builds
 * an instance through the private constructor or throws a NullPointerException naming the first ID
 * it could not find. No public field refers to the root; it is reachable only through getRoot.
 */
package com.lanbetia.musicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.view.PlayPauseView;

public final class PlayBackControlsBinding implements ViewBinding {
  /**
   * Returned by getRoot and supplied only by the cast in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView albumArt;

  @NonNull
  public final TextView artist;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView extraInfo;

  @NonNull
  public final PlayPauseView playPause;

  @NonNull
  public final TextView title;

  private PlayBackControlsBinding(@NonNull RelativeLayout rootView, @NonNull ImageView albumArt,
      @NonNull TextView artist, @NonNull LinearLayout content, @NonNull TextView extraInfo,
      @NonNull PlayPauseView playPause, @NonNull TextView title) {
    this.rootView = rootView;
    this.albumArt = albumArt;
    this.artist = artist;
    this.content = content;
    this.extraInfo = extraInfo;
    this.playPause = playPause;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayBackControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and attachToParent false, so the caller must add the
    // returned root to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayBackControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.play_back_controls, parent, false);
    // A true flag with a null parent reaches addView on null and throws NullPointerException, so
    // callers that attach must pass the container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayBackControlsBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource ID for the error message.
    int id;
    missingId: {
      id = R.id.album_art;
      ImageView albumArt = rootView.findViewById(id);
      if (albumArt == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = rootView.findViewById(id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.extra_info;
      TextView extraInfo = rootView.findViewById(id);
      if (extraInfo == null) {
        break missingId;
      }

      id = R.id.play_pause;
      PlayPauseView playPause = rootView.findViewById(id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // All six views were found at this point; the cast throws ClassCastException if the root
      // handed to bind is not a RelativeLayout.
      return new PlayBackControlsBinding((RelativeLayout) rootView, albumArt, artist, content,
          extraInfo, playPause, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
