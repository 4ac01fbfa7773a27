/*
 * Exercises the group account-set bill and list through Runner. run() builds each script inline
 * from a fixed list of permitted orgs, current org 100, the form tcvvt_clique_accountset opened as
 * a bill or list with the given params, and the actions, then attaches
 * examples/accountset-data.json as data. Helpers pick the first event of a kind or fold value
 * events into a field-to-value map. Some tests also query the store through QueryServiceHelper
 * after the run to confirm what a save persisted.
 */
package kd.taxc.tcvvt.formplugin.accountset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Account sets (A1-A4) through the host stand-in, as the runner plays the host.
 */
public class AccountSetTest {

    private static List<JSONObject> run(String kind, String params, String actions) throws Exception {
        // params and actions are spliced in unquoted, so each must already be a valid JSON
        // fragment.
        JSONObject script = JSON.parseObject("{\"permOrgs\": [100, 200, 900, 901, 902], \"org\": 100,"
            + "\"open\": {\"form\": \"tcvvt_clique_accountset\", \"kind\": \"" + kind + "\", \"params\": " + params
            + "}, \"do\": " + actions + "}");
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File("examples/accountset-data.json"),
            StandardCharsets.UTF_8)));
        return Runner.run(script);
    }

    private static JSONObject first(List<JSONObject> out, String kind) {
        // Returns null when no event of that kind exists, so a caller that goes on to call
        // getString fails with a NullPointerException rather than an assertion message.
        return out.stream().filter(o -> o.containsKey(kind)).findFirst().orElse(null);
    }

    /**
     * A later value event for the same field overwrites the earlier one, so the map holds the last
     * value each field was set to, with keys in sorted order.
     */
    private static Map<String, Object> values(List<JSONObject> out) {
        Map<String, Object> values = new TreeMap<>();
        out.stream().filter(o -> o.containsKey("value")).forEach(o -> values.put(o.getString("value"), o.get("to")));
        return values;
    }

    @Test
    public void choosingAnOrgFillsItsNameTaxOrgAndTaxNumberThroughTheOrgRelation() throws Exception {
        List<JSONObject> out = run("bill", "{\"org\": \"100\"}", "[{\"set\": \"org\", \"value\": 200}]");
        Map<String, Object> values = values(out);
        assertEquals("Org B", values.get("ztmc"));
        // The expected value is a Long, since assertEquals on a boxed Integer 901 would not equal
        // a Long 901.
        assertEquals(901L, values.get("taxorg"));
        assertEquals("91110000BBBB", values.get("nsrsbh"));
    }

    @Test
    public void taxOrgPickerOffersOnlyEnabledTaxpayersTheUserMaySee() throws Exception {
        List<JSONObject> out = run("bill", "{}", "[{\"f7\": \"taxorg\"}]");
        // Of the permitted taxpayer orgs 900, 901 and 902, only 900 and 901 may be offered.
        assertEquals("[900,901]", JSON.toJSONString(first(out, "f7").get("rows")));
    }

    @Test
    public void saveRefusesASecondAccountSetWithTheSameCodeAndYearAndSavesAGoodOneWithItsYearCode() throws Exception {
        // Shared actions: set the group code, account-set code and year, then save.
        String fill = "{\"set\": \"jt_dm\", \"value\": 50}, {\"set\": \"zt_dm\", \"value\": \"ZT01\"},"
            + "{\"set\": \"year\", \"value\": \"2023-01-01\"}, {\"op\": \"save\"}";
        List<JSONObject> out = run("bill", "{\"org\": \"100\"}", "[" + fill + "]");
        // The first run saves ZT01 and must meet the duplicate error.
        assertEquals("已存在相同的“账套”，请修改。", first(out, "error").getString("error"));

        // Only the account-set code changes; the saved year code 2023 must come from the year date
        // 2023-01-01.
        out = run("bill", "{\"org\": \"100\"}", "[" + fill.replace("ZT01", "ZT02") + "]");
        assertEquals("2023", first(out, "saved").getJSONObject("row").getString("nd_dm"));
        // Checks the store itself, not just the saved event, for the new ZT02 row with year code
        // 2023.
        assertTrue(QueryServiceHelper.exists("tcvvt_clique_accountset",
            new QFilter[] {new QFilter("zt_dm", "=", "ZT02"), new QFilter("nd_dm", "=", "2023")}));
    }

    @Test
    public void saveRefusesAnOrgThatIsNotAnAccountingOrg() throws Exception {
        // Org 300 is set together with every other field a save needs, so the refusal can only
        // come from the accounting-org check.
        List<JSONObject> out = run("bill", "{}", "[{\"set\": \"org\", \"value\": 300}, {\"set\": \"taxorg\", \"value\": 900},"
            + "{\"set\": \"jt_dm\", \"value\": 50}, {\"set\": \"zt_dm\", \"value\": \"ZT05\"},"
            + "{\"set\": \"year\", \"value\": \"2023-01-01\"}, {\"op\": \"save\"}]");
        assertEquals("该组织不是核算组织。", first(out, "error").getString("error"));
    }

    @Test
    public void importRefusesABadYearCodeAndSavesAGoodRow() throws Exception {
        // Four rows: one with no year code, one that is not a number, one outside the accepted
        // range, and one complete valid row.
        List<JSONObject> out = run("bill", "{}", "[{\"import\": [{\"zt_dm\": \"ZT09\"}, {\"nd_dm\": \"20x3\"}, {\"nd_dm\": \"1999\"},"
            + "{\"nd_dm\": \"2025\", \"zt_dm\": \"ZT03\", \"ztmc\": \"Org B\", \"org\": {\"number\": \"B01\"},"
            + "\"taxorg\": {\"number\": \"TB\"}, \"jt_dm\": {\"number\": \"JT01\"}}]}]");
        // The messages for the first three rows are read by position counted from the end of the
        // output, so any new event emitted after them shifts these indexes.
        assertEquals("[\"年度代码格式不正确。\"]", JSON.toJSONString(out.get(out.size() - 5).get("messages")));
        assertEquals("[\"年度代码格式不正确。\"]", JSON.toJSONString(out.get(out.size() - 4).get("messages")));
        assertEquals("[\"年度代码必须在2000~2099之间，请修改。\"]", JSON.toJSONString(out.get(out.size() - 3).get("messages")));
        // The valid row's year code 2025 is stored as the year date 2025-01-01.
        assertEquals("2025-01-01", first(out, "saved").getJSONObject("row").getString("year"));
    }

    @Test
    public void anUpdatingImportNeedsTheAccountSetAndYearCodesAsKeyFields() throws Exception {
        // An override import whose key fields name only zt_dm must be refused for lacking the year
        // code as a key.
        List<JSONObject> out = run("bill", "{}", "[{\"import\": [{\"nd_dm\": \"2025\"}],"
            + "\"options\": {\"importtype\": \"override\", \"KeyFields\": \"zt_dm\"}}]");
        assertTrue(first(out, "imported").getString("message").contains("“账套代码”、“年度代码”为必选项"));
    }

    @Test
    public void csvExportOfTwoOrgsWritesAFileForEachOrgWithThatOrgsRows() throws Exception {
        // Filters on orgs 100 and 200, starts the CSV export, then answers Yes to its
        // confirmation.
        List<JSONObject> out = run("list", "{}", "[{\"filter\": {\"org.name\": [100, 200]}}, {\"op\": \"outportcsv\"},"
            + "{\"answer\": \"Yes\"}]");
        assertEquals("当前操作将导出2个核算组织共3条数据，确定是否导出？", first(out, "confirm").getString("confirm"));
        Map<String, String> files = new TreeMap<>();
        // The download event holds the path of a zip holding one folder per org; each entry is
        // decoded as GBK text.
        try (ZipFile zip = new ZipFile(first(out, "download").getString("download"))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                files.put(e.getName(), IOUtils.toString(zip.getInputStream(e), Charset.forName("GBK")));
            }
        }
        assertEquals("[Org A/kj_ztjk_.csv, Org B/kj_ztjk_.csv]", files.keySet().toString());
        // Org A's file has a quoted header of upper-case column names followed by its two rows,
        // for years 2023 and 2024.
        assertEquals("\"ZT_DM\",\"ZTMC\",\"NSRSBH\",\"ND_DM\",\"JT_DM\"\n\"ZT01\",\"Org A\",\"91110000AAAA\",\"2023\",\"JT01\"\n"
            + "\"ZT01\",\"Org A\",\"91110000AAAA\",\"2024\",\"JT01\"\n", files.get("Org A/kj_ztjk_.csv"));
        // Org B's file splits into two lines: the header and its single row.
        assertEquals(2, files.get("Org B/kj_ztjk_.csv").split("\n").length);
    }

    @Test
    public void saveRefusesAnUnfilledRequiredFieldBeforeTheOperationPlugInReadsIt() throws Exception {
        // The first save has only the group code filled; the account-set code and year are then
        // set and the second save goes through.
        List<JSONObject> out = run("bill", "{\"org\": \"100\"}", "[{\"set\": \"jt_dm\", \"value\": 50}, {\"op\": \"save\"},"
            + "{\"set\": \"zt_dm\", \"value\": \"ZT02\"}, {\"set\": \"year\", \"value\": \"2023-01-01\"}, {\"op\": \"save\"}]");
        // Both missing required fields are reported in one error, joined by a newline.
        assertEquals("请填写“zt_dm”。\n请填写“year”。", first(out, "error").getString("error"));
        assertEquals("ZT02", first(out, "saved").getJSONObject("row").getString("zt_dm"));
    }
}
