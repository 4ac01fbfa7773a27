// Tax base module stand-in: what a rule row hands the advanced config dialog.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.math.BigDecimal;

public class AdvanceConfDto {
    private final String advancedconfjson;
    private final String datatype;
    private final BigDecimal vatrate;
    private final BigDecimal jsbl;
    private final BigDecimal yzvatrate;
    private String convertExrateJson;

    public AdvanceConfDto(String advancedconfjson, String datatype, BigDecimal vatrate, BigDecimal jsbl,
        BigDecimal yzvatrate) {
        this.advancedconfjson = advancedconfjson;
        this.datatype = datatype;
        this.vatrate = vatrate;
        this.jsbl = jsbl;
        this.yzvatrate = yzvatrate;
    }

    public String getTableNumber() {
        return null;
    }

    public String getAdvancedconfjson() {
        return advancedconfjson;
    }

    public String getDatatype() {
        return datatype;
    }

    public BigDecimal getVatrate() {
        return vatrate;
    }

    public BigDecimal getYzvatrate() {
        return yzvatrate;
    }

    public BigDecimal getJsbl() {
        return jsbl;
    }

    public String getAdvanceconfKey() {
        return null;
    }

    public String getConvertExrateJson() {
        return convertExrateJson;
    }

    public void setConvertExrateJson(String convertExrateJson) {
        this.convertExrateJson = convertExrateJson;
    }

    public Boolean getOnlyRead() {
        return Boolean.FALSE;
    }

    public Boolean getDifferenceInvoice() {
        return Boolean.FALSE;
    }
}
