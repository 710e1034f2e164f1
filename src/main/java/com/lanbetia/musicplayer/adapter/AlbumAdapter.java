/*
 * Shows album media items as cards in a grid or list, each with title, subtitle and icon bitmap.
 * Tapping a card or its thumbnail opens AlbumSongsActivity with the album's media ID and title as
 * extras. Before the activity starts, the album's icon is written through StoreImage under the
 * fixed name "saved_image", or that entry is deleted when the album has no icon. The screen then
 * opens with a shared-element transition from the thumbnail. The adapter keeps its own copy of the
 * list, which only setItems replaces, and every replacement redraws all rows.
 */
package com.lanbetia.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.AlbumSongsActivity;
import com.lanbetia.musicplayer.java.StoreImage;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The adapter's own copy of the albums. Positions from RecyclerView index into this list, so
     * changes to the caller's list are not seen until setItems is called.
     */
    private List<MediaBrowserCompat.MediaItem> albumList;

    public class ViewHolder extends RecyclerView.ViewHolder  {
        public TextView title, count;
        public ImageView thumbnail, overflow;
        public CardView mCardView;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            count = view.findViewById(R.id.count);
            thumbnail = view.findViewById(R.id.thumbnail);
            mCardView = view.findViewById(R.id.card_view);
        }
    }


    /**
     * The entries are copied rather than the list kept, so the caller can reuse or change its list
     * without shifting the adapter's positions.
     */
    public AlbumAdapter(Activity activity, List<MediaBrowserCompat.MediaItem> albumList) {
        // The Activity is stored as a plain Context. The click handlers cast it back to Activity,
        // because makeSceneTransitionAnimation needs an Activity; taking an Activity here keeps
        // that cast from failing.
        this.mContext = activity;
        this.albumList = new ArrayList<>();
        this.albumList.addAll(albumList);
    }


    @Override
    public AlbumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_card, parent, false);

        return new AlbumAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AlbumAdapter.ViewHolder holder, final int position) {
        // The click handlers below read the icon bitmap from this item as it was bound. The media
        // ID and title are instead looked up again by the holder's adapter position at tap time.
        final MediaBrowserCompat.MediaItem album = albumList.get(position);
        holder.title.setText(album.getDescription().getTitle());
        holder.count.setText(album.getDescription().getSubtitle());

        // An album with no icon passes null here, which clears any image left in a recycled
        // holder.
        holder.thumbnail.setImageBitmap(album.getDescription().getIconBitmap());

        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION is returned while the list is refreshed and layout is pending. Such
                // taps are dropped so no stale index reaches the list.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(mContext, AlbumSongsActivity.class);
                // The album's media ID travels under the "__PARENT_ITEM" key and its title under
                // "title".
                intent.putExtra("__PARENT_ITEM", albumList.get(holder.getAdapterPosition()).getMediaId());
                intent.putExtra("title", albumList.get(holder.getAdapterPosition()).getDescription().getTitle());
                // The bitmap is stored under one fixed name rather than placed in the intent.
                // Deleting that entry when this album has no icon keeps an earlier album's image
                // from being left behind under the same name.
                Bitmap bitmap = album.getDescription().getIconBitmap();
                if (bitmap != null) {
                    StoreImage.getInstance().saveBitmap("saved_image", mContext, bitmap);

                } else {
                    StoreImage.getInstance().deleteBitmap("saved_image", mContext);
                }
                // The thumbnail is the shared element, matched by the name in
                // R.string.album_transition.
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation((Activity)mContext, holder.thumbnail, mContext.getString(R.string.album_transition));
                mContext.startActivity(intent, options.toBundle());

            }
        });

        // The thumbnail gets the same handler as the card, so a tap on the image opens the album
        // in the same way.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(mContext, AlbumSongsActivity.class);
                intent.putExtra("__PARENT_ITEM", albumList.get(holder.getAdapterPosition()).getMediaId());
                intent.putExtra("title", albumList.get(holder.getAdapterPosition()).getDescription().getTitle());
                Bitmap bitmap = album.getDescription().getIconBitmap();
                if (bitmap != null) {
                    StoreImage.getInstance().saveBitmap("saved_image", mContext, bitmap);

                } else {
                    StoreImage.getInstance().deleteBitmap("saved_image", mContext);
                }
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation((Activity)mContext, holder.thumbnail, mContext.getString(R.string.album_transition));
                mContext.startActivity(intent, options.toBundle());

            }
        });

    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the list is refilled in place,
     * and notifyDataSetChanged rebinds every row, since no per-item change is computed.
     */
    public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        if(items==null) return;
        this.albumList.clear();
        this.albumList.addAll(items);
        notifyDataSetChanged();
    }

}
