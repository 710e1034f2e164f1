/*
 * Shows genre media items as list rows with title, subtitle and artwork, and opens a genre screen
 * when a row is tapped. The adapter keeps its own list of items, filled by the constructor and
 * replaced by setItems, which then asks the list to redraw. getView inflates a new row or reuses a
 * recycled one through the ViewHolder stored in its tag, then binds text and an image. When an
 * item has no icon, the image falls back to a default bitmap decoded once in the constructor. A
 * tap stores or clears the "saved_image" bitmap through StoreImage, then starts GenreSongsActivity
 * with a shared-element transition on the row image.
 */
package com.lanbetia.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.GenreSongsActivity;
import com.lanbetia.musicplayer.java.StoreImage;
import com.lanbetia.musicplayer.util.MusicUtils;

import java.util.ArrayList;

public class GenresAdapter extends BaseAdapter{
    /**
     * A separate list from the caller's: adding or removing entries in the caller's list shows up
     * here only after setItems is called with it.
     */
    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    Context context;
    /**
     * Decoded once per adapter and reused for every row that has no icon bitmap; it is also passed
     * to MusicUtils.resizeBitmap together with real artwork.
     */
    private final Bitmap mDefaultAlbumIcon;

    public GenresAdapter(Context context,ArrayList<MediaBrowserCompat.MediaItem>items){
        this.context = context;
        Resources res = context.getResources();
        mDefaultAlbumIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_default_art);
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items==null?0:items.size();

    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the ID, so an ID points to a different item once setItems
        // reorders or replaces the list.
        return i;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        View rowView;
        final GenresAdapter.ViewHolder holder;

        // A null view means there is no recycled row. Inflating with attachToRoot false lets the
        // ListView attach the row itself, and the tag keeps the holder so reused rows skip
        // findViewById.
        if (view == null) {
            // Get new views if not available for reuse
            holder = new GenresAdapter.ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.fragment_genres_item, viewGroup,false);

            // Initialize the elements in layout and store them inside the ViewHolder Object
            holder.subtitle = rowView.findViewById(R.id.description);
            holder.title = rowView.findViewById(R.id.title);
            holder.image = rowView.findViewById(R.id.image);
            rowView.setTag(holder);
        } else {    // Reuse the cached views
            holder = (ViewHolder) view.getTag();
            rowView = view;
        }

        holder.subtitle.setText(items.get(i).getDescription().getSubtitle());
        holder.title.setText(items.get(i).getDescription().getTitle());


        // With no icon bitmap the row shows the shared default; otherwise the art goes through
        // MusicUtils.resizeBitmap first.
        Bitmap art = items.get(i).getDescription().getIconBitmap();
        if(art == null) {
            holder.image.setImageBitmap(mDefaultAlbumIcon);
        } else {
            holder.image.setImageBitmap(MusicUtils.resizeBitmap(art,mDefaultAlbumIcon));
        }

        // Kept in a final local so the click listener can pass it as the shared element of the
        // transition.
        final ImageView imageView =holder.image;
        // A new listener replaces the row's old one on every bind. It captures i, so a recycled
        // row always opens the item it currently shows.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,GenreSongsActivity.class);
                intent.putExtra("__PARENT_ITEM", items.get(i).getDescription().getMediaId());
                 intent.putExtra("title",items.get(i).getDescription().getTitle());
                Bitmap art = items.get(i).getDescription().getIconBitmap();
                // The key "saved_image" is fixed, so it is deleted when this genre has no art.
                // Without that, an image saved by an earlier tap would stay under the key.
                if (art != null) {
                    StoreImage.getInstance().saveBitmap("saved_image", context, art);

                } else {
                    StoreImage.getInstance().deleteBitmap("saved_image", context);
                }
                // The cast means the adapter must be built with an Activity context, or a tap
                // throws ClassCastException. The transition name comes from
                // R.string.album_transition.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity) context,
                        imageView,
                        context.getString(R.string.album_transition)
                );
                context.startActivity(intent, options.toBundle());

            }
        });
        return rowView;

    }
    /**
     * Clears before adding, so passing the adapter's own items list would empty it.
     * notifyDataSetChanged makes the ListView rebind its visible rows.
     */
    public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    // View lookup cache for Genre
    static class ViewHolder {
        TextView subtitle;
        TextView title;
        ImageView image;

    }
}
