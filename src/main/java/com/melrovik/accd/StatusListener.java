package com.melrovik.accd;

// StatusListener is told of each change of a cache item's status
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
