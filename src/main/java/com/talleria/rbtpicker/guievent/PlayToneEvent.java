package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Rbt;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts playback of one Rbt in the context of its list and title, optionally maximizing the
 * player; all fields are public and mutable, so receivers may read or change them directly.
 */
public class PlayToneEvent {
    public Rbt rbtToPlay;
    public ArrayList<Rbt> tonesInList;
    public String listTitle;
    public boolean maximizePlayer;

    public PlayToneEvent(Rbt rbt, List<Rbt> tonesInList, String listTitle) {
        // Delegates with maximizePlayer false, leaving the player at its normal size.
        this(rbt, tonesInList, listTitle, false);
    }

    public PlayToneEvent(Rbt rbt, List<Rbt> tonesInList, String listTitle, boolean maximizePlayer) {
        this.rbtToPlay = rbt;
        // Casts rather than copies: a non-ArrayList List throws ClassCastException here, null
        // passes through, and later changes to the caller's list are visible through tonesInList.
        this.tonesInList = (ArrayList) tonesInList;
        this.listTitle = listTitle;
        this.maximizePlayer = maximizePlayer;
    }

    public Rbt getRbt() {
        return rbtToPlay;
    }

    public boolean isMaximizePlayer() {
        return maximizePlayer;
    }

    public void setMaximizePlayer(boolean maximizePlayer) {
        this.maximizePlayer = maximizePlayer;
    }
}
