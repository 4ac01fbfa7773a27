// Tax base module stand-in: a page cache value read as JSON.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IPageCache;

public class TreeUtils {
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        return kd.taxc.bdtaxr.common.util.tree.TreeUtils.getCache(cache, key, type);
    }
}
