package com.talleria.rbtpicker.util;

import com.talleria.rbtpicker.model.Rbt;

import java.util.List;

public class JukeBox {


    /**
     * Returns the tone after the first one whose toneId matches, wrapping from the last tone to
     * the first. With no match or an empty list, currentTone itself is returned.
     */
    public static Rbt nextSongInJukebox(Rbt currentTone, List<Rbt> allTones) {

        Rbt foundRbt;
        String songId = currentTone.toneId;
        List<Rbt> fullSong = allTones;

        for (int i = 0; i < fullSong.size(); i++) {
            if (songId.equals(fullSong.get(i).toneId)) {
                if (i == fullSong.size() - 1) {
                    foundRbt = fullSong.get(0);
                } else {
                    foundRbt = fullSong.get(i + 1);
                }
                return foundRbt;
            }
        }
        return currentTone;
    }

    public static Rbt prevSongInJukebox(Rbt currentSong, List<Rbt> allTones) {

        Rbt foundRbt;
        String songId = currentSong.toneId;
        List<Rbt> fullSong = allTones;


        // Searching from the end means duplicate ids resolve to the last match. The first tone
        // wraps to the last.
        for (int i = fullSong.size() - 1; i >= 0; i--) {
            if (songId.equals(fullSong.get(i).toneId)) {
                if (i == 0) {
                    foundRbt = fullSong.get(fullSong.size() - 1);
                } else {
                    foundRbt = fullSong.get(i - 1);
                }
                return foundRbt;
            }
        }
        return currentSong;
    }

}
