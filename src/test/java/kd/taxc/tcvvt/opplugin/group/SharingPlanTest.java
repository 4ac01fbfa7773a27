package kd.taxc.tcvvt.opplugin.group;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/**
 * The sharing plan save checks (F5-F7) through the host stand-in, each by its example script run
 * on the plan list: plans with a duplicate project, a duplicate org, a disabled and a private rule,
 * and an org of another plan are refused; a good plan is saved twice (its own stored copy is no
 * clash).
 */
public class SharingPlanTest {

    private static final String ERRORS = "[存在取数项目相同的取数规则：R03 。, D01 存在重复的共享组织：,"
        + " 此取数规则未启用\n只有可分配规则可以共享。, B01 ：组织已配置共享方案]";

    private static void check(String script, String plan) throws Exception {
        List<JSONObject> out = Runner.run(JSON.parseObject(FileUtils.readFileToString(new File(script),
            StandardCharsets.UTF_8)));
        assertEquals(ERRORS, out.stream().filter(o -> o.containsKey("error")).map(o -> o.getString("error"))
            .collect(Collectors.toList()).toString());
        assertEquals("[20, 20]", out.stream().filter(o -> plan.equals(o.get("saved")))
            .map(o -> ((java.util.Map<?, ?>)o.get("row")).get("id")).collect(Collectors.toList()).toString());
    }

    @Test
    public void financePlans() throws Exception {
        check("examples/sharingplan.json", "tcvvt_sharingplan");
    }

    @Test
    public void largeGroupPlans() throws Exception {
        check("examples/sharingplan-qh.json", "tcvvt_qhjt_sharingplan");
    }

    @Test
    public void keyTaxSourcePlans() throws Exception {
        check("examples/sharingplan-tax.json", "tcvvt_tax_sharingplan");
    }

    @Test
    public void largeGroupPlanIsSavedOnlyForAnEnabledLargeGroupOrg() throws Exception {
        // Org 100's large-group record (id 91 in the data) enabled, disabled, and missing.
        for (Boolean enable : new Boolean[] {true, false, null}) {
            JSONObject script = script("examples/sharingplan-qh.json");
            JSONArray categories = script.getJSONObject("data").getJSONArray("bdtaxr_categoryinfo");
            categories.removeIf(c -> ((JSONObject)c).getIntValue("id") == 91);
            if (enable != null) {
                categories.add(JSON.parseObject("{\"id\": 91, \"org\": 100, \"category\": \"qhjt\","
                    + " \"categoryentryentity\": [{\"enable\": " + enable + "}]}"));
            }
            List<JSONObject> out = Runner.run(script);
            boolean enabled = Boolean.TRUE.equals(enable);
            assertEquals(enabled ? "[20, 20]" : "[]", saved(out, "tcvvt_qhjt_sharingplan"));
            assertEquals(enabled ? 0 : 2, out.stream().filter(o -> "组织必须为千户集团：".equals(o.getString("error"))).count());
        }
    }

    @Test
    public void taxPlanTakesOneProjectUnderTwoCalibers() throws Exception {
        JSONObject script = script("examples/sharingplan-tax.json");
        JSONObject data = script.getJSONObject("data");
        data.getJSONArray("bdtaxr_projectcaliber").add(JSON.parseObject("{\"id\": 2, \"number\": \"K2\", \"name\": \"Net\"}"));
        data.getJSONArray("tcvvt_tax_accessconfig").add(JSON.parseObject("{\"id\": 8, \"number\": \"R08\", \"name\": \"Rule 8\","
            + " \"org\": 100, \"accessproject\": 1, \"ruletype\": \"public\", \"enable\": \"1\", \"projectcaliber\": 2}"));
        // The good plan 20 holds rule 1 (project 1, caliber 1) and now rule 8 (project 1, caliber 2).
        data.getJSONArray("tcvvt_tax_sharingplan").getJSONObject(0).getJSONArray("ruleentity").add(JSON.parseObject("{\"rule\": 8}"));
        List<JSONObject> out = Runner.run(script);
        assertEquals(ERRORS, out.stream().filter(o -> o.containsKey("error")).map(o -> o.getString("error"))
            .collect(Collectors.toList()).toString());
        assertEquals("[20, 20]", saved(out, "tcvvt_tax_sharingplan"));
    }

    /** An example script with its data file read in, so a test can add rows. */
    private static JSONObject script(String path) throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File(script.getString("data")),
            StandardCharsets.UTF_8)));
        return script;
    }

    private static String saved(List<JSONObject> out, String plan) {
        return out.stream().filter(o -> plan.equals(o.get("saved")))
            .map(o -> ((java.util.Map<?, ?>)o.get("row")).get("id")).collect(Collectors.toList()).toString();
    }
}
