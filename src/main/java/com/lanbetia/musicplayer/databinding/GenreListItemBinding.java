/*
 * Holds typed references to the genre list item's views so callers avoid repeated lookups. Either
 * inflate overload produces the root view and passes it to bind. bind finds each required child by
 * resource ID in a fixed order and builds the instance through the private constructor. bind can
 * also be called directly on a view inflated elsewhere.
 */
package com.lanbetia.musicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanbetia.musicplayer.R;

public final class GenreListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView image;

  /**
   * Not looked up by ID: bind stores the root view itself here, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final TextView title;

  private GenreListItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView description,
      @NonNull ImageView image, @NonNull RelativeLayout parent, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
    this.parent = parent;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GenreListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GenreListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the item's own root rather than the parent, while a
    // non-null parent still supplies layout params for it; attaching is done separately below.
    View root = inflater.inflate(R.layout.genre_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GenreListItemBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource ID for the error message.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // The cast runs after the description and image checks, so a root that is not a
      // RelativeLayout throws ClassCastException only once those two are found.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new GenreListItemBinding((RelativeLayout) rootView, description, image, parent,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
