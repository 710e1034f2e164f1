/*
 * Displays media items as list rows showing title, subtitle and artwork, with no click handling of
 * its own. Items are copied into the adapter's list on construction and replaced by setItems,
 * which triggers a redraw. getView reuses recycled rows through a ViewHolder tag and falls back to
 * a default bitmap, decoded once, for items without an icon. getItems hands out the adapter's own
 * live list.
 */
package com.lanbetia.musicplayer.adapter;

import android.content.Context;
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

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.util.MusicUtils;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {
    /**
     * The adapter's own list, separate from the list passed in; getItems returns this same
     * instance.
     */
    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    Context context;

    /**
     * Loaded once from ic_default_art and shared by every row that has no icon; it is also the
     * second argument to MusicUtils.resizeBitmap.
     */
    private final Bitmap mDefaultAlbumIcon;


    public ListAdapter(Context context, ArrayList<MediaBrowserCompat.MediaItem> items) {

        this.context = context;
        Resources res = context.getResources();
        mDefaultAlbumIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_default_art);
        this.items.addAll(items);

    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View rowView;
        ViewHolder holder;
        // Only a null view is inflated (from album_list_item). A recycled row already carries its
        // holder as a tag, so it is reused without more findViewById calls.
        if (view == null) {
            // Get new views if not available for reuse
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.album_list_item, viewGroup,false);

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

        // Each bind resets the image, so a recycled row never keeps the previous item's art.
        Bitmap art = items.get(i).getDescription().getIconBitmap();
        if(art == null) {
            holder.image.setImageBitmap(mDefaultAlbumIcon);
        } else {
            holder.image.setImageBitmap(MusicUtils.resizeBitmap(art,mDefaultAlbumIcon));
        }

        return rowView;

    }

    /**
     * The list is cleared before the new items are added, then the ListView is told to rebind.
     */
    public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes made through it are not shown until something
     * calls notifyDataSetChanged.
     */
    public ArrayList<MediaBrowserCompat.MediaItem> getItems() {
        return items;
    }

    // View lookup cache for Album
    private class ViewHolder {
        TextView subtitle;
        TextView title;
        ImageView image;

    }
}
