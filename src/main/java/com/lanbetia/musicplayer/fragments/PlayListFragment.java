package com.lanbetia.musicplayer.fragments;

import androidx.fragment.app.Fragment;

/**
 * A page for play lists; PagerAdapter keeps a field of this type and shows no such page.
 */
public class PlayListFragment extends Fragment {
}
