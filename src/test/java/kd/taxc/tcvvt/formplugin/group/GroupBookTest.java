/*
 * Tests the group plan bill tcvvt_group_book and the roll list and its card through Runner. run()
 * gives each script five permitted orgs, the form to open and the actions, then attaches
 * examples/group-data.json. PICK is a reusable action fragment that opens the org picker, clicks
 * org 100 on the right tree, selects the given ids on the left tree and presses go; PLAN opens
 * plan 61 as a bill. After a save, one test reads the plan's org rows back through
 * QueryServiceHelper.
 */
package kd.taxc.tcvvt.formplugin.group;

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
 * Group plans and roll information (G1-G4) through the host stand-in, as the runner plays the host.
 */
public class GroupBookTest {

    /**
     * %s takes the left-tree ids as quoted strings separated by commas.
     */
    private static final String PICK = "{\"item\": \"orgselect\"}, {\"treeClick\": {\"tree\": \"tree_right\", \"id\": \"100\"}},"
        + "{\"treeSelect\": {\"tree\": \"tree_left\", \"ids\": [%s]}}, {\"click\": \"btngo\"}";

    private static List<JSONObject> run(String open, String actions) throws Exception {
        JSONObject script = JSON.parseObject("{\"permOrgs\": [100, 200, 300, 400, 500], \"open\": " + open
            + ", \"do\": " + actions + "}");
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File("examples/group-data.json"),
            StandardCharsets.UTF_8)));
        return Runner.run(script);
    }

    private static List<String> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).map(o -> o.getString(kind)).collect(Collectors.toList());
    }

    private static final String PLAN = "{\"form\": \"tcvvt_group_book\", \"kind\": \"bill\", \"pkId\": 61}";

    @Test
    public void orgPickerAddsPermittedOrgsAndRebuildsThePlanRowsWithParentsLevelsAndRemarks() throws Exception {
        // Picks 200, 500 and 600, removes 200 again from the right tree with back, then repeats
        // PICK from its treeClick step onward, so orgselect is not clicked again, selecting 200
        // before submitting and saving.
        List<JSONObject> out = run(PLAN, "[" + String.format(PICK, "\"200\", \"500\", \"600\"") + ","
            + "{\"treeSelect\": {\"tree\": \"tree_right\", \"ids\": [\"200\"]}}, {\"click\": \"btnback\"},"
            + String.format(PICK.substring(PICK.indexOf("{\"treeClick")), "\"200\"") + ", {\"click\": \"submit\"}, {\"op\": \"save\"}]");
        // Exactly two errors, the second naming Org F.
        assertEquals(2, all(out, "error").size());
        assertTrue(all(out, "error").get(1).contains("Org F"));
        // The first removal event holds org 200.
        assertEquals("[200]", all(out, "treeNodesRemoved").get(0));
        // Each stored row is orgid/parentid/level/remark, sorted: root 100 has parent -1, level 1
        // and keeps its remark, while 200 sits under 100 at level 2 with no remark.
        assertEquals("[100/-1/1/keep me, 200/100/2/]", QueryServiceHelper.query("tcvvt_group_book",
            "orgrow.orgid orgid,orgrow.parentid parentid,orgrow.level level,orgrow.remark remark",
            new QFilter[] {new QFilter("id", "=", 61L)}).stream().map(r -> r.getString("orgid") + "/"
            + r.getString("parentid") + "/" + r.get("level") + "/" + r.getString("remark")).sorted()
            .collect(Collectors.toList()).toString());
    }

    @Test
    public void submittingAnOrgWithoutTaxInformationIsRefused() throws Exception {
        // Picks org 400 and submits the picker.
        List<JSONObject> out = run(PLAN, "[" + String.format(PICK, "\"400\"") + ", {\"click\": \"submit\"}]");
        // The single tip names the org by its number D01.
        assertEquals("[\"“D01”请先在基础设置-税务信息中完善税务信息。\"]", JSON.toJSONString(all(out, "tip")));
        // The picker is not closed after the refusal.
        assertEquals(0, all(out, "closed").size());
    }

    @Test
    public void saveRefusesAPlanWhoseOrgIsInAnotherOverlappingPlanOrThatEndsBeforeItStarts() throws Exception {
        // Picks 300 and saves, then saves again after moving the start date, then again after
        // setting an end date before the start.
        List<JSONObject> out = run(PLAN, "[" + String.format(PICK, "\"300\"") + ", {\"click\": \"submit\"}, {\"op\": \"save\"},"
            + "{\"set\": \"startdate\", \"value\": \"2024-03-01\"}, {\"op\": \"save\"},"
            + "{\"set\": \"enddate\", \"value\": \"2023-12-31\"}, {\"op\": \"save\"}]");
        List<String> errors = all(out, "error");
        // The message quotes this plan's period, 2024-01-01 to 2024-12-31, and the other plan,
        // Plan 1, that already holds Org C.
        assertEquals("当前集团方案有效期2024-01-01至2024-12-31内，组织“Org C”在方案“Plan 1”中已被配置，请勿重复配置。", errors.get(0));
        // The second message quotes the moved start date 2024-03-01.
        assertEquals("当前集团方案有效期2024-03-01至2024-12-31内，组织“Org C”在方案“Plan 1”中已被配置，请勿重复配置。", errors.get(1));
        assertEquals("有效期起必须≤有效期止。", errors.get(2));
    }

    @Test
    public void rollListFillsEmptyStatusTaxpayerAndSummaryOrgAndFiltersByThem() throws Exception {
        // Filters by status 1, then clears the status and filters by taxpayer B.
        List<JSONObject> out = run("{\"form\": \"tcvvt_roll_list\", \"kind\": \"list\"}",
            "[{\"filter\": {\"rollstatus\": [\"1\"]}}, {\"filter\": {\"rollstatus\": [], \"taxername\": [\"Taxpayer B\"]}}]");
        // List events: index 0 is the initial list, 1 and 2 follow the two filters.
        List<JSONObject> lists = out.stream().filter(o -> o.containsKey("list")).collect(Collectors.toList());
        // The initial rows have status, taxpayer and summary org filled; Org B's summary org is
        // Org A, and Org A's is empty.
        assertEquals("[{\"id\":70,\"orgname\":\"Org A\",\"rollstatus\":\"1\",\"taxername\":\"Taxpayer A\",\"superorgname\":\"\"},"
            + "{\"id\":71,\"orgname\":\"Org B\",\"rollstatus\":\"2\",\"taxername\":\"Taxpayer B\",\"superorgname\":\"Org A\"}]",
            JSON.toJSONString(out.stream().filter(o -> o.containsKey("listData")).findFirst().get().get("rows")));
        assertEquals("[70]", JSON.toJSONString(lists.get(1).get("rows")));
        assertEquals("[71]", JSON.toJSONString(lists.get(2).get("rows")));
    }

    @Test
    public void rollCardFillsFromTheTaxMainRecordAndSetsIsAbroadFromTheAddress() throws Exception {
        // Opens row 71's card by its org name link, then sets four addresses in turn.
        List<JSONObject> out = run("{\"form\": \"tcvvt_roll_list\", \"kind\": \"list\"}",
            "[{\"hyperlink\": 71, \"field\": \"orgname\"}, {\"set\": \"address\", \"value\": \"110101\"},"
            + "{\"set\": \"address\", \"value\": \"999999\"}, {\"set\": \"address\", \"value\": \"0000156\"},"
            + "{\"set\": \"address\", \"value\": \"0000999\"}]");
        // The card is opened with these params, including org 200 and the plan name.
        assertEquals("{\"superorgname\":\"\",\"codeandname\":\"\",\"org\":\"200\",\"registertype\":\"\",\"id\":71,"
            + "\"groupplan.name\":\"Plan 2\"}",
            JSON.toJSONString(out.stream().filter(o -> o.containsKey("showForm")).findFirst().get().get("params")));
        String values = out.stream().filter(o -> o.containsKey("value")).map(o -> o.getString("value") + "=" + o.get("to"))
            .collect(Collectors.joining(","));
        // Opening fills credit code, code-and-name, register type, address 0000840 with isabroad 1
        // and the taxpayer; then 110101 gives 2, 999999 gives 1, 0000156 gives 2 and 0000999 gives
        // 1.
        assertEquals("creditcode=9111B,codeandname=C-B,registertype=120,address=0000840,isabroad=1,taxername=Taxpayer B,"
            + "address=110101,isabroad=2,address=999999,isabroad=1,address=0000156,isabroad=2,address=0000999,isabroad=1", values);
    }

    @Test
    public void rollListCountsAnUnfilledStatusAsRollingAndItsCardOpensWithoutAnAddress() throws Exception {
        // Only org 100 is permitted in this script.
        JSONObject script = JSON.parseObject("{\"permOrgs\": [100], \"open\": {\"form\": \"tcvvt_roll_list\", \"kind\": \"list\"},"
            + "\"do\": [{\"filter\": {\"rollstatus\": [\"1\"]}}, {\"hyperlink\": 72, \"field\": \"orgname\"}]}");
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File("examples/group-data.json"), StandardCharsets.UTF_8)));
        // Row 72 is added with no roll status and no address.
        script.getJSONObject("data").getJSONArray("tcvvt_roll_list").add(JSON.parseObject(
            "{\"id\": 72, \"groupplan\": 61, \"org\": 400, \"orgname\": \"Org D\", \"parentid\": 100}"));
        List<JSONObject> out = Runner.run(script);
        // skip(1) passes over the initial list; the status-1 filter must return 70 and the added
        // 72.
        assertEquals("[70,72]", JSON.toJSONString(out.stream().filter(o -> o.containsKey("list")).skip(1).findFirst().get()
            .get("rows")));
        // Opening row 72's card sets only rollstatus 2 and isabroad 2, with no address value.
        assertEquals("[rollstatus=2, isabroad=2]", out.stream().filter(o -> o.containsKey("value"))
            .map(o -> o.getString("value") + "=" + o.get("to")).collect(Collectors.toList()).toString());
    }
}
