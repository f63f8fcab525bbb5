/*
 * Builds a new list of SongPickerItem objects from the DummySongs sample arrays on each call.
 */
package com.talleria.rbtpicker.provider;

import com.talleria.rbtpicker.model.SongPickerItem;

import java.util.ArrayList;

public class SongListProvider {


    public static final ArrayList<SongPickerItem> getSongs() {
        ArrayList<SongPickerItem> songs = new ArrayList<>();

        // The bound i <= length - 1 is the same as i < length, so every albumUrls index is visited
        // once.
        for (int i = 0; i <= DummySongs.albumUrls.length - 1; i++) {
            SongPickerItem song = new SongPickerItem(DummySongs.SingerNames[i], DummySongs.SongNames[i], DummySongs.albumUrls[i]);
            songs.add(song);
        }


        return songs;
    }

}
