// Tax base module stand-in: what a declaration page is asked to show: the declaration's id, org,
// template and period, the operation, and business values (cell keys and parameters to values).
package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    private String templateType;
    private Long templateId;
    private String skssqq;
    private String skssqz;
    private String operation;
    private boolean refresh;
    private String sheetName;
    private String billNo;
    private Map<String, String> businessMap = new HashMap<>();
    private Map<String, String> metaDataMap = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public Map<String, String> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, String> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }
}
