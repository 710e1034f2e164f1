/*
 * Supplies the four tabs of a ViewPager. The title list, filled in the constructor, sets both the
 * tab labels and the page count. getItem builds a new fragment for a position and keeps a
 * reference to the latest one, which the getters return. Each getter returns null until the pager
 * has asked for that position, and after a page is recreated it returns the newest instance.
 */
package com.lanbetia.musicplayer.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.fragments.AlbumFragment;
import com.lanbetia.musicplayer.fragments.ArtistFragment;
import com.lanbetia.musicplayer.fragments.GenresFragment;
import com.lanbetia.musicplayer.fragments.PlayListFragment;
import com.lanbetia.musicplayer.fragments.SongsFragment;

import java.util.ArrayList;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Order matters: index 0 to 3 must match the branches in getItem (tracks, album, artist,
     * genres).
     */
    private final ArrayList<String> title = new ArrayList<>();
    private SongsFragment songsFragment;
    private AlbumFragment albumFragment;
    private ArtistFragment artistFragment;
    private  GenresFragment genresFragment;
    private PlayListFragment playListFragment;
Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        title.add(context.getString(R.string.tracks_title));
        title.add(context.getString(R.string.sort_by_album));
        title.add(context.getString(R.string.sort_by_artist));
        title.add(context.getString(R.string.browse_genres));


    }

    /**
     * FragmentStatePagerAdapter can destroy and later ask for a page again, so this runs more than
     * once per position and each call replaces the stored reference.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            songsFragment = SongsFragment.newInstance();
            return songsFragment;

        } else if (position == 1) {
           albumFragment = AlbumFragment.newInstance();
            return albumFragment;

        } else if (position == 2) {
            artistFragment = ArtistFragment.newInstance();
            return artistFragment;

        } else {
            genresFragment = GenresFragment.newInstance();
           return genresFragment;

        }


    }

    @Override
    public int getCount() {
        return title.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return title.get(position);
    }
    /**
     * Null until getItem has run for position 1.
     */
    public AlbumFragment getAlbumFragment(){
        return albumFragment;
    }
    public ArtistFragment getArtistFragment(){
        return artistFragment ;
    }
    public  GenresFragment getGenresFragment(){
        return genresFragment;
    }
    public SongsFragment getSongsFragment(){
        return songsFragment;
    }
}
