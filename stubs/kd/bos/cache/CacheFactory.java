// Host stand-in: the host's caches. Local caches live as long as the run's store.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import host.Store;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> localCaches = new HashMap<>();
    private Store store;

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    /** A named local cache, made on first use and shared by all callers of the same name. */
    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        if (store != Store.get()) {
            localCaches.clear();
            store = Store.get();
        }
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
    }
}
