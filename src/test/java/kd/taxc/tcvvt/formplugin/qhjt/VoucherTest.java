/*
 * Tests the voucher bill and list forms, their import, CSV export and data upgrade by running
 * scripts through Runner. run takes voucher-data.json as the whole base script, grants orgs 100
 * and 200, opens tcvvt_voucher as bill or list when open is given, and sets the actions. FILL
 * stops right after the key of the pz_rq value, so callers append a quoted date and a closing
 * brace. Downloads are unzipped into a name-sorted map of GBK text, and one test reads the voucher
 * table with DB.query to check upgraded periods.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Vouchers (D1-D5) through the host stand-in, as the runner plays the host.
 */
public class VoucherTest {

    /**
     * For example FILL + "\"2022-03-15\"}" completes the pz_rq action after org 100, year 2023,
     * subject 501 and period 03 are set.
     */
    private static final String FILL = "{\"set\": \"org\", \"value\": 100}, {\"set\": \"year\", \"value\": \"2023-01-01\"},"
        + "{\"set\": \"kmdm\", \"value\": 501}, {\"set\": \"kjqj\", \"value\": \"03\"}, {\"set\": \"pz_rq\", \"value\": ";

    /**
     * put replaces any same-named key of the data file, so only permOrgs, open and do differ from
     * it; with open null no form is opened.
     */
    private static List<JSONObject> run(String open, String actions) throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/voucher-data.json"),
            StandardCharsets.UTF_8));
        script.put("permOrgs", JSON.parseArray("[100, 200]"));
        if (open != null) {
            script.put("open", JSON.parseObject("{\"form\": \"tcvvt_voucher\", \"kind\": \"" + open + "\"}"));
        }
        script.put("do", JSON.parseArray(actions));
        return Runner.run(script);
    }

    private static List<JSONObject> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).collect(Collectors.toList());
    }

    /**
     * Keys are paths inside the zip, such as Org A/kj_pzjk_.csv, in sorted order.
     */
    private static Map<String, String> zip(String path) throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                files.put(e.getName(), IOUtils.toString(zip.getInputStream(e), Charset.forName("GBK")));
            }
        }
        return files;
    }

    @Test
    public void subjectPickerAndImportKeepToTheVouchersOrgAndYear() throws Exception {
        // With year 2024 on org 100 the picker offers only subject 503, while the imported 2023
        // row for A01 resolves 6601 to subject 501 from its own org and year.
        List<JSONObject> out = run("bill", "[{\"set\": \"org\", \"value\": 100}, {\"set\": \"year\", \"value\": \"2024-01-01\"},"
            + "{\"f7\": \"kmdm\"}, {\"closeChild\": {}}, {\"import\": [{\"nd_dm\": \"2023\", \"org\": {\"number\": \"A01\"}, \"kjqj\": \"05\","
            + "\"pz_rq\": \"2023-05-08\", \"kmdm\": {\"number\": \"6601\"}}]}]");
        assertEquals("[503]", JSON.toJSONString(all(out, "f7").get(0).get("rows")));
        assertEquals(501, all(out, "saved").get(0).getJSONObject("row").getIntValue("kmdm"));
    }

    @Test
    public void saveGivesTheYearItsCodeAndRefusesADateOutsideTheYearOrMonthOfThePeriod() throws Exception {
        // Three saves against period 03: 2022-03-15 fails on the year, 2023-04-15 fails on the
        // month, 2023-03-15 is saved.
        List<JSONObject> out = run("bill", "[" + FILL + "\"2022-03-15\"}, {\"op\": \"save\"},"
            + "{\"set\": \"pz_rq\", \"value\": \"2023-04-15\"}, {\"op\": \"save\"},"
            + "{\"set\": \"pz_rq\", \"value\": \"2023-03-15\"}, {\"op\": \"save\"}]");
        List<JSONObject> errors = all(out, "error");
        assertEquals("凭证日期的年份需和“年度代码”保持一致，请修改。", errors.get(0).getString("error"));
        assertEquals("凭证日期的月份需和“会计期间”保持一致，请修改。", errors.get(1).getString("error"));
        // The saved row gets nd_dm 2023 from its year date 2023-01-01.
        JSONObject row = all(out, "saved").get(0).getJSONObject("row");
        assertEquals("2023", row.getString("nd_dm"));
        assertEquals("2023-01-01", row.getString("year"));
    }

    @Test
    public void anUpdatingImportNeedsAllSixKeyFields() throws Exception {
        // The options name five key fields, and the import message must demand the sixth, the
        // entry number.
        List<JSONObject> out = run("bill", "[{\"import\": [{\"nd_dm\": \"2023\"}],"
            + "\"options\": {\"importtype\": \"override\", \"KeyFields\": \"org,nd_dm,kjqj,pzz,pzh\"}}]");
        assertTrue(all(out, "imported").get(0).getString("message").contains("“分录号”为必选项"));
    }

    @Test
    public void listExportsSelectedRowsAndByFilterRunsTheTaskOnTheSqlTablesGivingACsvPerOrg() throws Exception {
        String filter = "{\"filter\": {\"org.name\": [100, 200], \"year\": [\"2023-01-01\", \"2023-12-31\"]}}";
        // The first filter reaches into 2024 and is refused as not a full year; the second covers
        // 2023. One selected row is exported, then with nothing selected the export runs by filter
        // after a Yes.
        List<JSONObject> out = run("list", "[" + filter.replace("2023-12-31", "2024-12-31") + ", " + filter + ", {\"select\": [1]}, {\"op\": \"outportcsv\"}, {\"answer\": \"Yes\"},"
            + "{\"select\": []}, {\"op\": \"outportcsv\"}, {\"answer\": \"Yes\"}]");
        assertEquals("请选择完整的年度。", all(out, "error").get(0).getString("error"));
        List<JSONObject> downloads = all(out, "download");
        Map<String, String> selected = zip(downloads.get(0).getString("download"));
        assertEquals("[Org A/kj_pzjk_.csv]", selected.keySet().toString());
        // Only Org A's file is written, with the date as yyyyMMdd and period 3 unpadded.
        assertTrue(selected.get("Org A/kj_pzjk_.csv").contains("\"2023\",\"3\",\"记\",\"1\",\"1\",\"20230315\",\"办公费\",\"6601\""));

        // The second confirm counts two accounting orgs and three rows, and the background job
        // must end COMPLETED.
        assertEquals("当前操作将导出2个核算组织共3条数据，确定是否导出？", all(out, "confirm").get(1).getString("confirm"));
        assertEquals("COMPLETED", all(out, "jobEnd").get(0).getString("status"));
        Map<String, String> byFilter = zip(downloads.get(1).getString("download"));
        assertEquals("[Org A/kj_pzjk_.csv, Org B/kj_pzjk_.csv]", byFilter.keySet().toString());
        // Eighteen quoted columns; empty optional fields are written as empty quoted strings and
        // amounts carry two decimals.
        String head = "\"ND_DM\",\"KJQJ\",\"PZZ\",\"PZH\",\"FLH\",\"PZ_RQ\",\"FLZY\",\"KM_DM\",\"JFJE\",\"DFJE\",\"WBBZ\","
            + "\"WBJFJE\",\"WBDFJE\",\"SHR\",\"ZDR\",\"JZR\",\"CN\",\"FJS\"\n";
        assertEquals(head + "\"2023\",\"11\",\"记\",\"7\",\"2\",\"20231102\",\"差旅费\",\"6602\",\"0.00\",\"250.50\","
            + "\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"\n", byFilter.get("Org B/kj_pzjk_.csv"));
        String orgA = byFilter.get("Org A/kj_pzjk_.csv");
        // Org A's file has a header and two rows, so splitting on newline gives 3 parts.
        assertEquals(3, orgA.split("\n").length);
        assertTrue(orgA.contains("\"2023\",\"5\",\"记\",\"2\",\"1\",\"20230520\",\"办公费\",\"6601\""));
    }

    @Test
    public void exportBySearchOnTheOrgsNameAndSubjectNumberWritesTheListsVouchersWithTheValuesAsParameters() throws Exception {
        List<JSONObject> out = run("list", "[{\"search\": {\"org.name\": \"Org A\", \"kmdm.number\": \"6601\","
            + "\"year\": [\"2023-01-01\", \"2024-01-01\"]}}, {\"op\": \"outportcsv\"}, {\"answer\": \"Yes\"}]");
        // The search values reach the SQL as parameters: org 100, subjects 501 and 503 found by
        // number 6601 in the years searched, and year 2023.
        assertEquals("[100,501,503,\"2023\"]", all(out, "sqlQuery").get(0).getJSONArray("params").toJSONString());
        assertEquals(3, zip(all(out, "download").get(0).getString("download")).get("Org A/kj_pzjk_.csv").split("\n").length);
    }

    @Test
    public void listFilteredWithoutAYearShowsTheVouchersOfEveryYear() throws Exception {
        List<JSONObject> out = run("list", "[{\"filter\": {\"org.name\": [100, 200]}}]");
        // Filtering by org alone shows vouchers 1 to 4 of every year.
        assertEquals("[1,2,3,4]", JSON.toJSONString(all(out, "list").get(1).get("rows")));
    }

    @Test
    public void upgradePadsOneDigitPeriodsAndReportsAFailure() throws Exception {
        List<JSONObject> out = run(null, "[{\"upgrade\": \"kd.taxc.tcvvt.opplugin.group.VoucherDataUpgradeOp\"}]");
        assertTrue(all(out, "upgrade").get(0).getBooleanValue("upgrade"));
        // Reads periods in id order straight from the taxc route after the upgrade; one-digit
        // periods must now be padded to two.
        List<String> periods = DB.query(new DBRoute("taxc"), "select fkjqj from t_tcvvt_voucher order by fid", rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        assertEquals("[03, 11, 05, 01]", periods.toString());

        // The script's SQL drops the voucher table first, so the same upgrade reports false with
        // DATA UPGRADE ERROR in its log.
        JSONObject script = JSON.parseObject("{\"sql\": [\"drop table t_tcvvt_voucher\"],"
            + "\"do\": [{\"upgrade\": \"kd.taxc.tcvvt.opplugin.group.VoucherDataUpgradeOp\"}]}");
        JSONObject failed = all(Runner.run(script), "upgrade").get(0);
        assertFalse(failed.getBooleanValue("upgrade"));
        assertTrue(failed.getString("log").contains("DATA UPGRADE ERROR"));
    }

    @Test
    public void importRefusesARowWhoseSubjectThePluginFoundNotInTheOrgsYear() throws Exception {
        // Org B01 has no subject 6601 in 2023, so the row is refused with that message and nothing
        // is saved.
        List<JSONObject> out = run("bill", "[{\"import\": [{\"nd_dm\": \"2023\", \"org\": {\"number\": \"B01\"}, \"kjqj\": \"05\","
            + "\"pz_rq\": \"2023-05-08\", \"kmdm\": {\"number\": \"6601\"}}]}]");
        assertTrue(all(out, "saved").isEmpty());
        assertEquals("[\"该组织此年度不存在该科目代码。\"]", all(out, "imported").get(0).getJSONArray("errors").toJSONString());
    }

    @Test
    public void anOverridingImportSavesOntoTheStoredVoucherOfItsKeyFieldsAndRefusesACollectedOne() throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/voucher-data.json"),
            StandardCharsets.UTF_8));
        // Marks the first stored voucher as collected with datasource 1 before the run.
        script.getJSONObject("data").getJSONArray("tcvvt_voucher").getJSONObject(0).put("datasource", "1");
        script.put("permOrgs", JSON.parseArray("[100, 200]"));
        script.put("open", JSON.parseObject("{\"form\": \"tcvvt_voucher\", \"kind\": \"bill\"}"));
        // M becomes the month and N the voucher number, giving one row for period 03 voucher 1 and
        // one for period 05 voucher 2.
        String row = "{\"nd_dm\": \"2023\", \"org\": {\"number\": \"A01\"}, \"kjqj\": \"0M\", \"pzz\": \"记\", \"pzh\": \"N\","
            + "\"flh\": \"1\", \"pz_rq\": \"2023-0M-15\", \"kmdm\": {\"number\": \"6601\"}, \"jfje\": 99}";
        script.put("do", JSON.parseArray("[{\"import\": [" + row.replace("M", "3").replace("N", "1") + ", "
            + row.replace("M", "5").replace("N", "2") + "], \"options\": {\"importtype\": \"override\","
            + "\"KeyFields\": \"org,nd_dm,kjqj,pzz,pzh,flh\"}}]"));
        List<JSONObject> out = Runner.run(script);
        JSONObject imported = all(out, "imported").get(0);
        // The import lists [3] as imported and refuses one row as collected data; the single save
        // keeps the stored summary and takes the imported debit 99.
        assertEquals("[3]", imported.getJSONArray("imported").toJSONString());
        assertEquals("[\"采集数据不允许修改。\"]", imported.getJSONArray("errors").toJSONString());
        List<JSONObject> saved = all(out, "saved");
        assertEquals(1, saved.size());
        assertEquals("办公费", saved.get(0).getJSONObject("row").getString("flzy"));
        assertEquals(99, saved.get(0).getJSONObject("row").getIntValue("jfje"));
    }

    @Test
    public void importResolvesEachRowsSubjectAfterARowWithoutANumberOrWithAYearOutOfRange() throws Exception {
        // %<s reuses the year argument, so one format call sets both nd_dm and the year of pz_rq.
        String row = "{\"nd_dm\": \"%s\", \"org\": {\"number\": \"A01\"}, \"kjqj\": \"05\", \"pz_rq\": \"%<s-05-08\", \"kmdm\": {\"number\": \"6601\"}}";
        String good = String.format(row, "2024");
        // The first import's first row names its subject only by name; the second import's first
        // row has year 1999.
        List<JSONObject> out = run("bill", "[{\"import\": [" + good.replace("\"number\": \"6601\"", "\"name\": \"Office\"") + ", " + good + "]},"
            + "{\"import\": [" + String.format(row, "1999") + ", " + good + "]}]");
        // The refused first rows leave the next row's subject to be found by org, year and number.
        assertEquals("[2024/503, 2024/503]", all(out, "saved").stream().map(o -> o.getJSONObject("row"))
            .map(r -> r.getString("nd_dm") + "/" + r.getString("kmdm")).collect(Collectors.toList()).toString());
    }
}
