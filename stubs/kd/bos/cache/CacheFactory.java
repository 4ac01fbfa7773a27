// Host stand-in: the host's caches.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final java.util.Map<String, LocalMemoryCache> localCaches = new java.util.HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** A named local cache, made on first use and shared by all callers of the same name. */
    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
