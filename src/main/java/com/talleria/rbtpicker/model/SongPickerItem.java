/*
 * Changeable item for a song picker list, holding a song title, a singer name and an icon link.
 * All three are set through the constructor and can be changed through setters.
 */
package com.talleria.rbtpicker.model;

public class SongPickerItem
{
    private String songTitle;
    private String songSingerName;
    private String iconUrl;

    public SongPickerItem(String songTitle, String songSingerName, String iconUrl)
    {
        this.songTitle = songTitle;
        this.songSingerName = songSingerName;
        this.iconUrl = iconUrl;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }
    public String getSongSingerName() {
        return songSingerName;
    }

    public void setSongSingerName(String songSingerName) {
        this.songSingerName = songSingerName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
