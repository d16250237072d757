/*
 * A mutable record of one cached audio entry: its source URL, local file name, status, offset and
 * downloaded flag, all in public fields.
 */
package com.renrilin.covermusicalbumoffline;

public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String url;
    public String fileName;
    public Status status;
    public int offset;
    public boolean downloaded;

    public CacheItem(String url, String fileName, Status status, int offset, boolean downloaded) {
        this.url = url;
        this.fileName = fileName;
        this.status = status;
        this.offset = offset;
        this.downloaded = downloaded;
    }

    /**
     * Uses empty strings rather than nulls, READY, an offset of 0 and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", Status.READY, 0, false);
    }
}
