/*
 * Drives the three access-rule list forms through Runner by feeding it JSON scripts and inspecting
 * the event objects it returns. Each event is a JSON object identified by which key it carries
 * (opened, error, itemCancelled, tip, saved, success), so the helpers filter events by key.
 * check() plays a whole example script and asserts the outcome all three variants share. The
 * four-argument run() loads a script, merges extra rules into the data file the script names and
 * replaces its actions, so enablePairs and the copy test can build narrower scenarios on the same
 * example data.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/**
 * The rule lists (F1-F3) through the host stand-in, each by its example script: new and copy open
 * the rule form with the org, clashing private rules are not enabled together, and public enabled
 * rules are assigned to a sharing plan.
 */
public class AccessconfigTest {

    /**
     * Round-trips every output object through JSON text, so whatever type Runner returns becomes a
     * plain JSONObject that the assertions can query by key.
     */
    private static List<JSONObject> run(String script) throws Exception {
        return Runner.run(JSON.parseObject(FileUtils.readFileToString(new File(script), StandardCharsets.UTF_8)))
            .stream().map(o -> JSON.parseObject(JSON.toJSONString(o))).collect(Collectors.toList());
    }

    /**
     * Keeps the value under the given key from each event that has that key, in output order; for
     * example, kind "tip" yields the tip texts in the order they were shown.
     */
    private static List<String> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).map(o -> o.getString(kind)).collect(Collectors.toList());
    }

    private static void check(String script, String form, String plan, String clash) throws Exception {
        List<JSONObject> out = run(script);
        // Only form-kind opens of the named form count here, and the example script is expected to
        // open it exactly twice (once for new, once for copy).
        List<JSONObject> opened = out.stream().filter(o -> form.equals(o.get("opened")) && "form".equals(o.get("kind")))
            .collect(Collectors.toList());
        assertEquals(2, opened.size());
        for (JSONObject o : opened) {
            assertEquals("100", o.getJSONObject("params").getString("orgid"));
            assertEquals("public", o.getJSONObject("params").getString("ruletype"));
        }
        // Only the first error is compared, and it must be the clash message of this list's
        // variant.
        assertEquals(clash, all(out, "error").get(0));
        // Order matters: one enable is cancelled first, then two sharing-plan assignments.
        assertEquals("[tblenable, specifiedsharing, specifiedsharing]", all(out, "itemCancelled").toString());
        assertEquals("[只有可分配规则才能指定共享方案，请重新选择。, 只有可用的数据才能指定共享方案，请重新选择。]", all(out, "tip").toString());
        // findFirst().get() throws when no save of the plan happened, so a missing save fails the
        // test here.
        JSONObject saved = out.stream().filter(o -> plan.equals(o.get("saved"))).findFirst().get();
        // The saved plan must be row 26 and must list rules 1 and 2 as entries, in that order.
        assertEquals(26, saved.getJSONObject("row").getIntValue("id"));
        assertEquals("[1,2]", JSON.toJSONString(saved.getJSONObject("row").getJSONArray("ruleentity").stream()
            .map(r -> ((JSONObject)r).get("rule")).collect(Collectors.toList())));
        assertTrue(all(out, "success").contains("指定共享方案成功。"));
    }

    @Test
    public void financeRules() throws Exception {
        check("examples/accessconfig.json", "tcvvt_accessconfig", "tcvvt_sharingplan",
            "创建组织、取数项目和申报类型相同时，自用规则不允许同时启用多条，请重新选择。");
    }

    @Test
    public void largeGroupRules() throws Exception {
        check("examples/accessconfig-qh.json", "tcvvt_qh_accessconfig", "tcvvt_qhjt_sharingplan",
            "创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。");
    }

    @Test
    public void keyTaxSourceRules() throws Exception {
        check("examples/accessconfig-tax.json", "tcvvt_tax_accessconfig", "tcvvt_tax_sharingplan",
            "创建组织、取数项目和项目口径相同时，自用规则不允许同时启用多条，请修改。");
    }

    /** A list's example script with more rules in its data and other actions. */
    private static List<JSONObject> run(String script, String entity, String rules, String actions) throws Exception {
        // The script's "data" key holds a file path; the file is read here and its parsed content
        // replaces the path below, so Runner receives the data inline.
        JSONObject s = JSON.parseObject(FileUtils.readFileToString(new File(script), StandardCharsets.UTF_8));
        JSONObject data = JSON.parseObject(FileUtils.readFileToString(new File(s.getString("data")), StandardCharsets.UTF_8));
        // The data file must already hold an array under entity; the extra rules are appended
        // after the existing ones.
        data.getJSONArray(entity).addAll(JSON.parseArray(rules));
        s.put("data", data);
        // The script's own actions are dropped entirely in favour of the given ones.
        s.put("do", JSON.parseArray(actions));
        return Runner.run(s).stream().map(o -> JSON.parseObject(JSON.toJSONString(o))).collect(Collectors.toList());
    }

    /**
     * Enabled private rule 7 has org 100 and project 2. Private rules 3 (org 100, project 1) with 8
     * (org 200, project 2), and 5 with public rule 2, match it only field by field and are enabled;
     * rule 9 (org 100, project 2) clashes.
     */
    private static void enablePairs(String script, String entity, String caliber) throws Exception {
        // The string is an unclosed JSON object that each use closes with its own id, number and
        // org; with caliber "" rule 8 becomes {"ruletype": "private", "enable": "0",
        // "accessproject": 2, "id": 8, "number": "R08", "org": 200}.
        String rule = "{\"ruletype\": \"private\", \"enable\": \"0\", \"accessproject\": 2" + caliber;
        List<JSONObject> out = run(script, entity, "[" + rule + ", \"id\": 8, \"number\": \"R08\", \"org\": 200}, "
            + rule + ", \"id\": 9, \"number\": \"R09\", \"org\": 100}]",
            "[{select: [3, 8]}, {item: 'tblenable'}, {select: [5, 2]}, {item: 'tblenable'}, {select: [9]}, {item: 'tblenable'}]");
        // Of the three enable clicks only the last one, on rule 9, is cancelled, so a single
        // tblenable remains.
        assertEquals("[tblenable]", all(out, "itemCancelled").toString());
    }

    @Test
    public void largeGroupRulesClashByOrgAndProjectTogether() throws Exception {
        enablePairs("examples/accessconfig-qh.json", "tcvvt_qh_accessconfig", "");
    }

    @Test
    public void keyTaxSourceRulesClashByOrgProjectAndCaliberTogether() throws Exception {
        // Gives both added rules projectcaliber 1, so they share org, project and caliber with
        // rule 7 wherever their org matches.
        enablePairs("examples/accessconfig-tax.json", "tcvvt_tax_accessconfig", ", \"projectcaliber\": 1");
    }

    @Test
    public void largeGroupCopyOfSeveralRowsTakesNoEarlierOrg() throws Exception {
        // First copies rule 1 alone and closes the child form, then copies rules 1 and 2 together.
        List<JSONObject> out = run("examples/accessconfig-qh.json", "tcvvt_qh_accessconfig", "[]",
            "[{select: [1]}, {item: 'tblcopy'}, {op: 'copy'}, {closeChild: {}}, {select: [1, 2]}, {item: 'tblcopy'}, {op: 'copy'}]");
        // The single-row copy opens with org 100, and the two-row copy opens with a null org
        // rather than the org of the earlier copy.
        assertEquals("[100, null]", out.stream().filter(o -> o.containsKey("opened") && "form".equals(o.get("kind")))
            .map(o -> o.getJSONObject("params").getString("orgid")).collect(Collectors.toList()).toString());
    }
}
