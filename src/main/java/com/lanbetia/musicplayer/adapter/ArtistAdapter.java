/*
 * Shows artist media items as cards with title, subtitle and icon bitmap. Tapping a card or its
 * thumbnail opens ArtistSongsActivity with the artist's media ID and title as extras. Before that
 * activity starts, the icon is saved through StoreImage under "saved_image", or deleted when the
 * artist has none, and a shared-element transition runs from the thumbnail. The adapter holds its
 * own copy of the list, and setItems replaces it wholesale.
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
import com.lanbetia.musicplayer.activity.ArtistSongsActivity;
import com.lanbetia.musicplayer.java.StoreImage;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The adapter's copy of the artists, indexed by RecyclerView positions; it is filled by the
     * constructor and setItems only.
     */
    private List<MediaBrowserCompat.MediaItem> artistList;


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
     * Any Context is accepted here, but the click handlers cast it to Activity for the transition,
     * so it must be an Activity or taps will throw ClassCastException.
     */
    public ArtistAdapter(Context mContext, List<MediaBrowserCompat.MediaItem> artistList) {
        this.mContext = mContext;
        this.artistList = new ArrayList<>();
        this.artistList.addAll(artistList);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The handlers below take the icon bitmap from this item as it was bound. They take the
        // media ID and title from the current adapter position.
        final MediaBrowserCompat.MediaItem artist = artistList.get(position);
        holder.title.setText(artist.getDescription().getTitle());
        holder.count.setText(artist.getDescription().getSubtitle());

        // A null icon clears the image view, so a recycled holder shows no stale artwork.
        holder.thumbnail.setImageBitmap(artist.getDescription().getIconBitmap());

        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION is returned while the list is refreshed and layout is pending. Such
                // taps are dropped so no stale index reaches the list.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                Intent intent = new Intent(mContext, ArtistSongsActivity.class);
                intent.putExtra("__PARENT_ITEM", artistList.get(holder.getAdapterPosition()).getMediaId());
                intent.putExtra("title", artistList.get(holder.getAdapterPosition()).getDescription().getTitle());
                // A fixed file name is used for the image, so deleting it when there is no icon
                // stops the previous selection's image from remaining.
                Bitmap bitmap = artist.getDescription().getIconBitmap();
                if (bitmap != null) {
                    StoreImage.getInstance().saveBitmap("saved_image", mContext, bitmap);

                } else {
                    StoreImage.getInstance().deleteBitmap("saved_image", mContext);
                }
                // This screen reuses the album transition name for its shared thumbnail.
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation((Activity)mContext, holder.thumbnail, mContext.getString(R.string.album_transition));
                mContext.startActivity(intent, options.toBundle());


            }
        });

        // The thumbnail repeats the card's handler, so either tap opens the artist screen.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                Intent intent = new Intent(mContext, ArtistSongsActivity.class);
                intent.putExtra("__PARENT_ITEM", artistList.get(holder.getAdapterPosition()).getMediaId());
                intent.putExtra("title", artistList.get(holder.getAdapterPosition()).getDescription().getTitle());
                Bitmap bitmap = artist.getDescription().getIconBitmap();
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
        return artistList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.artist_card, parent, false);

        return new ArtistAdapter.ViewHolder(itemView);
    }

    /**
     * Items must be non-null: the list is cleared first, so a null argument leaves it empty and
     * throws from addAll before notifyDataSetChanged runs.
     */
    public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        this.artistList.clear();
        this.artistList.addAll(items);
        notifyDataSetChanged();
    }

}
