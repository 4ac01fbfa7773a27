/*
 * Hands out local in-memory caches built from one shared configuration. The two shorter overloads
 * fill in defaults and then call the three-argument version: the "taxc_region" region and a
 * timeout of 1800. The three-argument version caps each cache at 5000 items and asks the common
 * cache factory for the cache of that region and type.
 */
package kd.taxc.tcvvt.common.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 
 * 
 * @description :本地缓存工具类
 */

public class LocalMemoryCacheHelper {
	private final static String REGION = "taxc_region";

	public static LocalMemoryCache getLocalCache(String type) {
		int timeout = 1800;
		return getLocalCache(type, timeout);
	}

	public static LocalMemoryCache getLocalCache(String type, int timeout) {
		return getLocalCache(REGION, type, timeout);
	}

	public static LocalMemoryCache getLocalCache(String region, String type, int timeout) {
		CacheConfigInfo localConfig = new CacheConfigInfo();
		localConfig.setMaxItemSize(5000);// 最大缓存条数
		localConfig.setTimeout(timeout);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, localConfig);
	}

}
