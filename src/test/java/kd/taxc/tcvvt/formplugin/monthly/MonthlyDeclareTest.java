/*
 * Runs examples/monthly.json once through Runner before any test and checks the events it records,
 * each turned into a fastjson JSONObject so tests can pick events by key. The static out list is
 * filled by the @BeforeClass method and only read afterwards, so indexed lookups depend on the
 * order in which the script emitted events. The helper rows returns the row of each save to one
 * entity, and all returns the string under a key for each event that has it. Four tests build or
 * load their own scripts instead, and one calls a date filter builder directly.
 */
package kd.taxc.tcvvt.formplugin.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.taxc.tcvvt.business.tras.TrasQueryRecentlyDeclareChangeBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * The monthly declaration (I1), its rule fetch (I2) and fetch detail dialog (I3) by
 * examples/monthly.json, the product sheet data (I4) by examples/monthly-product.json.
 */
public class MonthlyDeclareTest {
    /**
     * Every event of the monthly.json run in emission order; set once in monthly(), so indexes
     * such as get(0) follow the script's sequence of actions.
     */
    private static List<JSONObject> out;

    /**
     * Reads the script as UTF-8, runs it, then round-trips each returned object through a JSON
     * string so that whatever type Runner returns becomes a JSONObject with the same keys.
     */
    private static List<JSONObject> run(String script) throws Exception {
        return Runner.run(JSON.parseObject(FileUtils.readFileToString(new File(script), StandardCharsets.UTF_8)))
            .stream().map(o -> JSON.parseObject(JSON.toJSONString(o))).collect(Collectors.toList());
    }

    /**
     * Keeps events whose saved key equals the entity name and returns their row objects in the
     * order they were saved.
     */
    private static List<JSONObject> rows(String entity) {
        return out.stream().filter(o -> entity.equals(o.get("saved")))
            .map(o -> o.getJSONObject("row")).collect(Collectors.toList());
    }

    /**
     * For example, all("error") yields every error message in emission order, which the tests
     * index into.
     */
    private static List<String> all(String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).map(o -> o.getString(kind)).collect(Collectors.toList());
    }

    @BeforeClass
    public static void monthly() throws Exception {
        // Loaded once for the class; if this run throws, every test here fails.
        out = run("examples/monthly.json");
    }

    @Test
    public void declarationSavesAndChangesStatus() {
        // The first org picker event must offer orgs 100 and 200.
        assertEquals("[100,200]", out.stream().filter(o -> "org".equals(o.get("f7"))).findFirst().get().getString("rows"));
        assertEquals("“Org B”组织的纳税主体信息维护不完整，请先完善纳税主体信息。", all("error").get(0));
        assertEquals("保存失败，“第20行职工人数（个）必须为“正整数”，请修改。", all("error").get(1));
        // Skipping the first tcvat_nsrxx save, the later saves must move the bill status through
        // A, B, A, B, C, A in exactly this order.
        assertEquals("[A, B, A, B, C, A]", rows("tcvat_nsrxx").stream().skip(1)
            .map(r -> r.getString("billstatus")).collect(Collectors.toList()).toString());
        // The first saved declaration keeps its cells as JSON text under data, where cell
        // tcvvt_monthly_other#1#bq must hold 35.
        assertTrue(rows("tcvat_nsrxx").get(0).getString("data").contains("\"tcvvt_monthly_other#1#bq\":\"35\""));
        assertTrue(all("error").contains("单据状态为“B”，不能执行submit。"));
        assertTrue(all("confirm").contains("重新计算将导致原有申报数据被清空且重新计算，是否要执行此操作？"));
        // The permission refusal is the last error, so it is read at the list's final index.
        assertEquals("没有许可：tcdrs", all("error").get(all("error").size() - 1));
    }

    @Test
    public void fetchSumsTheLedgerByRulesAndPlans() {
        // Takes the first edit page opened for the period starting 2024-04-01 and reads its map
        // from cell key to fetched value.
        JSONObject page = out.stream().filter(o -> "edit".equals(o.get("declarePage")) && "2024-04-01".equals(o.get("from")))
            .findFirst().get().getJSONObject("cells");
        assertEquals("2", page.getString("tcvvt_monthly#1#bq"));
        assertEquals("3", page.getString("tcvvt_monthly#2#bq"));
        assertEquals("0", page.getString("tcvvt_monthly_other#1#bq"));
        List<JSONObject> details = rows("tcvvt_fetch_detail").stream().filter(r -> "2024-04-01".equals(r.getString("skssqq")))
            .collect(Collectors.toList());
        // Among fetch detail rows of that period, the first two must come from rules 501 and 502,
        // in that order.
        assertEquals("[501, 502]", details.stream().limit(2).map(r -> r.getString("ruleid")).collect(Collectors.toList()).toString());
    }

    @Test
    public void detailDialogShowsRowsAndSavesTheAdjustment() {
        assertEquals("Ledger", out.stream().filter(o -> "bizname".equals(o.get("value"))).findFirst().get().getString("to"));
        // The closed detail dialog returns the adjusted sum as text with two decimals.
        assertEquals("2.50", out.stream().filter(o -> "tcvvt_fetch_detail_dialog".equals(o.get("closed"))).findFirst().get()
            .getJSONObject("returnData").getString("adjustsumamout"));
        JSONObject adjust = rows("tcvvt_fetch_adjust").stream().filter(r -> r.containsKey("adjustamount")).findFirst().get();
        assertEquals("tcvvt_monthly#1#bq", adjust.getString("cellid"));
        // compareTo is used because BigDecimal.equals also compares scale, so 0.50 would not equal
        // 0.5.
        assertEquals(0, adjust.getBigDecimal("adjustamount").compareTo(new java.math.BigDecimal("0.5")));
    }

    @Test
    public void recalcReopensTheDeclarationUnderItsOwnId() {
        List<JSONObject> pages = out.stream().filter(o -> o.containsKey("declarePage")).collect(Collectors.toList());
        // The last opened declare page must carry the id of the first saved declaration, so
        // recalculation reopens that record.
        assertEquals(rows("tcvat_nsrxx").get(0).getString("id"), pages.get(pages.size() - 1).getString("id"));
    }

    @Test
    public void productSheetInTenThousands() throws Exception {
        // Runs a second script and takes the rows of its first sheetData event.
        com.alibaba.fastjson.JSONArray rows = run("examples/monthly-product.json").stream()
            .filter(o -> o.containsKey("sheetData")).findFirst().get().getJSONArray("rows");
        // Amounts are written with two decimals and the unit cell holds the ten-thousands unit.
        assertEquals("323.46", rows.getJSONObject(0).getString("tcvvt_product#2#xssrbybn"));
        assertEquals("100.00", rows.getJSONObject(0).getString("tcvvt_product#2#xssrbysn"));
        assertEquals("万元", rows.getJSONObject(0).getString("tcvvt_product#2#unit"));
        assertEquals("55.56", rows.getJSONObject(1).getString("tcvvt_product#3#ckxssrbybn"));
    }

    @Test
    public void changeWindowEndsOnThePeriodEnd() {
        // Builds the filter for 2024-12-01 and checks only that its text form refers to skssqz.
        String filter = String.valueOf(TrasQueryRecentlyDeclareChangeBusinessImpl
            .getDateRangeQfilterByDate(DateUtils.stringToDate("2024-12-01")));
        assertTrue(filter, filter.contains("skssqz"));
    }

    @Test
    public void detailDialogKeepsTheFetchedCellsAsSnapshotsOnItsFirstOpen() {
        // The first sumamount change is to 2, and the first two tcvvt_fetch_adjust rows keep each
        // fetched cell's value as oldamount.
        assertEquals("2", out.stream().filter(o -> "sumamount".equals(o.get("value"))).findFirst().get().getString("to"));
        assertEquals("[tcvvt_monthly#1#bq=2, tcvvt_monthly#2#bq=3]", rows("tcvvt_fetch_adjust").stream().limit(2)
            .map(r -> r.getString("cellid") + "=" + r.getString("oldamount")).collect(Collectors.toList()).toString());
    }

    @Test
    public void aQuarterlyFilerCarriesOverTheRowsOfItsFirstQuarterReturn() throws Exception {
        // Inline script: org 100 files zzs under deadline ajsb, has quarterly declaration 81 for
        // the first quarter of 2024 with two tcvvt_tax rows, and the only action calls
        // multipleGetFetch for two formula keys over the second quarter; the local out hides the
        // static field.
        List<JSONObject> out = Runner.run(JSON.parseObject("{'data': {'tctb_tax_main': [{'id': 1, 'orgid': 100, 'categoryentryentity': "
            + "[{'taxtype': 'zzs', 'deadline': 'ajsb'}]}], 'tcvat_nsrxx': [{'id': 81, 'org': 100, 'type': 'zdsybs_jd', 'skssqq': '2024-01-01', "
            + "'skssqz': '2024-03-31'}], 'tcvvt_tax': [{'sbbid': '81', 'ewblxh': '40', 'bnbq': 12.5}, {'sbbid': '81', 'ewblxh': '74', 'bnbq': 7}]}, "
            + "'do': [{'call': 'kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl#multipleGetFetch', 'args': [[{'formulakey': "
            + "'tcvvt_tax#33#bnbq'}, {'formulakey': 'tcvvt_tax#72#bnbq'}], 100, '2024-04-01', '2024-06-30']}]}"));
        // The last event holds the call's return, whose fetchamount values must be 12.5 and 7, the
        // bnbq amounts stored on declaration 81.
        assertEquals("[12.5, 7]", JSON.parseObject(JSON.toJSONString(out.get(out.size() - 1))).getJSONArray("returned").stream()
            .map(r -> ((JSONObject)r).getString("fetchamount")).collect(Collectors.toList()).toString());
    }

    @Test
    public void aRuleThatCannotBeFetchedStopsTheFetchWithAnError() throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/monthly.json"), StandardCharsets.UTF_8));
        JSONObject data = JSON.parseObject(FileUtils.readFileToString(new File("examples/monthly-data.json"), StandardCharsets.UTF_8));
        // Removes amountfield from the first entry of the first access config so that rule can no
        // longer be fetched.
        data.getJSONArray("tcvvt_qh_accessconfig").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).remove("amountfield");
        script.put("data", data);
        // With the do actions dropped only the script's opening runs, and its output must still
        // contain the generic error message.
        script.remove("do");
        assertTrue(JSON.toJSONString(Runner.run(script)).contains("出现异常，请稍后重试或联系管理员。"));
    }
}
