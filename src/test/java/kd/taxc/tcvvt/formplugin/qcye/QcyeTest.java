/*
 * Checks the opening balance forms by running scripts through Runner and reading the events it
 * returns. The helper run loads a file under examples, while runList wraps an actions array in a
 * fixed script that opens the tcvvt_clique_qcye list as user 1 in org 100 with rights on orgs 100
 * and 200 and data from qcye-data.json. Events are picked by key with all, and files unzips a
 * download into a name-sorted map of GBK text. Each test runs its own script, so no state is
 * shared between tests.
 */
package kd.taxc.tcvvt.formplugin.qcye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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

/**
 * Opening balances (C1-C5) through the host stand-in, as the runner plays the host with the
 * example scripts.
 */
public class QcyeTest {

    private static List<JSONObject> run(String example) throws Exception {
        return Runner.run(JSON.parseObject(FileUtils.readFileToString(new File("examples/" + example),
            StandardCharsets.UTF_8)));
    }

    /**
     * The actions text is pasted in as the do value, so it must be a valid JSON array.
     */
    private static List<JSONObject> runList(String actions) {
        return Runner.run(JSON.parseObject("{\"user\": 1, \"org\": 100, \"permOrgs\": [100, 200], \"data\": \"examples/qcye-data.json\","
            + "\"open\": {\"form\": \"tcvvt_clique_qcye\", \"kind\": \"list\"}, \"do\": " + actions + "}"));
    }

    private static List<JSONObject> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).collect(Collectors.toList());
    }

    /**
     * The TreeMap sorts entries by path, so the printed key sets have a fixed order;
     * try-with-resources closes the zip even when reading an entry fails.
     */
    private static Map<String, String> files(JSONObject download) throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (ZipFile zip = new ZipFile(download.getString("download"))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                files.put(e.getName(), IOUtils.toString(zip.getInputStream(e), Charset.forName("GBK")));
            }
        }
        return files;
    }

    @Test
    public void saveRefusesASecondBalanceOfTheSameOrgYearSubjectAndPeriodAndSavesAnotherPeriod() throws Exception {
        List<JSONObject> out = run("qcye.json");
        // The second error is the duplicate refusal; only one save gets through, for period 02 of
        // 2023 in org 100.
        assertEquals("同一期间已存在相同科目代码的“期初余额”，请修改。", all(out, "error").get(1).getString("error"));
        List<JSONObject> saved = all(out, "saved");
        assertEquals(1, saved.size());
        JSONObject row = saved.get(0).getJSONObject("row");
        assertEquals("02", row.getString("kjqj"));
        assertEquals("2023", row.getString("nd_dm"));
        assertEquals(100L, row.getLongValue("org"));
    }

    @Test
    public void listRefusesAPartYearAndExportsOneCsvFilePerChosenOrg() throws Exception {
        List<JSONObject> out = run("qcye-list.json");
        assertEquals("请选择完整的年度。", all(out, "error").get(0).getString("error"));
        // The second list event, after the full-year search, must show rows 11, 12 and 13.
        assertEquals("[11,12,13]", JSON.toJSONString(all(out, "list").get(1).get("rows")));
        Map<String, String> files = files(all(out, "download").get(0));
        // Each org gets one CSV under a folder named after the org; Org B's file holds a quoted
        // header and one row with debit balance 0 and credit 7.5.
        assertEquals("[Org A/kj_yejk_.csv, Org B/kj_yejk_.csv]", files.keySet().toString());
        assertEquals("\"ND_DM\",\"KJQJ\",\"KM_DM\",\"QCJFYE\",\"QCDFYE\"\n\"2023\",\"1\",\"1001\",\"0\",\"7.5\"\n",
            files.get("Org B/kj_yejk_.csv"));
        // The second download holds only Org A's file.
        assertEquals("[Org A/kj_yejk_.csv]", files(all(out, "download").get(1)).keySet().toString());
    }

    @Test
    public void collectListsTheOrgsWithLowerSubjectLevelsAndStartsAFlowPerOrgOnlyOnYes() throws Exception {
        List<JSONObject> out = run("qcye-collect.json");
        List<JSONObject> confirms = all(out, "confirm");
        assertEquals("当前采集期初余额数据科目级次大于已采集科目数据级次，无法完整采集，确认执行采集操作？",
            confirms.get(0).getString("confirm"));
        // The detail lists each org on its own line ending in CRLF; the first confirm names only
        // Org B, the second both orgs.
        assertEquals("组织：Org B\r\n", confirms.get(0).getString("detail"));
        assertEquals("组织：Org A\r\n组织：Org B\r\n", confirms.get(1).getString("detail"));
        List<JSONObject> flows = all(out, "service");
        // Two collect flows start; the second call's args name the flow and carry periods 01 and
        // 02 of 2023, org 200 and subject level 3.
        assertEquals(2, flows.size());
        assertEquals("[\"KDflow_CliqueQcye(IERP-IERP)\",[{\"period\":[\"01\",\"02\"],\"year\":\"2023\",\"isCollect\":\"1\","
            + "\"orgList\":[200],\"accountLevel\":3}]]", flows.get(1).getString("args"));
        assertTrue(out.stream().anyMatch(o -> "操作成功，已触发后台采集任务。".equals(o.get("success"))));
    }

    @Test
    public void importRefusesUnknownSubjectsBadYearsOrgsAndCollectedDataWithTheirMessages() throws Exception {
        List<JSONObject> out = run("qcye-import.json");
        List<JSONObject> refused = all(out, "importRefused");
        // Each refused row carries its own messages: unknown subject for the org and year, a year
        // outside 2000 to 2099, and a badly formed year.
        assertEquals("[\"该组织此年度不存在该科目代码。\"]", JSON.toJSONString(refused.get(0).get("messages")));
        assertTrue(refused.get(1).getJSONArray("messages").contains("年度代码必须在2000~2099之间，请修改。"));
        assertTrue(refused.get(2).getJSONArray("messages").contains("年度代码格式不正确。"));
        List<JSONObject> imported = all(out, "errors");
        // The first import's errors are the non-accounting-org refusal and the missing add right
        // on B01; the third refuses changes to collected data, and only one row is saved overall.
        assertEquals("[\"该组织不是核算组织。\",\"当前用户无核算组织“B01”的“新增”权限，请联系管理员进行用户授权。\"]",
            JSON.toJSONString(imported.get(0).get("errors")));
        assertTrue(imported.get(1).getString("message").startsWith("“更新已有数据”"));
        assertEquals("[\"采集数据不允许修改。\"]", JSON.toJSONString(imported.get(2).get("errors")));
        assertEquals(1, all(out, "saved").size());
    }

    @Test
    public void listSearchedWithoutAYearShowsTheBalancesOfEveryYear() throws Exception {
        List<JSONObject> out = runList("[{\"search\": {\"org.id\": [100, 200]}}]");
        // With no year in the search, rows 11 to 14 of every year are shown.
        assertEquals("[11,12,13,14]", JSON.toJSONString(all(out, "list").get(1).get("rows")));
    }

    @Test
    public void importResolvesTheSubjectsOfRowsAfterARowWhoseOrgHasNoNumber() throws Exception {
        // The first row names its org by name instead of number; the second, by number, must still
        // be saved with its subject resolved to id 1.
        String row = "{\"org\": {\"number\": \"A01\"}, \"nd_dm\": \"2023\", \"kjqj\": \"05\", \"kmdm\": {\"number\": \"1001\"}}";
        List<JSONObject> out = runList("[{\"import\": [" + row.replace("\"number\": \"A01\"", "\"name\": \"Org A\"") + ", " + row + "]}]");
        assertEquals(1, all(out, "saved").get(0).getJSONObject("row").getIntValue("kmdm"));
    }

    @Test
    public void importOfMoreThan500RowsChecksTheRowsAfterAFirstSliceOfRefusedRows() throws Exception {
        String row = "{\"org\": {\"number\": \"C01\"}, \"nd_dm\": \"2023\", \"kjqj\": \"04\", \"kmdm\": {\"number\": \"1001\"}}";
        // 501 copies of a row for org C01, one more than 500, so the rows run past a first slice;
        // none is saved and every row gets its own error.
        List<JSONObject> out = runList("[{\"import\": [" + String.join(",", Collections.nCopies(501, row)) + "]}]");
        assertTrue(all(out, "saved").isEmpty());
        assertEquals(501, all(out, "errors").get(0).getJSONArray("errors").size());
    }

    @Test
    public void upgradePadsOneDigitPeriodsSavesThemAndReportsTheCount() throws Exception {
        List<JSONObject> out = run("qcye-upgrade.json");
        // Saved periods come out padded as 03 and 01, and the upgrade event reports success with a
        // count of 2 in its log.
        assertEquals("[\"03\",\"01\"]", JSON.toJSONString(all(out, "saved").stream()
            .map(o -> o.getJSONObject("row").getString("kjqj")).collect(Collectors.toList())));
        JSONObject result = all(out, "upgrade").get(0);
        assertEquals(true, result.get("upgrade"));
        assertTrue(result.getString("log").contains("共升级2条数据。"));
    }
}
