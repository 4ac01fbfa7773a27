/*
 * Holds one rule line's fetch result, filled in two phases. The constructor fixes the line's
 * identity, source, filter and period values, and none of them can change later. The result values
 * fetchtype, fetchamount and reportingamount start as null and are filled afterwards through their
 * setters. Readers must therefore expect null until those setters have run, and no value is
 * checked or converted on the way in.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 取数结果明细：一条取数规则行的取数金额（tcvvt_fetch_detail），ruleid 为取数项目
 */
public class RuleFetchDetailDto {
    private Long orgid;
    private String filtercondition;
    private Long table;
    private Long amountfield;
    private String datatype;
    private String datadirection;
    private String bizname;
    private Date skssqq;
    private Date skssqz;
    private String ruleid;
    private String serialno;
    private String absolute;
    private String templateType;
    /**
     * Fixed at construction like the fields above, and it may be null because the constructor
     * checks nothing.
     */
    private BigDecimal exrate;
    /**
     * The three result fields below have no constructor parameter and stay null until their setter
     * is called.
     */
    private String fetchtype;
    private BigDecimal fetchamount;
    private BigDecimal reportingamount;

    /**
     * Stores every argument as given, with no null check or copy. The Date arguments are kept as
     * the same objects, so later changes to them show through getSkssqq and getSkssqz.
     */
    public RuleFetchDetailDto(Long orgid, String filtercondition, Long table, Long amountfield, String datatype,
                              String datadirection, String bizname, Date skssqq, Date skssqz, String ruleid,
                              String serialno, String absolute, String templateType, BigDecimal exrate) {
        this.orgid = orgid;
        this.filtercondition = filtercondition;
        this.table = table;
        this.amountfield = amountfield;
        this.datatype = datatype;
        this.datadirection = datadirection;
        this.bizname = bizname;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.ruleid = ruleid;
        this.serialno = serialno;
        this.absolute = absolute;
        this.templateType = templateType;
        this.exrate = exrate;
    }

    public Long getOrgid() {
        return orgid;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public Long getTable() {
        return table;
    }

    public Long getAmountfield() {
        return amountfield;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatadirection() {
        return datadirection;
    }

    public String getBizname() {
        return bizname;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getRuleid() {
        return ruleid;
    }

    public String getSerialno() {
        return serialno;
    }

    public String getAbsolute() {
        return absolute;
    }

    public String getTemplateType() {
        return templateType;
    }

    public BigDecimal getExrate() {
        return exrate;
    }

    public String getFetchtype() {
        return fetchtype;
    }

    /**
     * Overwrites any earlier value; nothing ties it to the summary's own fetchtype.
     */
    public void setFetchtype(String fetchtype) {
        this.fetchtype = fetchtype;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    /**
     * Overwrites any earlier amount as given, with no scale or rounding applied.
     */
    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public BigDecimal getReportingamount() {
        return reportingamount;
    }

    /**
     * Set on its own, apart from fetchamount; neither amount is derived from the other here.
     */
    public void setReportingamount(BigDecimal reportingamount) {
        this.reportingamount = reportingamount;
    }
}
