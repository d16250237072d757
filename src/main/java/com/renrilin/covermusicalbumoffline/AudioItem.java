/*
 * An immutable pair of a track's title and file path, set once and never changed.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * A track as an activity lists it: its title and the path of its audio file.
 */
final class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

    /** The list shows the title. */
    @Override
    public String toString() {
        return title;
    }
}
