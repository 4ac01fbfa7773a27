// Host stand-in: the size and timeout a local cache is made with; the stand-in's caches keep
// everything for the run.
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize;
    private int timeout;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
