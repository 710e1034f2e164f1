/*
 * Collects the now-playing bottom sheet's views into seventeen final public fields: background
 * image, three text lines, start and end texts, seek and progress bars, transport buttons, a
 * PlayPauseView and a toolbar. Either inflate overload creates the RelativeLayout root and passes
 * it to bind, which checks each required ID in turn and stops at the first absent one with a
 * NullPointerException naming it. Only a fully resolved set of views reaches the private
 * constructor, so every field of a returned instance is non-null.
 */
package com.lanbetia.musicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.view.PlayPauseView;

public final class NowplayingBottomSheetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final LinearLayout controllers;

  @NonNull
  public final TextView endText;

  @NonNull
  public final TextView line1;

  @NonNull
  public final TextView line2;

  @NonNull
  public final TextView line3;

  @NonNull
  public final ImageView next;

  /**
   * Same object as rootView; bind assigns it by casting the root, so unlike relativeLayout it
   * involves no ID lookup.
   */
  @NonNull
  public final RelativeLayout pageView;

  @NonNull
  public final PlayPauseView playPausee;

  @NonNull
  public final ImageView prev;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final ImageView repeat;

  @NonNull
  public final SeekBar seekBar11;

  @NonNull
  public final ImageView shuffle;

  @NonNull
  public final TextView startText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Stores references only; all lookups and null checks happen in bind, the only caller of this
   * private constructor.
   */
  private NowplayingBottomSheetBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backgroundImage, @NonNull LinearLayout controllers,
      @NonNull TextView endText, @NonNull TextView line1, @NonNull TextView line2,
      @NonNull TextView line3, @NonNull ImageView next, @NonNull RelativeLayout pageView,
      @NonNull PlayPauseView playPausee, @NonNull ImageView prev, @NonNull ProgressBar progressBar1,
      @NonNull RelativeLayout relativeLayout, @NonNull ImageView repeat, @NonNull SeekBar seekBar11,
      @NonNull ImageView shuffle, @NonNull TextView startText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.backgroundImage = backgroundImage;
    this.controllers = controllers;
    this.endText = endText;
    this.line1 = line1;
    this.line2 = line2;
    this.line3 = line3;
    this.next = next;
    this.pageView = pageView;
    this.playPausee = playPausee;
    this.prev = prev;
    this.progressBar1 = progressBar1;
    this.relativeLayout = relativeLayout;
    this.repeat = repeat;
    this.seekBar11 = seekBar11;
    this.shuffle = shuffle;
    this.startText = startText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NowplayingBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NowplayingBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; adding the view afterwards keeps root pointing at the sheet
    // itself instead of the parent that LayoutInflater would return when attaching.
    View root = inflater.inflate(R.layout.nowplaying_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NowplayingBottomSheetBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource ID for the error message.
    int id;
    missingId: {
      // Lookups follow the order of the constructor parameters, so with several views absent the
      // message names the earliest one in this sequence; for example, a layout lacking both line2
      // and shuffle reports line2.
      id = R.id.background_image;
      ImageView backgroundImage = rootView.findViewById(id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.controllers;
      LinearLayout controllers = rootView.findViewById(id);
      if (controllers == null) {
        break missingId;
      }

      id = R.id.endText;
      TextView endText = rootView.findViewById(id);
      if (endText == null) {
        break missingId;
      }

      id = R.id.line1;
      TextView line1 = rootView.findViewById(id);
      if (line1 == null) {
        break missingId;
      }

      id = R.id.line2;
      TextView line2 = rootView.findViewById(id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.line3;
      TextView line3 = rootView.findViewById(id);
      if (line3 == null) {
        break missingId;
      }

      id = R.id.next;
      ImageView next = rootView.findViewById(id);
      if (next == null) {
        break missingId;
      }

      // The root cast sits between the next and play_pausee lookups, so a root that is not a
      // RelativeLayout throws ClassCastException only after the first seven views are found.
      RelativeLayout pageView = (RelativeLayout) rootView;

      id = R.id.play_pausee;
      // The generic return of findViewById is cast to PlayPauseView at this assignment, so a view
      // with this ID but another type fails here with ClassCastException rather than with a
      // missing-view message.
      PlayPauseView playPausee = rootView.findViewById(id);
      if (playPausee == null) {
        break missingId;
      }

      id = R.id.prev;
      ImageView prev = rootView.findViewById(id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = rootView.findViewById(id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.relative_layout;
      RelativeLayout relativeLayout = rootView.findViewById(id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.repeat;
      ImageView repeat = rootView.findViewById(id);
      if (repeat == null) {
        break missingId;
      }

      id = R.id.seekBar11;
      SeekBar seekBar11 = rootView.findViewById(id);
      if (seekBar11 == null) {
        break missingId;
      }

      id = R.id.shuffle;
      ImageView shuffle = rootView.findViewById(id);
      if (shuffle == null) {
        break missingId;
      }

      id = R.id.startText;
      TextView startText = rootView.findViewById(id);
      if (startText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument; it is the same object already
      // held in pageView.
      return new NowplayingBottomSheetBinding((RelativeLayout) rootView, backgroundImage,
          controllers, endText, line1, line2, line3, next, pageView, playPausee, prev, progressBar1,
          relativeLayout, repeat, seekBar11, shuffle, startText, toolbar);
    }
    // Reached only through a break out of the labeled block; control cannot fall off the block's
    // end because the block ends with a return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
