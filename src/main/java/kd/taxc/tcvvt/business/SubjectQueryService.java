package kd.taxc.tcvvt.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务科目取数服务
 */
public interface SubjectQueryService {

    /**
     * 查询某纳税主体增值税模板对应的辅助核算科目
     */
    Map<String,DynamicObject> querySubjects(String org, String templateType);

    /**
     * 查询某纳税主体增值税模板对应的辅助核算科目
     */
    DynamicObject querySubject(String org, String templateType, String number);

    /**
     * 移除缓存中的科目
     */
    void removeCache(String org, String templateType, String number);

    /**
     * 移除缓存中的科目
     */
    void removeCache(List<String> keys);
}
