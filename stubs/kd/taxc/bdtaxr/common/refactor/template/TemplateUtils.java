// Tax base module stand-in: template services. The report data a template keeps for a declaration
// is the tax base module's: deleting it records the call.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;
import java.util.Map;

import host.Host;

public class TemplateUtils {
    public static void deleteReport(Long orgId, String templateType, Date skssqq, Date skssqz,
        Map<String, Object> extendParams) {
        Host.emit("service", "bdtaxr/TemplateUtils.deleteReport", "org", orgId, "type", templateType,
            "skssqq", skssqq, "skssqz", skssqz);
    }
}
