/*
 * Lists an artist's songs as rows with title, subtitle and artwork, using a default icon when a
 * song has none. Tapping a row replaces the play queue with the adapter's whole list through
 * MusicUtils.changeQueue. It then passes the chosen item and its position to the hosting
 * ArtistSongsActivity and shows that activity's playcontrols view. The hosting activity must be an
 * ArtistSongsActivity because of the casts in the click handler.
 */
package com.lanbetia.musicplayer.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.ArtistSongsActivity;
import com.lanbetia.musicplayer.util.MusicUtils;

import java.util.ArrayList;

public class ArtistSongAdapter extends RecyclerView.Adapter<ArtistSongAdapter.ViewHolder> {

    /**
     * Decoded once per adapter and reused for every row whose song has no artwork. It is also
     * handed to MusicUtils.resizeBitmap along with each real bitmap.
     */
    private final Bitmap mDefaultAlbumIcon;
    private ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    Activity activity;

    public ArtistSongAdapter(Activity activity, ArrayList<MediaBrowserCompat.MediaItem> items) {
        this.activity = activity;
        mDefaultAlbumIcon = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.ic_default_art);
        this.items.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.artist_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.subtitle.setText(items.get(position).getDescription().getSubtitle());
        holder.title.setText(items.get(position).getDescription().getTitle());
        Bitmap bitmap = items.get(position).getDescription().getIconBitmap();
        if(bitmap==null) {
            holder.image.setImageBitmap(mDefaultAlbumIcon);
        } else {
            holder.image.setImageBitmap(MusicUtils.resizeBitmap(bitmap, mDefaultAlbumIcon));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Returns the adapter's live list, not a copy; the row click hands exactly this list to
     * changeQueue.
     */
    public ArrayList<MediaBrowserCompat.MediaItem> getItems() {
        return items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder  {
        TextView subtitle,title;
        ImageView image;
        public ViewHolder(final View itemView) {
            super(itemView);
            subtitle = itemView.findViewById(R.id.description);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
            // The listener is set once per holder, so the row is found at tap time through
            // getAdapterPosition rather than fixed at bind time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is returned while the list is refreshed and layout is pending.
                    // Such taps are dropped before the queue is replaced.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The queue is set from this whole list before the selection is passed on. The
                    // position handed to onMediaItemSelected therefore refers to the same list
                    // just given to changeQueue.
                    MusicUtils.changeQueue(getItems());

                    MediaBrowserCompat.MediaItem selectedItem = items.get(getAdapterPosition());

                    ((ArtistSongsActivity)activity).onMediaItemSelected(selectedItem, getAdapterPosition());
                    ((ArtistSongsActivity)activity).playcontrols.setVisibility(View.VISIBLE);

                }
            });
        }
    }
}
