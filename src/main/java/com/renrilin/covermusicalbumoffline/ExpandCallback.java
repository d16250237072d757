/*
 * Has a single method, so a lambda can implement it.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * Receives a track's info on the UI thread; null when its file has no tags.
 */
interface ExpandCallback {
    void onExpanded(ExpandResult result);
}
