/*
 * Shows the current play queue as rows with title, subtitle, formatted duration and artwork.
 * Tapping the artwork, title or artist plays that entry through the activity's media controller.
 * The overflow button opens a menu for song info, share, set as ringtone, remove and play next.
 * Remove and play next change QueueManager's queue and this adapter's list, then call
 * nowPlayingHandler.songListVisible. Row positions are compared with QueueManager.getCurrentIndex,
 * so the list must keep the same order as QueueManager's queue.
 */
package com.lanbetia.musicplayer.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.java.MediaIDHelper;
import com.lanbetia.musicplayer.java.NowPlayingHandler;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.util.MusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CurrentSongListAdapter extends RecyclerView.Adapter<CurrentSongListAdapter.ViewHolder> {

    private final Bitmap mDefaultAlbumIcon;
    /**
     * Local copy of the queue. It is edited by remove and rebuilt from QueueManager by play next,
     * and its indexes are treated as queue indexes.
     */
    private List<MediaSessionCompat.QueueItem> items = new ArrayList<>();
    private Activity activity;
    /**
     * Called after a remove or play-next so the now-playing screen can refresh its song list.
     */
    private NowPlayingHandler nowPlayingHandler = null;

    public CurrentSongListAdapter(Activity activity, List<MediaSessionCompat.QueueItem> items, NowPlayingHandler nowPlayingHandler) {
        this.activity = activity;
        this.nowPlayingHandler = nowPlayingHandler;
        this.items.addAll(items);
        mDefaultAlbumIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_default_art);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.current_song_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(items.get(position).getDescription().getTitle());
        holder.artist.setText(items.get(position).getDescription().getSubtitle());
        holder.duration.setText(getDuration(items.get(position)));
        // A null icon shows the decoded default art; otherwise the icon is passed to resizeBitmap
        // together with the default.
        Bitmap bitmap = items.get(position).getDescription().getIconBitmap();
        if(bitmap==null) {
            holder.artwork.setImageBitmap(mDefaultAlbumIcon);
        } else {
            holder.artwork.setImageBitmap(MusicUtils.resizeBitmap(bitmap, mDefaultAlbumIcon));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<MediaSessionCompat.QueueItem> queueItems) {
        this.items.clear();
        this.items.addAll(queueItems);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, artist, duration;
        ImageView artwork, overflow;

        public ViewHolder(final View view) {
            super(view);
            artist = view.findViewById(R.id.artist);
            title = view.findViewById(R.id.title);
            artwork = view.findViewById(R.id.artwork);
            duration = view.findViewById(R.id.duration);
            overflow = view.findViewById(R.id.overflow);
            // Listeners are set once per holder, so each reads the row's position at click time.
            // Artwork, title and artist all start playback of that row.
            artwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // NO_POSITION is returned while the holder's item is being removed or layout
                    // is pending. Such clicks are dropped so no stale index reaches items.get.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    playAudio(position);
                }
            });

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    playAudio(position);
                }
            });

            artist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    playAudio(position);
                }
            });

            // The overflow view itself is passed on as the popup's anchor.
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    openOverflow(v, position);
                }
            });
        }
    }

    /**
     * The activity must already have a MediaControllerCompat attached, or getMediaController
     * returns null. The row's index goes into the metadata bundle along with the item.
     */
    private void playAudio(int position) {
        MediaControllerCompat.getMediaController(activity).getTransportControls().playFromUri(
                items.get(position).getDescription().getMediaUri(),
                MusicUtils.getMetadataBundle(items.get(position), position)
        );
    }

    /**
     * The duration is stored in milliseconds in the description's extras and is shown as whole
     * seconds. For example, 215000 ms becomes 215 s, which formats as "03:35". When the extras are
     * null, the exception is caught and an empty string is shown; when the key is missing, getLong
     * gives 0 and "00:00" is shown.
     */
    private String getDuration(MediaSessionCompat.QueueItem playingItem) {
        String duration = "";
        try {
            duration = DateUtils.formatElapsedTime(playingItem.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000L);
        } catch (Exception e) {
            // Ignore
        }
        return duration;
    }

    /**
     * The position is captured when the menu opens, and each menu action uses that index.
     */
    private void openOverflow(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(R.menu.current_list_songs, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.song_info:
                        songDetails(position);
                        return true;
                    case R.id.share:
                        shareSong(position);
                        return true;
                    case R.id.ringtone:
                        setAsRingtone(position);
                        return true;
                    case R.id.remove:
                        removeSongFromQueue(position);
                        return true;
                    case R.id.next:
                        playNext(position);
                        return true;
                    default:
                        return onMenuItemClick(menuItem);
                }
            }
        });
        popupMenu.show();
    }


    /**
     * The song at the current queue index is refused with an error toast. Other songs are removed
     * from QueueManager by media ID and then from the local list at the same index.
     * notifyItemRemoved animates the removal, and notifyItemRangeChanged rebinds the rows that
     * moved up.
     */
    private void removeSongFromQueue(int position) {
        if (position == QueueManager.getCurrentIndex()) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        QueueManager.removeSongFromQueue(items.get(position).getDescription().getMediaId());
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
        nowPlayingHandler.songListVisible();
    }


    /**
     * The song now playing cannot be moved and gets an error toast. The insert index is the slot
     * right after the playing song once the picked entry is removed. With the current song at 3,
     * picking 5 gives 4, since the earlier entries are untouched. Picking 1 leaves 3, because
     * removing an earlier entry moves the current song down to 2, so 3 is again the next slot.
     */
    private void playNext(int position) {
        if (position == QueueManager.getCurrentIndex()) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        int currentIndex = QueueManager.getCurrentIndex();
        if (position > currentIndex)
            currentIndex += 1;
        // The item is kept before removal so it can be re-added at the new index.
        MediaSessionCompat.QueueItem itemPlayNext = items.get(position);
        QueueManager.removeSongFromQueue(items.get(position).getDescription().getMediaId());
        QueueManager.addToQueue(itemPlayNext, currentIndex);
        // The local list is rebuilt from QueueManager's queue instead of being edited by hand, so
        // its order matches the queue exactly; every row is then redrawn.
        items.clear();
        items.addAll(QueueManager.getQueueItems());
        notifyDataSetChanged();
        nowPlayingHandler.songListVisible();
    }


    /**
     * Builds a text dialog with title, artist, file path, duration and file size. The size is read
     * from the file at the media URI's path; a missing file gives length 0 and shows "0 KB". The
     * title, subtitle and extras must be non-null, or toString and getLong throw.
     */
    private void songDetails(final int position) {
        MediaSessionCompat.QueueItem mediaItem = items.get(position);
        Uri uri = mediaItem.getDescription().getMediaUri();
        File file = new File(uri.getPath());
        // Despite its name, bytes holds kilobytes.
        final long bytes = file.length() / 1024;
        String title = mediaItem.getDescription().getTitle().toString();
        String artist = mediaItem.getDescription().getSubtitle().toString();
        long duration = mediaItem.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        StringBuilder message = new StringBuilder();
        message.append("\n").append(activity.getString(R.string.title)).append(" : ").append(title).append("\n").append("\n")
                .append(activity.getString(R.string.artist)).append(" : ").append(artist).append("\n").append("\n")
                .append(activity.getString(R.string.path)).append(" : ").append(file.getAbsolutePath()).append("\n").append("\n")
                .append(activity.getString(R.string.duration)).append(" : ").append(DateUtils.formatElapsedTime(duration / 1000L)).append("\n").append("\n")
                .append(activity.getString(R.string.size)).append(" : ");
        // From 1024 KB upward, the size is shown in whole MB by integer division. For example,
        // 5500000 bytes is 5371 KB, which is shown as 5 MB; anything smaller stays in KB.
        if (bytes >= 1024)
            message.append(bytes / 1024).append(" MB");
        else
            message.append(bytes).append(" KB");
        message.append("\n").append("\n");
        TextView textView = new TextView(activity);
        textView.setPadding(20, 20, 20, 20);
        textView.setText(message.toString());
        new AlertDialog.Builder(activity).setView(textView).show();
    }

    /**
     * The file is shared through a FileProvider content URI under the app's authority rather than
     * as a file path. FileProvider throws IllegalArgumentException when the file lies outside its
     * configured paths; that case is only logged, and no chooser opens.
     */
    private void shareSong(final int position) {
         try {
            Intent shareIntent =
                    new Intent(Intent.ACTION_SEND).setType("audio/*");

            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                            this.activity,
                            "com.lanbetia.musicplayer.fileprovider",
                            new File(items.get(position).getDescription().getMediaUri().getPath()))
            );

            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_via)));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android M on, writing system settings needs the user's explicit grant. Without it, a
     * dialog offers to open the system screen for this package, and the ringtone is not set, so
     * the user must pick the action again after granting.
     */
    private void setAsRingtone(final int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            new AlertDialog.Builder(activity, R.style.AppDialogTheme)
                    .setTitle(R.string.dialog_title_set_ringtone)
                    .setMessage(R.string.dialog_message_set_ringtone)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else {
            // As in SongAdapter: the song is flagged as ringtone and alarm, then made the ringtone.
            long id = Long.parseLong(MediaIDHelper.extractMusicIDFromMediaID(items.get(position).getDescription().getMediaId()));
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");
            activity.getContentResolver().update(songUri, values, null, null);
            Settings.System.putString(activity.getContentResolver(), Settings.System.RINGTONE, songUri.toString());
        }
    }
}
