/*
 * Holds one access config's summary and collects the rule-line details behind it. The constructor
 * fixes the identifying fields, and formulakey and the two amounts are set later. Details are
 * attached by adding them to the list the getter returns.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 取数结果汇总：一条取数配置的合计金额及其明细（tcvvt_fetch_summary）
 */
public class RuleFetchDto {
    private Long orgid;
    private String datasource;
    private String serialno;
    private Date skssqq;
    private Date skssqz;
    private String accessprojectid;
    private String templateType;
    private String projectcaliberid;
    private String fetchtype;
    /**
     * formulakey has no constructor parameter, so it is null until setFormulakey is called.
     */
    private String formulakey;
    private String taxlimit;
    private BigDecimal fetchamount;
    private BigDecimal reportingAmount;
    /**
     * Created empty with the object and final, so the getter never returns null and the list is
     * never replaced.
     */
    private final List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>();

    /**
     * Stores the arguments as given, with no checks.
     */
    public RuleFetchDto(Long orgid, String datasource, String serialno, Date skssqq, Date skssqz, String accessprojectid,
                        String templateType, String projectcaliberid, String fetchtype) {
        this.orgid = orgid;
        this.datasource = datasource;
        this.serialno = serialno;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.accessprojectid = accessprojectid;
        this.templateType = templateType;
        this.projectcaliberid = projectcaliberid;
        this.fetchtype = fetchtype;
    }

    public Long getOrgid() {
        return orgid;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getSerialno() {
        return serialno;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getAccessprojectid() {
        return accessprojectid;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getProjectcaliberid() {
        return projectcaliberid;
    }

    public String getFetchtype() {
        return fetchtype;
    }

    public String getFormulakey() {
        return formulakey;
    }

    public void setFormulakey(String formulakey) {
        this.formulakey = formulakey;
    }

    public String getTaxlimit() {
        return taxlimit;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    /**
     * Not computed from the detail list here, so keeping it in step with the details is up to the
     * caller.
     */
    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public BigDecimal getReportingAmount() {
        return reportingAmount;
    }

    public void setReportingAmount(BigDecimal reportingAmount) {
        this.reportingAmount = reportingAmount;
    }

    /**
     * Returns the live list rather than a copy; adding to it is how details join this summary.
     */
    public List<RuleFetchDetailDto> getRuleFetchDetailDtoList() {
        return ruleFetchDetailDtoList;
    }
}
