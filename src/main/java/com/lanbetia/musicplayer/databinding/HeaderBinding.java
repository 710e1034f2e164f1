/*
 * Binds the header layout's image and text views, plus its LinearLayout root, to final fields. The
 * inflate overloads create the root and hand it to bind. bind looks up the two children by ID and
 * reports the first absent one with a NullPointerException naming its resource; otherwise it calls
 * the private constructor.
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
import androidx.viewbinding.ViewBinding;

import com.lanbetia.musicplayer.R;

public final class HeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView image;

  /**
   * Same object as rootView: bind fills it by casting the root, not by an ID lookup, so a root
   * that is not a LinearLayout throws ClassCastException.
   */
  @NonNull
  public final LinearLayout linearlayout;

  @NonNull
  public final TextView text;

  private HeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView image,
      @NonNull LinearLayout linearlayout, @NonNull TextView text) {
    this.rootView = rootView;
    this.image = image;
    this.linearlayout = linearlayout;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.header, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it; the
    // one-argument overload always passes false, so its view comes back detached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource ID for the error message.
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      LinearLayout linearlayout = (LinearLayout) rootView;

      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new HeaderBinding((LinearLayout) rootView, image, linearlayout, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
