/*
 * An immutable value: every field is final and set once by the constructor, whose arguments run
 * artist, album, genre, year, description.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * A track's info: the tags read off its file, and the description from its playlist item.
 */
final class ExpandResult {
    final String artist;
    final String album;
    final String genre;
    final String year;
    final String description;

    ExpandResult(String artist, String album, String genre, String year, String description) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
        this.description = description;
    }
}
