// Tax base module stand-in: a declaration page's template.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

public class TemplateVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String templateNumber;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }
}
