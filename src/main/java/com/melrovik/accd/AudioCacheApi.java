/*
 * Declares per-key operations on cached audio items: updating progress, status and the cached
 * flag, starting and cancelling downloads, deleting a cached file, and looking up an item, whether
 * it is tracked, and its path.
 */
package com.melrovik.accd;

// AudioCacheApi is what a bound client reaches of AudioCacheService
// through ServiceBinder.getService()
public interface AudioCacheApi {
    void updateProgress(String key, int progressPercent);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemCached(String key, boolean cached);

    void mergeAndDelete(String cacheFileName);

    void changeFile(String file);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCachedFile(String key);

    String getFilePath(String key);
}
