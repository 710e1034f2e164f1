/*
 * Gives typed access to the views of the activity_music layout. inflate creates the layout without
 * attaching it and then adds it by hand. bind looks up each required view in turn, wrapping the
 * three included layouts in their own bindings. The first id that cannot be found stops binding
 * with a NullPointerException that names it.
 */
package com.lanbetia.musicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.lanbetia.musicplayer.R;

/**
 * Binds activity_music. The three includes are bound through their own layouts' bindings.
 */
public final class ActivityMusicBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot. bind casts the given view to CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Binding of the included queue sheet, built by CurrentSongsListBinding.bind on the view with id
   * current_songs_list.
   */
  @NonNull
  public final CurrentSongsListBinding currentSongsList;

  /**
   * Binding of the included now-playing sheet under id pageView.
   */
  @NonNull
  public final NowplayingBottomSheetBinding pageView;

  /**
   * Binding of the included playback controls under id play_controls.
   */
  @NonNull
  public final PlayBackControlsBinding playControls;

  @NonNull
  public final TextView splash;

  @NonNull
  public final ViewPager viewpager;

  private ActivityMusicBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CurrentSongsListBinding currentSongsList, @NonNull NowplayingBottomSheetBinding pageView,
      @NonNull PlayBackControlsBinding playControls, @NonNull TextView splash,
      @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.currentSongsList = currentSongsList;
    this.pageView = pageView;
    this.playControls = playControls;
    this.splash = splash;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so root is the layout's own root view, not the parent,
    // which bind needs to cast to CoordinatorLayout.
    View root = inflater.inflate(R.layout.activity_music, parent, false);
    if (attachToParent) {
      // Attaching is done by hand after inflating, so the returned binding still wraps the
      // layout's root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMusicBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource ID for the error message.
    int id;
    // The label shares its name with the String declared after the block; Java keeps labels and
    // variables apart, and break jumps straight to building the error message.
    missingId: {
      id = R.id.current_songs_list;
      View currentSongsList = rootView.findViewById(id);
      if (currentSongsList == null) {
        break missingId;
      }
      // The sub-binding is built right away; its own bind throws if a view inside the included
      // layout is missing.
      CurrentSongsListBinding binding_currentSongsList = CurrentSongsListBinding.bind(currentSongsList);

      id = R.id.pageView;
      View pageView = rootView.findViewById(id);
      if (pageView == null) {
        break missingId;
      }
      NowplayingBottomSheetBinding binding_pageView = NowplayingBottomSheetBinding.bind(pageView);

      id = R.id.play_controls;
      View playControls = rootView.findViewById(id);
      if (playControls == null) {
        break missingId;
      }
      PlayBackControlsBinding binding_playControls = PlayBackControlsBinding.bind(playControls);

      id = R.id.splash;
      TextView splash = rootView.findViewById(id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = rootView.findViewById(id);
      if (viewpager == null) {
        break missingId;
      }

      return new ActivityMusicBinding((CoordinatorLayout) rootView, binding_currentSongsList,
          binding_pageView, binding_playControls, splash, viewpager);
    }
    // The resource name, rather than the raw integer, makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
