/*
 * Immutable, since its fields are final. Playlist's JSON stores each field under its own name,
 * leaving out a null field and reading it back as null.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * One track of a {@link Playlist}: its audio file (path or URL), title, description and type.
 */
public class PlaylistItem {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public PlaylistItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
