package com.melrovik.accd;

// CacheItem is one audio file tracked in an audio cache map
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    // empty returns an item that tracks nothing
    public static CacheItem empty() {
        return new CacheItem();
    }
}
