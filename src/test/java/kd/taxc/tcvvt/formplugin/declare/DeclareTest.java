/*
 * Covers the declaration workbench tcvvt_main_report and the fetch engine behind its check, all
 * through Runner. run() adds permitted orgs and a per-org zerodeclare app parameter to an inline
 * script before attaching examples/declare-data.json, while engineScript starts from
 * examples/declare-engine.json and lets a test change the data first. After a run, assertions read
 * the event list and the stored tables through QueryServiceHelper. One test also reaches an open
 * form through Forms.lastOf and drives it from Java after the script has finished.
 */
package kd.taxc.tcvvt.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Forms;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The financial statement declaration workbench (H1-H6) through the host stand-in, as the runner
 * plays the host. Org 100 is zero-declare; org 200 is not, so its licence check refuses.
 */
public class DeclareTest {

    private static List<JSONObject> run(String open, String actions) throws Exception {
        // zerodeclare is keyed by org id as text: 100 and 300 are true, 200 is false.
        JSONObject script = JSON.parseObject("{\"permOrgs\": [100, 200, 300], \"appParams\": {\"tcvvt\": {\"zerodeclare\": "
            + "{\"100\": true, \"300\": true, \"200\": false}}}, \"open\": " + open + ", \"do\": " + actions + "}");
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File("examples/declare-data.json"), StandardCharsets.UTF_8)));
        return Runner.run(script);
    }

    /** The engine example without its second action, on the example data as change leaves it. */
    private static JSONObject engineScript(Consumer<JSONObject> change) throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/declare-engine.json"), StandardCharsets.UTF_8));
        JSONObject data = JSON.parseObject(FileUtils.readFileToString(new File("examples/declare-data.json"), StandardCharsets.UTF_8));
        change.accept(data);
        script.put("data", data);
        // Removing index 1 shifts every later action down by one, so the example file must hold at
        // least two actions.
        script.getJSONArray("do").remove(1);
        return script;
    }

    private static List<String> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).map(o -> o.getString(kind)).collect(Collectors.toList());
    }

    private static String statuses(List<JSONObject> out) {
        // Each save of tcvat_nsrxx contributes its bill-status letter, concatenated in save order,
        // for example "ABABCA".
        return out.stream().filter(o -> "tcvat_nsrxx".equals(o.getString("saved")))
            .map(o -> o.getJSONObject("row").getString("billstatus")).collect(Collectors.joining());
    }

    /**
     * %s takes the org id; the period is the whole month of March 2024.
     */
    private static final String MAIN = "{\"form\": \"tcvvt_main_report\", \"kind\": \"form\", \"params\": {\"orgid\": \"%s\", "
        + "\"skssqq\": \"2024-03-01\", \"skssqz\": \"2024-03-31\"}}";

    @Test
    public void choosingAnOrgFillsReportTypeTaxAuthorityAndPeriod() throws Exception {
        List<JSONObject> out = run(String.format(MAIN, "100"), "[{\"set\": \"org\", \"value\": 300}, {\"set\": \"org\", \"value\": 100}]");
        // Starts at the first event carrying "do", so values set while opening are skipped; only
        // the main report's values are kept, and any ten-character string is shown as "date" so
        // the exact dates don't matter.
        String values = out.subList(out.indexOf(out.stream().filter(o -> o.containsKey("do")).findFirst().get()), out.size())
            .stream().filter(o -> o.containsKey("value") && "tcvvt_main_report".equals(o.getString("form")))
            .map(o -> o.getString("value") + "=" + (o.get("to") instanceof String && ((String)o.get("to")).length() == 10 ? "date" : o.get("to")))
            .collect(Collectors.joining(","));
        // The first change keeps the dates the open derived the report type from; the next one fills the period.
        assertEquals("org=300,reporttype=ajsb,taxauthority=12,org=100,reporttype=aysb,startdate=date,enddate=date,taxauthority=11", values);
        // At least one tip must name Org C, the org set first.
        assertTrue(all(out, "tip").stream().anyMatch(t -> t.contains("Org C")));
    }

    @Test
    public void missingFiltersGetTheirMessagesAndAnOrgThatIsNotZeroDeclareMeetsTheLicenceRefusal() throws Exception {
        // Org 200 is opened with no period dates.
        List<JSONObject> out = run("{\"form\": \"tcvvt_main_report\", \"kind\": \"form\", \"params\": {\"orgid\": \"200\"}}",
            "[{\"click\": \"status2\"}, {\"set\": \"startdate\", \"value\": \"2024-03-01\"}, {\"set\": \"enddate\", \"value\": \"2024-03-31\"},"
            + "{\"click\": \"status2\"}, {\"op\": \"next\"}, {\"set\": \"reporttype\", \"value\": null}, {\"click\": \"status2\"},"
            + "{\"set\": \"org\", \"value\": null}, {\"click\": \"status2\"}]");
        String refusal = "No licence of app tcvvt for org 200.";
        // The nine errors are expected in this exact order: the licence refusal appears four times
        // in the middle, and the last two both ask for the tax org.
        assertEquals(JSON.toJSONString(new String[] {"请选择“日期”。", "请选择完整的月度、季度或年度税期。", refusal, refusal, refusal,
            refusal, "请填写“申报类型”。", "请先选择“税务组织”。", "请先选择“税务组织”。"}), JSON.toJSONString(all(out, "error")));
        // No form is shown at any point in this run.
        assertEquals(0, all(out, "showForm").size());
    }

    @Test
    public void aZeroDeclareOrgStepsToTheDeclarationAndMovesItsStatusAsTheCodeSays() throws Exception {
        // Walks the bill through save, submit, edit, cancel-submit, edit, cancel-edit, unaudit,
        // submit, audit and unaudit.
        List<JSONObject> out = run(String.format(MAIN, "100"), "[{\"op\": \"next\"}, {\"op\": \"save\"}, {\"op\": \"submit\"},"
            + "{\"op\": \"edit\"}, {\"op\": \"cancel_submit\"}, {\"op\": \"edit\"}, {\"op\": \"cancel_edit\"}, {\"op\": \"unaudit\"},"
            + "{\"op\": \"submit\"}, {\"op\": \"audit\"}, {\"op\": \"unaudit\"}]");
        assertTrue(all(out, "tip").get(0).contains("“Org A”为核定零申报组织"));
        assertTrue(all(out, "opened").contains("bdtaxr_declare"));
        // Six saves, whose statuses run A, B, A, B, C, A.
        assertEquals("ABABCA", statuses(out));
        // Only the last two errors are checked.
        assertEquals("[\"只能编辑暂存状态下的报表数据。\",\"只有已审核状态的申报表才能反审核。\"]",
            JSON.toJSONString(all(out, "error").subList(all(out, "error").size() - 2, all(out, "error").size())));
        assertEquals(1, all(out, "unlocked").size());
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno,zerodeclare,billstatus",
            new QFilter[] {new QFilter("org", "=", 100L)});
        // The stored record must carry the zero-declare flag "1" and a bill number starting with
        // FIN.
        assertEquals("1", nsrxx.getString("zerodeclare"));
        assertTrue(nsrxx.getString("billno").startsWith("FIN"));
    }

    @Test
    public void aSaveAndCloseWhoseSaveFailsKeepsThePageOpen() throws Exception {
        // Fills a date cell in slash format, then closes and answers Yes to the save-before-close
        // question.
        List<JSONObject> out = run(String.format(MAIN, "100"), "[{\"op\": \"next\"}, {\"cell\": \"tcvat_nsrxx#1#sbrq\", \"value\": \"2024/04/15\"},"
            + "{\"op\": \"close\"}, {\"answer\": \"Yes\"}]");
        assertTrue(all(out, "error").contains("保存失败"));
        // No closed event, so the page stayed open.
        assertEquals(0, all(out, "closed").size());
    }

    @Test
    public void afterAResetTheUsersOwnEditLockDoesNotRefuseTheirSubmit() throws Exception {
        // The edit takes a lock held by the same user; after the confirmed recalc the submit must
        // still end in status B.
        List<JSONObject> out = run(String.format(MAIN, "100"), "[{\"op\": \"next\"}, {\"op\": \"save\"}, {\"op\": \"edit\"},"
            + "{\"op\": \"recalc\"}, {\"answer\": \"Yes\"}, {\"op\": \"submit\"}]");
        assertTrue(statuses(out).endsWith("B"));
    }

    @Test
    public void cancellingAnEditOfTheReportSelectionReleasesTheEditLock() throws Exception {
        // The script run leaves its forms registered, so the steps below can act on them from
        // Java.
        run(String.format(MAIN, "100"), "[{\"op\": \"next\"}, {\"op\": \"save\"}, {\"op\": \"forward\"}, {\"op\": \"edit\"}]");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(41L));
        ((BillList)Forms.lastOf("tcvvt_message").getControl("billlistap")).putSelectedRows(rows);
        Forms.lastOf("tcvvt_main_report").invokeOperation("cancel_edit");
        // The lock table must be empty after the cancel.
        assertEquals(0, QueryServiceHelper.query("bdtaxr_mutex", "id", null).size());
    }

    @Test
    public void deductionDialogAdjustmentIsWrittenToTheAdjustTableOnSave() throws Exception {
        // Sets the cell to 150, opens its dialog by clicking it, enters an adjustment of 30 on the
        // first row, then saves twice.
        List<JSONObject> out = run(String.format(MAIN, "100"), "[{\"op\": \"next\"}, {\"cell\": \"tcvvt_zcfzb#1#qmye\", \"value\": \"150\"},"
            + "{\"cellClick\": \"tcvvt_zcfzb#1#qmye\"}, {\"set\": \"adjustamount\", \"value\": 30, \"row\": 0}, {\"op\": \"save\"}, {\"op\": \"save\"}]");
        DynamicObject adjust = QueryServiceHelper.queryOne("tcvvt_main_adjust", "cellid,oldamount,adjustamount",
            new QFilter[] {new QFilter("org", "=", 100L)});
        assertEquals("tcvvt_zcfzb#1#qmye", adjust.getString("cellid"));
        // The first open keeps the edited cell's 150 as the snapshot, so the adjustment adds to it.
        assertEquals(0, adjust.getBigDecimal("oldamount").compareTo(new java.math.BigDecimal("150")));
        // reduce keeps the last event for the cell, whose value must be 180, that is 150 plus 30.
        assertEquals("180", out.stream().filter(o -> "tcvvt_zcfzb#1#qmye".equals(o.getString("cell"))).reduce((a, b) -> b).get().getString("to"));
        assertEquals(0, adjust.getBigDecimal("adjustamount").compareTo(new java.math.BigDecimal("30")));
    }

    @Test
    public void engineBehindTheCheckSumsLedgerRowsByPrivateAndSharedRulesAndInitStoresTheBureauData() throws Exception {
        // Plays the full engine example, both actions included.
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/declare-engine.json"), StandardCharsets.UTF_8));
        Runner.run(script);
        // Sorted pairs of formula key and amount: -80.00 for the profit cell and 420.50 for the
        // balance cell.
        assertEquals("[tcvvt_lrb#1#bqje=-80.00, tcvvt_zcfzb#1#qmye=420.50]", QueryServiceHelper.query("tcvvt_main_account",
            "formulakey,fetchamount", null).stream().map(r -> r.getString("formulakey") + "=" + r.getBigDecimal("fetchamount"))
            .sorted().collect(Collectors.toList()).toString());
        // The two positive detail amounts, 300 and 120.5, add up to the 420.50 account total
        // above.
        assertEquals("[-80, 120.5, 300]", QueryServiceHelper.query("tcvvt_main_detail", "fetchamount", null).stream()
            .map(r -> r.getBigDecimal("fetchamount").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList()).toString());
        // Org 200's bureau rows, each as name, closing balance and declaration id 777.
        assertEquals("[应收账款/0/777, 货币资金/1200.5/777]", QueryServiceHelper.query("tcvvt_bureau_zcfzbxzzybq",
            "ewblname,qmye,sbbid", new QFilter[] {new QFilter("org", "=", 200L)}).stream().map(r -> r.getString("ewblname") + "/"
            + r.getBigDecimal("qmye").stripTrailingZeros().toPlainString() + "/" + r.getString("sbbid")).sorted()
            .collect(Collectors.toList()).toString());
    }

    @Test
    public void engineSumsOnlyTheVoucherEntriesThatMeetTheRuleConditionOnEntryFields() throws Exception {
        // Voucher 1 also books revenue: its 6001 entry does not meet the rule's "entries.account like 1001%".
        Runner.run(engineScript(data -> data.getJSONArray("gl_voucher").getJSONObject(0).getJSONArray("entries")
            .add(JSON.parseObject("{\"account\": \"6001\", \"debitlocal\": 50}"))));
        // The detail stays 120.50 even though the added 6001 entry carries 50; setScale(2) makes
        // the text comparison independent of the stored scale.
        assertEquals("120.50", QueryServiceHelper.queryOne("tcvvt_main_detail", "fetchamount",
            new QFilter[] {new QFilter("bizname", "=", "Cash in vouchers")}).getBigDecimal("fetchamount").setScale(2).toPlainString());
        // The account total also stays 420.50.
        assertEquals("420.50", QueryServiceHelper.queryOne("tcvvt_main_account", "fetchamount",
            new QFilter[] {new QFilter("formulakey", "=", "tcvvt_zcfzb#1#qmye")}).getBigDecimal("fetchamount").toPlainString());
    }

    @Test
    public void engineFailsAndSavesNoPartialSumWhenASettingOfARuleCannotBeFetched() throws Exception {
        // Removes amountfield from the second entry of the first access rule.
        JSONObject script = engineScript(data -> data.getJSONArray("tcvvt_accessconfig").getJSONObject(0)
            .getJSONArray("entryentity").getJSONObject(1).remove("amountfield"));
        // The run must throw IllegalStateException instead of completing.
        assertThrows(IllegalStateException.class, () -> Runner.run(script));
        // No account row exists for the key afterwards, so no partial sum was stored.
        assertNull(QueryServiceHelper.queryOne("tcvvt_main_account", "fetchamount",
            new QFilter[] {new QFilter("formulakey", "=", "tcvvt_zcfzb#1#qmye")}));
    }
}
