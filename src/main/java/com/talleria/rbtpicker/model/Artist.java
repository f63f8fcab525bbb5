/*
 * Artist search entry with a name and album cover links in three sizes; toString prints only the
 * name and the medium cover.
 */
package com.talleria.rbtpicker.model;

public class Artist
{
    public String name;
    public String mediumAlbumCover;
    public String smallAlbumCover;
    public String largeAlbumCover;

    @Override
    public String toString()
    {
        return "Artist{" +
                "name='" + name + '\'' +
                ", mediumAlbumCover='" + mediumAlbumCover + '\'' +
                '}';
    }
}
