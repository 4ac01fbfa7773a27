/*
 * Loads the subject records of the tcvvt_clique_account entity for one org number and year code
 * and caches them in a local memory cache named tcvvt_subject. Each org/year pair is one cache
 * entry under the key "orgNumber_nddm", holding a map from "orgNumber_nddm_subjectNumber" to the
 * record. querySubjects fills that entry on a miss, querySubject reads single records through it,
 * and the removeCache methods drop entries so the next query reloads them from loadFromCache.
 */
package kd.taxc.tcvvt.business.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.business.SubjectQueryService;

import org.apache.commons.collections4.CollectionUtils;

public class SubjectQueryServiceImpl implements SubjectQueryService {

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance hands out
     * this one shared object.
     */
    private static SubjectQueryServiceImpl singleton = new SubjectQueryServiceImpl();
    
    private SubjectQueryServiceImpl() {
    
    }

    public static SubjectQueryServiceImpl getInstance() {

        return singleton;
    }
    
    @Override
    public Map<String, DynamicObject> querySubjects(String orgNumber,String nddm) {
        // 查询指定主体、指定年份的科目信息，key为"主体编码_年份_科目编码"
        String key = orgNumber + "_" + nddm;

        // A null result means nothing is cached for this org/year yet, for example key
        // "1001_2023".
        Map<String, DynamicObject> resMap = (Map<String, DynamicObject>) getLocalMemoryCache().get(key);
        if(null == resMap){
            Map<String, DynamicObject> tempMap = new HashMap<>();
            QFilter accountFilter = new QFilter("org.number","=",orgNumber).and("nd_dm","=",nddm );
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("tcvvt_clique_account",
                    "id,org_id,number,year",
                    new QFilter[] {accountFilter});
            // The loader's own map keys are ignored; each record is re-keyed by its subject
            // number, so org 1001, year 2023 and subject 6001 gives "1001_2023_6001". If two
            // records share a number, the later one wins.
            result.forEach((k,v) ->{
                tempMap.put(key + "_"+v.getString("number"),v);
            });
            getLocalMemoryCache().put(key,tempMap);
            return tempMap;
        }
        return resMap;
    }

    @Override
    public DynamicObject querySubject(String orgNumber, String nddm,String number) {
        // Goes through the singleton, so a cold cache is filled here first.
        Map<String, DynamicObject> map = getInstance().querySubjects(orgNumber, nddm);
        // The filled map holds only keys with a subject-number suffix, so whenever no entry sits
        // under the bare org/year key, the records are loaded again, merged into the map and the
        // map is cached again.
        if (!map.containsKey(orgNumber + "_" +nddm)){
            QFilter accountFilter = new QFilter("org.number","=",orgNumber).and("nd_dm","=",nddm );
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("tcvvt_clique_account",
                    "id,org_id,number,year",
                    new QFilter[] {accountFilter});
            result.forEach((k,v) ->{
                map.put(orgNumber + "_" +nddm +"_"+ v.getString("number"),v);
            });
            getLocalMemoryCache().put(orgNumber + "_" +nddm,map);
        }
        String key = orgNumber + "_" + nddm + "_" + number;
        // Returns null when the subject number has no record for that org and year.
        return map.get(key);
    }

    @Override
    public void removeCache(String orgNumber,String nddm,String number) {
        String key = orgNumber + "_" + nddm;
        // The number argument is not part of the key, so this evicts every subject of the org/year
        // pair; all of them reload on the next query.
        getLocalMemoryCache().remove(new String[] {key});
    }

    @Override
    public void removeCache(List<String> keys) {
        // Null or empty lists are ignored; each key must be an "orgNumber_nddm" string to match an
        // entry.
        if(CollectionUtils.isNotEmpty(keys)){
            getLocalMemoryCache().remove(keys.toArray(new String[keys.size()]));
        }
    }

    /**
     * Builds a new config on each call (at most 500000 items, timeout 3600) and asks the common
     * cache factory for the cache with this region and type name.
     */
    public  LocalMemoryCache getLocalMemoryCache(){
        CacheConfigInfo  localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(500000);
        localConfig.setTimeout(3600);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("tcvvt_subject", "subjectNumber", localConfig);
    }
}
