// Host stand-in: the size and timeout of a local cache (the stand-in's cache keeps everything).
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
