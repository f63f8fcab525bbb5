/*
 * Steps to the next or previous tone in a list by matching toneId, wrapping around at either end;
 * a tone not found in the list is returned unchanged.
 */
package com.talleria.rbtpicker.util;

import com.talleria.rbtpicker.model.Rbt;

import java.util.List;

public class JukeBox {


    public static Rbt nextSongInJukebox(Rbt currentTone, List<Rbt> allTones) {

        String songId = currentTone.toneId;

        // Forward scan, so the first match wins when ids repeat; with three tones, a match at
        // index 2 wraps to index 0.
        for (int i = 0; i < allTones.size(); i++) {
            if (songId.equals(allTones.get(i).toneId)) {
                if (i == allTones.size() - 1) {
                    return allTones.get(0);
                } else {
                    return allTones.get(i + 1);
                }
            }
        }
        return currentTone;
    }

    public static Rbt prevSongInJukebox(Rbt currentSong, List<Rbt> allTones) {

        String songId = currentSong.toneId;


        // Backward scan, so the last match wins when ids repeat.
        for (int i = allTones.size() - 1; i >= 0; i--) {
            if (songId.equals(allTones.get(i).toneId)) {
                if (i == 0) {
                    return allTones.get(allTones.size() - 1);
                } else {
                    return allTones.get(i - 1);
                }
            }
        }
        return currentSong;
    }

}
