/*
 * Carries the inputs of one fetch run. The constructor fixes the org, skssqq, skssqz and template
 * type, and only the access config list can be swapped afterwards. The list is stored and returned
 * as the same reference, not a copy, so a caller's changes to it show through the getter.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取数引擎入参：申报组织、属期、模板类型和参与取数的取数配置
 */
public class RuleEngineDto {
    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private String templateType;
    private List<DynamicObject> accessConfigList;

    public RuleEngineDto(Long orgId, Date skssqq, Date skssqz, String templateType, List<DynamicObject> accessConfigList) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateType = templateType;
        this.accessConfigList = accessConfigList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public List<DynamicObject> getAccessConfigList() {
        return accessConfigList;
    }

    /**
     * Replaces the list the getter returns and leaves the earlier list as it was.
     */
    public void setAccessConfigList(List<DynamicObject> accessConfigList) {
        this.accessConfigList = accessConfigList;
    }
}
