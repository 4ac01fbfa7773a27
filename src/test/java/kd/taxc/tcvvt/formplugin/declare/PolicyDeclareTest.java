/*
 * Runs the older declaration flow from JSON scripts through Runner and checks both the emitted
 * events and the status stored on tcvvt_policy_confirm. One run overload plays a whole example
 * file; the other builds a script with an inline open and actions whose data is given as the path
 * examples/policy-data.json. status() reads back the stored status of one org's policy record.
 */
package kd.taxc.tcvvt.formplugin.declare;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The older declaration flow (K1-K4) through the host stand-in: the workbench tcvvt_declare_main,
 * its policy page tcvvt_policy_confirm, the declaration selection tcvvt_declare and the roster page
 * tcvvt_mc_declare. Org 100 heads group book 61 with orgs 200 and 300 below it.
 */
public class PolicyDeclareTest {

    private static List<JSONObject> run(String file) throws Exception {
        return Runner.run(JSON.parseObject(FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8)));
    }

    private static List<JSONObject> run(String open, String actions) throws Exception {
        // Here the data is passed as a path string inside the script rather than as parsed
        // content.
        return Runner.run(JSON.parseObject("{\"data\": \"examples/policy-data.json\", \"open\": " + open + ", \"do\": " + actions + "}"));
    }

    private static List<String> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).map(o -> o.getString(kind)).collect(Collectors.toList());
    }

    private static String status(long org) {
        // queryOne's result is dereferenced directly, so a missing record throws.
        return QueryServiceHelper.queryOne("tcvvt_policy_confirm", "status", new QFilter[] {new QFilter("orgid", "=", org)})
            .getString("status");
    }

    @Test
    public void anOrgAndPeriodChosenOnThePolicyPageStepToTheDeclarationPage() throws Exception {
        List<JSONObject> out = run("examples/policy-declare.json");
        // Seven forms in this exact order; the declaration page tctb_declare is shown three times.
        assertEquals("[tcvvt_policy_confirm, tcvvt_declare, tctb_declare, tctb_declare, tcvvt_policy_confirm, tcvvt_declare, tctb_declare]",
            all(out, "showForm").toString());
        JSONObject declare = out.stream().filter(o -> "tctb_declare".equals(o.getString("showForm"))).findFirst().get().getJSONObject("params");
        // The first declaration page gets org 100, the whole year 2024 and refresh true.
        assertEquals("100/2024-01-01/2024-12-31/true", declare.getString("orgid") + "/" + declare.getString("skssqq") + "/"
            + declare.getString("skssqz") + "/" + declare.getString("refresh"));
        // After the flow, org 100's policy status is "2".
        assertEquals("2", status(100L));
    }

    @Test
    public void withoutAnOrgThePolicyIsNotSavedAndTheFlowStaysOnStepOne() throws Exception {
        List<JSONObject> out = run("examples/policy-declare-refusals.json");
        // The failed save comes first, then the missing orgid message.
        assertEquals("[保存失败。, 请填写“orgid”。]", all(out, "error").toString());
        // Only the first pass reaches the declaration page.
        assertEquals("[tcvvt_policy_confirm, tcvvt_declare, tctb_declare]", all(out, "showForm").toString());
    }

    @Test
    public void theSelectionOpensThePageItsChoiceNamesAndTheRosterOpensAGroupOrgsPage() throws Exception {
        List<JSONObject> out = run("examples/declare-select.json");
        // Forms shown from the workbench itself are left out, so the indexes below count only the
        // pages opened by the selection and roster.
        List<JSONObject> shown = out.stream().filter(o -> o.containsKey("showForm") && !"tcvvt_declare_main".equals(o.getString("from")))
            .collect(Collectors.toList());
        assertEquals("[tctb_declare, tctb_declare, tcvvt_mc_declare, tctb_declare, tctb_declare]",
            shown.stream().map(o -> o.getString("showForm")).collect(Collectors.toList()).toString());
        // The second page shown gets a sheet name starting with the consolidated balance sheet.
        assertTrue(shown.get(1).getJSONObject("params").getString("sheetname").startsWith("合并资产负债表"));
        JSONObject group = shown.get(3).getJSONObject("params");
        // The fourth page is for group org 300 in group 61 with submittedType 3.
        assertEquals("300/61/3", group.getString("grouporgid") + "/" + group.getString("groupid") + "/" + group.getString("submittedType"));
        // The roster's params no longer follow the selection back to the local statements.
        JSONObject local = shown.get(4).getJSONObject("params");
        // The fifth page lists the four local statements and carries no submittedType or group id.
        assertEquals("资产负债表,利润表,现金流量表,所有者权益变动表/null/null", local.getString("sheetname") + "/"
            + local.getString("submittedType") + "/" + local.getString("groupid"));
        // Exactly one comboItems event, offering three values.
        assertEquals("[[\"bjcwbb\",\"hbcwbb\",\"jtmcbs\"]]",
            JSON.toJSONString(out.stream().filter(o -> o.containsKey("comboItems")).map(o -> o.get("values")).collect(Collectors.toList())));
        JSONObject tree = out.stream().filter(o -> o.containsKey("customData")).findFirst().get().getJSONObject("data");
        // The roster tree selects org 100, and its first node has two children.
        assertEquals("100", tree.getString("selected"));
        assertEquals(2, tree.getJSONArray("treeData").getJSONObject(0).getJSONArray("children").size());
    }

    @Test
    public void theRosterPageOfAnOrgWithoutAConfirmedPolicySaysSo() throws Exception {
        // Org 200's roster page is opened straight away, with no actions.
        List<JSONObject> out = run("{\"form\": \"tcvvt_mc_declare\", \"kind\": \"form\", \"params\": {\"orgid\": \"200\", "
            + "\"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-12-31\"}}", "[]");
        assertEquals("[政策确认未完成。]", all(out, "error").toString());
        assertEquals(0, all(out, "customData").size());
    }

    @Test
    public void thePolicyPageRefusesPeriodsThatAreNotWholeAndSavesItsStatus() throws Exception {
        List<JSONObject> out = run("examples/policy.json");
        // Two tips for periods that are not whole and two for periods spanning years, in that
        // order.
        assertEquals("[所属期不合法，必须为整年、季或月。, 所属期不合法，必须为整年、季或月。, 所属期起和所属期止必须在同一年。, 所属期起和所属期止必须在同一年。]",
            all(out, "tip").toString());
        assertEquals("[保存成功。]", all(out, "success").toString());
        // Org 300's saved policy status is "1".
        assertEquals("1", status(300L));
    }
}
