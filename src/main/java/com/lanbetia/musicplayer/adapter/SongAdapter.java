/*
 * Lists songs as rows and handles row taps plus an overflow menu of delete, details, share and
 * set-as-ringtone. The adapter keeps its own item list instead of ArrayAdapter's storage, so
 * getCount reads that list. A row tap hands the whole list to MusicUtils.changeQueue, then passes
 * the tapped item and its position to MusicActivity.onMediaItemSelected, so the context must be a
 * MusicActivity. Delete asks for confirmation, then passes the music ID taken from the media ID to
 * MusicActivity.deleteMusic. Details and share read the file at the item's media URI path; share
 * exposes it through FileProvider. The ringtone action marks the MediaStore row and writes the
 * system RINGTONE setting, first asking for WRITE_SETTINGS access on API 23 and up.
 */
package com.lanbetia.musicplayer.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.java.MediaIDHelper;
import com.lanbetia.musicplayer.java.Query;
import com.lanbetia.musicplayer.util.MusicUtils;

import java.io.File;
import java.util.ArrayList;

public class SongAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {
    /**
     * Holds the rows; super is constructed without objects, so counting and binding all go through
     * this list.
     */
    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    Context context;
    private final Bitmap mDefaultAlbumIcon;

    public SongAdapter(Context context, int resource, ArrayList<MediaBrowserCompat.MediaItem> items) {
        // resource is handed to ArrayAdapter, but getView inflates R.layout.artist_album itself.
        super(context,resource);
        this.context = context;
       this.items.addAll(items);
        Resources res = context.getResources();
        mDefaultAlbumIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_default_art);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        View rowView;
        ViewHolder holder;
        // A new row is inflated only when there is nothing to recycle; the holder in the tag saves
        // the five findViewById calls on reuse.
        if (view == null) {
            // Get new views if not available for reuse
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.artist_album, viewGroup,false);

            // Initialize the elements in layout and store them inside the ViewHolder Object
            holder.title = rowView.findViewById(R.id.title);
            holder.image = rowView.findViewById(R.id.image);
            holder.parent = rowView.findViewById(R.id.parent);
            holder.description = rowView.findViewById(R.id.description);
            holder.overflow =  rowView.findViewById(R.id.overflow);

            rowView.setTag(holder);
        } else {    // Reuse the cached views
            holder = (ViewHolder) view.getTag();
            rowView = view;
        }

        Bitmap art = items.get(i).getDescription().getIconBitmap();
        if(art == null) {
            holder.image.setImageBitmap(mDefaultAlbumIcon);
        } else {
            holder.image.setImageBitmap(MusicUtils.resizeBitmap(art,mDefaultAlbumIcon));
        }
        MediaDescriptionCompat desc = items.get(i).getDescription();
        holder.title.setText(desc.getTitle());
        holder.description.setText(desc.getSubtitle());
        // The queue is replaced with the full list before the item is selected, so playback can
        // move on to the rest of this list; i is the position in that list.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              MusicUtils.changeQueue(items);
                ((MusicActivity)context).onMediaItemSelected(items.get(i),i);

            }
        });
        // Builds a fresh PopupMenu from R.menu.song_fragment on each tap, anchored to the overflow
        // icon.
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu  = new PopupMenu(context,view);
                menu.getMenuInflater().inflate(R.menu.song_fragment,menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each handled ID returns true so the click counts as consumed; every
                        // action uses the position captured at bind time.
                        switch (menuItem.getItemId()){
                            case R.id.delete:
                                deleteSong(i);

                                return true;
                            case R.id.details:
                                songDetails(i);


                                return true;
                            case R.id.share:
                                shareSong(i);
                                return true;
                            case R.id.ringtone:
                                setAsRingtone(i);

                                return true;
                        }
                        return onMenuItemClick(menuItem);
                    }
                });
                menu.show();
            }
        });
        return rowView;

    }

    public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    // View lookup cache for songs
    static class ViewHolder {
        TextView description;
        TextView title;
        ImageView image;
        RelativeLayout parent;
        ImageView overflow;

    }
    /**
     * The dialog message uses the title at the time it opens, while the OK handler reads
     * items.get(i) again when pressed.
     */
    private void deleteSong( final int i){
        new AlertDialog.Builder(context, R.style.AppDialogTheme).setTitle(context.getString(R.string.delete_item))
                .setMessage(context.getString(
                        R.string.delete_song_desc,
                        items.get(i).getDescription().getTitle().toString()))
                .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String mediaId = items.get(i).getMediaId();
                        // Only the music ID part of the media ID is sent to
                        // MusicActivity.deleteMusic.
                        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
                        ((MusicActivity)context).deleteMusic(musicId);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).show();



    }
    private void songDetails(int p){
        MediaBrowserCompat.MediaItem mediaItem = items.get(p);
        Uri songUri = mediaItem.getDescription().getMediaUri();
        // File.length returns 0 for a missing file, so the size then shows as 0 KB.
        File file = new File(songUri.getPath());
        // Bytes become KB by integer division: 800,000 bytes gives 781 KB. Below, 5,242,880 bytes
        // gives 5120 KB, which is at least 1024, so it prints 5120/1024 = 5 MB. Truncation makes
        // 1,600,000 bytes show as 1 MB.
        long fileSize = file.length()/1024;
        String title = mediaItem.getDescription().getTitle().toString();
        String artist = mediaItem.getDescription().getSubtitle().toString();
        // Duration is stored in milliseconds and divided by 1000 for formatElapsedTime: 225000 ms
        // becomes 225 seconds, shown as 3 minutes 45.
        long duration = mediaItem.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

        StringBuilder msg = new StringBuilder();
        msg.append("\n")
                .append(context.getString(R.string.title)).append(" : ")
                .append(title).append("\n")
                .append("\n")
                .append(context.getString(R.string.artist)).append(" : ")
                .append(artist).append("\n")
                .append("\n")
                .append(context.getString(R.string.path)).append(" : ")
                .append(file.getAbsolutePath()).append("\n")
                .append("\n")
                .append(context.getString(R.string.duration)).append(" : ")
                .append(DateUtils.formatElapsedTime(duration/1000)).append("\n")
                .append("\n")
                .append(context.getString(R.string.size)).append(" : ")
                .append(fileSize< 1024 ?  fileSize+" KB": fileSize/1024+" MB").append("\n")
                .append("\n");

        TextView tv = new TextView(context);
        // setPadding takes pixels, so the visible padding changes with screen density.
        int pad = 20;
        tv.setPadding(pad,pad,pad,pad);

        tv.setText(msg.toString());

        new AlertDialog.Builder(context)
                .setView(tv)
                .show();

    }
    private void shareSong(int i){
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("audio/*");
            // The authority must match the provider declared for this app. getUriForFile throws
            // IllegalArgumentException for a file outside its configured paths, and then the catch
            // below only logs, so nothing is shared.
            Uri uri = FileProvider.getUriForFile(context,"com.lanbetia.musicplayer.fileprovider",new File(items.get(i).getDescription().getMediaUri().getPath()));

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent,context.getString(R.string.share_via)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }
    /**
     * Below API 23 the setting is written directly. From 23 on, Settings.System.canWrite must be
     * true first, or a dialog sends the user to the system screen that grants it, and the user
     * must pick the action again afterwards.
     */
    private void setAsRingtone(int i){

        // Before Marshmallow no WRITE_SETTINGS check is needed
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            ContentResolver resolver = context.getContentResolver();
            // Get current song id
            long id =getSongId(i);
            // Builds the MediaStore row URI by appending the song ID to EXTERNAL_CONTENT_URI, for
            // example ID 42 gives the external audio media URI ending in /42.
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            try {
               // Flags the track as both ringtone and alarm. An UnsupportedOperationException from
               // the update is swallowed, so the RINGTONE setting below is still attempted.
               ContentValues values = new ContentValues(2);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");

                if (songUri != null) {
                    resolver.update(songUri, values, null, null);
                }
            } catch (UnsupportedOperationException ignored) {}
            // Confirms that exactly one MediaStore row has this _ID before writing the setting;
            // zero or several rows leave the ringtone unchanged.
            Query query = new Query.Builder()
                    .uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                    .projection(new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE})
                    .selection(MediaStore.Audio.Media._ID+ "=" +getSongId(i))
                    .build();
           Cursor cursor =  createQuery(context,query);
            if (cursor != null) {
                try {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        if (songUri != null) {
                            Settings.System.putString(resolver, Settings.System.RINGTONE, songUri.toString());
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if writing the setting
                    // throws.
                    cursor.close();
                }
            }


        }else {
            // Check whether we have WRITE_SETTINGS permission.
            // !Settings.System.canWrite() will do the trick.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                new AlertDialog.Builder(context, R.style.AppDialogTheme)
                        .setTitle(R.string.dialog_title_set_ringtone)
                        .setMessage(R.string.dialog_message_set_ringtone)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app in
                                // particular.
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {

                ContentResolver resolver = context.getContentResolver();
                // Get current song id
                long id =getSongId(i);
                // From here on the same steps as the pre-API 23 branch run, now that write access
                // is confirmed.
                Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id);
                try {
                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
                    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");

                    if (songUri != null) {
                        resolver.update(songUri, values, null, null);
                    }
                } catch (UnsupportedOperationException ignored) {}

                Query query = new Query.Builder()
                        .uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                        .projection(new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE})
                        .selection(MediaStore.Audio.Media._ID+ "=" +getSongId(i))
                        .build();
                Cursor cursor = createQuery(context,query);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            if (songUri != null) {
                                Settings.System.putString(resolver, Settings.System.RINGTONE, songUri.toString());
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }
    /**
     * Forwards the Query fields straight to ContentResolver.query, which can return null, so
     * callers check for null before use.
     */
    public static Cursor createQuery(Context context, Query query) {
        return context.getContentResolver().query(query.uri, query.projection, query.selection, query.args,
                query.sort);
    }
    /**
     * Long.parseLong throws NumberFormatException if the extracted music ID is not a plain number.
     */
    long getSongId(int i){
        return Long.parseLong(MediaIDHelper.extractMusicIDFromMediaID(items.get(i).getDescription().getMediaId()));
    }
}
