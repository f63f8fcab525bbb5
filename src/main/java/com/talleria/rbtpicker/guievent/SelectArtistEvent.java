package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Artist;

/**
 * Carries an Artist but exposes only its name to receivers.
 */
public class SelectArtistEvent {

    private Artist artist;

    public SelectArtistEvent(Artist artist) {
        this.artist = artist;
    }

    /**
     * Reads the name on every call, so a null artist throws NullPointerException here, not in the
     * constructor.
     */
    public String getArtistName() {
        return artist.name;
    }
}
