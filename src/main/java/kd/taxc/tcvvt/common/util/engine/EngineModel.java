/*
 * Holds the org, the period dates and the declare type a calculation runs on. Org and dates are
 * fixed by the constructor, while the declare type and page cache stay null until their setters
 * are called.
 */
package kd.taxc.tcvvt.common.util.engine;

import kd.bos.form.IPageCache;

/**
 * What the calculation engine works on: an org, a period (yyyy-MM-dd) and the declare type.
 */
public class EngineModel {

    private String orgId;
    private String startDate;
    private String endDate;
    private String declareType;
    /**
     * Marked transient, so Java serialization of the model leaves the page cache out.
     */
    private transient IPageCache pageCache;

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
