package kd.taxc.tcvvt.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups report ids by report kind for difference checking. Each id from 1 to 46 appears in only
 * one constant here.
 */
public enum CheckReportEnum {

    /**
     * 差异核对，选择主体需要核对的报表
     */
    zcfzb("zcfzb", new ArrayList<Long>() {{
        add(1L);//资产负债表
        add(5L);//资产负债表
        add(9L);//资产负债表
        add(12L);//资产负债表
        add(16L);//资产负债表
        add(22L);//资产负债表
        add(26L);//资产负债表
        add(30L);//资产负债表
        add(33L);//资产负债表
        add(37L);//资产负债表
        add(43L);//资产负债表
    }}),
    lrb("lrb", new ArrayList<Long>() {{
        add(2L);//利润表
        add(6L);//利润表
        add(10L);//利润表
        add(13L);//利润表
        add(17L);//利润表
        add(23L);//利润表
        add(27L);//利润表
        add(31L);//利润表
        add(34L);//利润表
        add(38L);//利润表
        add(44L);//利润表
    }}),
    xjllb("xjllb", new ArrayList<Long>() {{
        add(3L);//现金流量表
        add(7L);//现金流量表
        add(11L);//现金流量表
        add(14L);//现金流量表
        add(18L);//现金流量表
        add(24L);//现金流量表
        add(28L);//现金流量表
        add(32L);//现金流量表
        add(35L);//现金流量表
        add(39L);//现金流量表
        add(45L);//现金流量表
    }}),
    syzqybdb("syzqybdb", new ArrayList<Long>() {{
        add(4L);//所有者权益变动表
        add(8L);//所有者权益变动表
        add(15L);//所有者权益变动表
        add(19L);//所有者权益变动表
        add(25L);//所有者权益变动表
        add(29L);//所有者权益变动表
        add(36L);//所有者权益变动表
        add(40L);//所有者权益变动表
        add(46L);//所有者权益变动表
    }}),
    /**
     * These two kinds have two ids each, against nine or eleven for the statement kinds above.
     */
    scjyxxb("scjyxxb", new ArrayList<Long>() {{
        add(20L);
        add(41L);
    }}),
    qykjzzfz("qykjzzfz", new ArrayList<Long>() {{
        add(21L);
        add(42L);
    }});

    private String reportName;

    private List<Long> reportIds;

    CheckReportEnum(String reportName, List<Long> reportIds) {
        this.reportName = reportName;
        this.reportIds = reportIds;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Returns the stored list itself. Enum constants are shared, so any change to it is seen by
     * every caller.
     */
    public List<Long> getReportIds() {
        return reportIds;
    }

    /**
     * Replaces the list on the single shared constant for every later caller.
     */
    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

}
