/*
 * Drives the subject form of tcvvt_clique_account, as a bill and as a list, through host.Runner.
 * Each test builds a JSON script that names the orgs the user may use, the current org 100, the
 * form to open and a list of actions, and attaches the data read from examples/subject-data.json.
 * Runner.run returns the outputs in order, each a JSONObject tagged by a key such as error, saved,
 * list, tree, f7, download, deleted or service. The helpers below pick all outputs of a kind, the
 * last one, its rows as JSON text, or the text of each entry in a downloaded zip. The tests
 * compare these with expected messages, ids and CSV text.
 */
package kd.taxc.tcvvt.formplugin.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import host.Store;
import kd.taxc.tcvvt.business.impl.SubjectQueryServiceImpl;

/**
 * Subjects (B1-B6) through the host stand-in, as the runner plays the host.
 */
public class SubjectTest {

    /**
     * Builds the script by splicing the three arguments into JSON text, so each must already be
     * valid JSON: a list of org ids, an object or null for the form to open, and a list of
     * actions. The current org is fixed at 100.
     */
    private static List<JSONObject> run(String perm, String open, String actions) throws Exception {
        JSONObject script = JSON.parseObject("{\"permOrgs\": " + perm + ", \"org\": 100, \"open\": " + open
            + ", \"do\": " + actions + "}");
        // The data file is read again on every call, and its path is relative to the working
        // directory, so the tests must run from the project root.
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File("examples/subject-data.json"),
            StandardCharsets.UTF_8)));
        return Runner.run(script);
    }

    /**
     * Opens the subject list with orgs 100 and 200 both permitted.
     */
    private static List<JSONObject> list(String actions) throws Exception {
        return run("[100, 200]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"list\"}", actions);
    }

    /**
     * Keeps the outputs that hold the key, in the order they were emitted, and gives an empty list
     * when there are none.
     */
    private static List<JSONObject> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).collect(Collectors.toList());
    }

    /**
     * Gives null when no output of the kind exists, which assertNull in the first test relies on.
     * Callers that chain a getter fail with a NullPointerException instead.
     */
    private static JSONObject last(List<JSONObject> out, String kind) {
        List<JSONObject> found = all(out, kind);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * The rows of the last output of the kind as compact JSON, for example [4,5], so the
     * assertions also fix the row order.
     */
    private static String rows(List<JSONObject> out, String kind) {
        return JSON.toJSONString(last(out, kind).get("rows"));
    }

    private static Map<String, String> files(List<JSONObject> out) throws Exception {
        // A TreeMap sorts the entries by name, which keeps keySet().toString() stable, as in [Org
        // A/kj_kmjk_.csv, Org B/kj_kmjk_.csv].
        Map<String, String> files = new TreeMap<>();
        // The zip path is the value of the last download output.
        try (ZipFile zip = new ZipFile(last(out, "download").getString("download"))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Entries are decoded as GBK, so the expected CSV text is compared after that
                // decoding.
                files.put(e.getName(), IOUtils.toString(zip.getInputStream(e), Charset.forName("GBK")));
            }
        }
        return files;
    }

    @Test
    public void saveRefusesASecondSubjectWithTheSameOrgYearAndNumberAndSavesANewOneWithItsYearCode() throws Exception {
        // The first run saves number 1001 in year 2023 for org 100, which the expected duplicate
        // error shows already exists in the data.
        String fill = "{\"set\": \"year\", \"value\": \"2023-01-01\"}, {\"set\": \"number\", \"value\": \"1001\"},"
            + "{\"set\": \"name\", \"value\": \"Cash\"}, {\"op\": \"save\"}";
        String bill = "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\", \"params\": {\"org\": \"100\"}}";
        // The bill opens with org 100 in its params, so the actions never set the org.
        List<JSONObject> out = run("[100, 200]", bill, "[" + fill + "]");
        assertEquals("已存在相同的“科目”，请修改。", last(out, "error").getString("error"));
        assertNull(last(out, "saved"));

        // The replace only changes the number, since 1001 appears nowhere else in the actions. The
        // saved row then carries nd_dm 2023, taken from year 2023-01-01.
        out = run("[100, 200]", bill, "[" + fill.replace("1001", "1003") + "]");
        JSONObject row = last(out, "saved").getJSONObject("row");
        assertEquals("2023", row.getString("nd_dm"));
        assertEquals(100L, row.getLongValue("org"));
    }

    @Test
    public void saveWithoutYearOrOrgIsRefusedByTheRequiredFieldCheck() throws Exception {
        // The fill ends with the closing bracket of the action list, and the callers add the
        // opening one; it never sets a year.
        String fill = "{\"set\": \"number\", \"value\": \"1009\"}, {\"op\": \"save\"}]";
        // Org is given in the params but year is not, so the year check reports.
        List<JSONObject> out = run("[100]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\", \"params\": {\"org\": \"100\"}}", "[" + fill);
        assertEquals("请填写“year”。", last(out, "error").getString("error"));
        // Here year is set but no org is passed, so the message names org.
        out = run("[100]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\"}", "[{\"set\": \"year\", \"value\": \"2023-01-01\"}, " + fill);
        assertEquals("请填写“org”。", last(out, "error").getString("error"));
    }

    @Test
    public void aCollectedSubjectOpensLocked() throws Exception {
        // Opens stored subject 1 with no actions and expects an enable output that turns keys off,
        // save among them.
        List<JSONObject> out = run("[100]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\", \"pkId\": 1}", "[]");
        assertEquals(false, last(out, "enable").get("enable"));
        assertTrue(last(out, "enable").getJSONArray("keys").contains("save"));
    }

    @Test
    public void parentPickerAndItsTreeOfferOnlyTheSubjectsOfTheChosenOrgAndYear() throws Exception {
        // On a bill opened for org 200, picks the parent once before and once after setting the
        // year. The first try yields the year-code error; the second offers subjects 4 and 5, and
        // the tree holds the same two.
        List<JSONObject> out = run("[100, 200]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\","
            + "\"params\": {\"org\": \"200\"}}", "[{\"f7\": \"parent\"}, {\"set\": \"year\", \"value\": \"2023-01-01\"},"
            + "{\"f7\": \"parent\"}]");
        assertEquals("请填写“年度代码”。", last(out, "error").getString("error"));
        assertEquals("[4,5]", rows(out, "f7"));
        assertEquals("[4,5]", rows(out, "tree"));
    }

    @Test
    public void listRefusesASearchThatIsNotAWholeYearAndItsTreeShowsTheSearchedOrgAndYear() throws Exception {
        // A range from March 1 to the next January 1 is not a whole year, and the list still shows
        // 1, 3 and 2.
        List<JSONObject> out = list("[{\"search\": {\"org.id\": [100], \"year\": [\"2023-03-01\", \"2024-01-01\"]}}]");
        assertEquals("请选择完整的年度。", last(out, "error").getString("error"));
        assertEquals("[1,3,2]", rows(out, "list"));

        // From January 1 to the next January 1 counts as a whole year, and both tree and list
        // narrow to subjects 1 and 2.
        out = list("[{\"search\": {\"org.id\": [100], \"year\": [\"2023-01-01\", \"2024-01-01\"]}}]");
        assertEquals("[1,2]", rows(out, "tree"));
        assertEquals("[1,2]", rows(out, "list"));
    }

    @Test
    public void aSchemeSearchByOrgNameAndYearCodeFiltersTheTree() throws Exception {
        // A scheme search keys on org.name and nd_dm rather than org.id and year; Org A with 2024
        // leaves only subject 3 in the tree.
        List<JSONObject> out = list("[{\"search\": {\"org.name\": [\"Org A\"], \"nd_dm\": [\"2024\"]}, \"scheme\": true}]");
        assertEquals("[3]", rows(out, "tree"));
    }

    @Test
    public void listCsvExportWritesAFileForEachChosenOrgWithThatOrgsRows() throws Exception {
        // The filter passes org ids under org.name, and the Yes answer confirms the export prompt.
        List<JSONObject> out = list("[{\"filter\": {\"org.name\": [100, 200]}}, {\"op\": \"outportcsv\"}, {\"answer\": \"Yes\"}]");
        Map<String, String> files = files(out);
        assertEquals("[Org A/kj_kmjk_.csv, Org B/kj_kmjk_.csv]", files.keySet().toString());
        // Org B's file is a header plus its two subjects, each line ending in a newline, and an
        // empty parent code is written as an empty quoted field.
        assertEquals("\"ND_DM\",\"KM_DM\",\"KMMC\",\"KMLX\",\"KMFX\",\"FJKM_DM\"\n\"2023\",\"1001\",\"Cash B\",\"1\",\"1\",\"\"\n"
            + "\"2023\",\"2001\",\"Loans B\",\"2\",\"2\",\"\"\n", files.get("Org B/kj_kmjk_.csv"));
        // split drops the trailing empty string, so 4 counts the header and three rows.
        assertEquals(4, files.get("Org A/kj_kmjk_.csv").split("\n").length);
    }

    @Test
    public void multiOrgDialogExportsTheChosenYearForEachChosenOrg() throws Exception {
        List<JSONObject> out = list("[{\"op\": \"multiorgoutportcsv\"}, {\"set\": \"org\", \"value\": [100, 200]},"
            + "{\"set\": \"nd_dm\", \"value\": \"2024-01-01\"}, {\"set\": \"status\", \"value\": \"2\"}, {\"op\": \"exportcsv\"}]");
        Map<String, String> files = files(out);
        assertEquals("\"ND_DM\",\"KM_DM\",\"KMMC\",\"KMLX\",\"KMFX\",\"FJKM_DM\"\n\"2024\",\"1001\",\"Cash\",\"1\",\"1\",\"\"\n",
            files.get("Org A/kj_kmjk_.csv"));
        // Org B has nothing for 2024, so its file is the header line alone.
        assertEquals(1, files.get("Org B/kj_kmjk_.csv").split("\n").length);
    }

    @Test
    public void collectDeletesTheOrgsSubjectsOfTheYearAndStartsAFlowPerOrgAndTopLevelSubject() throws Exception {
        // Collect runs on the list filtered to org 100, but the dialog picks orgs 100 and 200 for
        // 2023 at level 2; closeChild then closes the dialog.
        List<JSONObject> out = list("[{\"filter\": {\"org.name\": [100]}}, {\"op\": \"collect\"},"
            + "{\"set\": \"org\", \"value\": [100, 200]}, {\"set\": \"nd_dm\", \"value\": \"2023-01-01\"},"
            + "{\"set\": \"accountlevel\", \"value\": \"2\"}, {\"op\": \"sure\"}, {\"closeChild\": {}}]");
        // Strips the spaces that List.toString adds, giving [1,2,4,5], the 2023 subjects of both
        // orgs. Subject 3 of 2024 stays in the list.
        assertEquals("[1,2,4,5]", all(out, "deleted").stream().map(o -> o.getString("id")).collect(Collectors.toList())
            .toString().replace(" ", ""));
        List<JSONObject> flows = all(out, "service");
        // Three service outputs are expected; the second starts the flow for subject 2202 of org
        // 100 in 2023 at level 2.
        assertEquals(3, flows.size());
        assertEquals("[\"KDflow_CliqueAccount(IERP-IERP)\",[{\"number\":\"2202\",\"year\":\"2023\",\"orgList\":[100],"
            + "\"accountLevel\":2}]]", flows.get(1).getString("args"));
        assertTrue(out.stream().anyMatch(o -> "操作成功，已触发后台采集任务。".equals(o.get("success"))));
        assertEquals("[3]", rows(out, "list"));
    }

    @Test
    public void importRefusesRowsOfNonAccountingOrgsAndOrgsWithoutPermissionAndFindsTheParent() throws Exception {
        // Permission covers org 100 only, while the three rows use orgs C01, B01 and A01.
        List<JSONObject> out = run("[100]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\"}",
            "[{\"import\": [{\"org\": {\"number\": \"C01\"}, \"nd_dm\": \"2023\", \"number\": \"3001\"},"
            + "{\"org\": {\"number\": \"B01\"}, \"nd_dm\": \"2023\", \"number\": \"3002\"},"
            + "{\"org\": {\"number\": \"A01\"}, \"nd_dm\": \"2023\", \"number\": \"1001.01\", \"parent\": {\"number\": \"1001\"}}]}]");
        JSONObject imported = last(out, "imported");
        // One error per refused row, in row order: C01 is not an accounting org, and the user
        // lacks add permission on B01.
        assertEquals("[\"该组织不是核算组织。\",\"当前用户无核算组织“B01”的“新增”权限，请联系管理员进行用户授权。\"]",
            JSON.toJSONString(imported.get("errors")));
        // The A01 row names parent 1001 by number, and the saved row holds its id 1.
        assertEquals(1L, last(out, "saved").getJSONObject("row").getLongValue("parent"));
    }

    @Test
    public void removingACachedSubjectMakesTheNextQueryReadTheStore() throws Exception {
        // Used only for setup; nothing is opened and no action is done.
        run("[100]", "null", "[]");
        SubjectQueryServiceImpl service = SubjectQueryServiceImpl.getInstance();
        assertEquals(2, service.querySubjects("A01", "2023").size());
        // A row seeded straight into the store does not show in the next query. Only after
        // removeCache for that number does the count reach 3.
        Store.get().seed("tcvvt_clique_account", JSON.parseObject("{\"org\": 100, \"nd_dm\": \"2023\", \"number\": \"1003\"}"));
        assertEquals(2, service.querySubjects("A01", "2023").size());
        service.removeCache("A01", "2023", "1003");
        assertEquals(3, service.querySubjects("A01", "2023").size());
    }

    @Test
    public void laterTreeLoadsShowTheSearchedOrgsAndYearNotTheFirstLoadsOrg() throws Exception {
        // Searching both orgs for 2023 loads the tree in the order 1, 4, 2, 5.
        List<JSONObject> out = list("[{\"search\": {\"org.id\": [100, 200], \"year\": [\"2023-01-01\", \"2024-01-01\"]}}]");
        assertEquals("[1,4,2,5]", rows(out, "tree"));

        // The scheme search for Org B alone gives its subjects 4 and 5, not those of org 100,
        // which the list opens with.
        out = list("[{\"search\": {\"org.name\": [\"Org B\"], \"nd_dm\": [\"2023\"]}, \"scheme\": true}]");
        assertEquals("[4,5]", rows(out, "tree"));
    }

    @Test
    public void listExportOfSelectedRowsCountsTheRowsNotTheirOrgs() throws Exception {
        List<JSONObject> out = list("[{\"filter\": {\"org.name\": [100, 200]}}, {\"select\": [1, 2]}, {\"op\": \"outportcsv\"}]");
        // Two selected rows give a prompt for 2 rows.
        assertEquals("当前操作将导出2条数据，确定是否导出？", last(out, "confirm").getString("confirm"));
    }

    @Test
    public void collectNamesTheOrgOfTheDisabledSubjectAndStopsBeforeAnyDeleteOrFlow() throws Exception {
        // Written out in full so the data can be edited before the run; no closeChild follows
        // sure.
        JSONObject script = JSON.parseObject("{\"permOrgs\": [100, 200], \"org\": 100, \"open\": {\"form\": \"tcvvt_clique_account\","
            + "\"kind\": \"list\"}, \"do\": [{\"filter\": {\"org.name\": [100]}}, {\"op\": \"collect\"}, {\"set\": \"org\", \"value\": [100, 200]},"
            + "{\"set\": \"nd_dm\", \"value\": \"2023-01-01\"}, {\"set\": \"accountlevel\", \"value\": \"2\"}, {\"op\": \"sure\"}]}");
        JSONObject data = JSON.parseObject(FileUtils.readFileToString(new File("examples/subject-data.json"), StandardCharsets.UTF_8));
        // Adds subject 6 of org 200 for 2023, a child of 5 with enable "0", and tax-org rows 81
        // and 82 for the two orgs.
        data.getJSONArray("tcvvt_clique_account").add(JSON.parseObject("{\"id\": 6, \"org\": 200, \"year\": \"2023-01-01\","
            + "\"nd_dm\": \"2023\", \"number\": \"2001.01\", \"name\": \"Old loans B\", \"parent\": 5, \"enable\": \"0\"}"));
        data.put("bastax_taxorg", JSON.parseArray("[{\"id\": 81, \"org\": 100}, {\"id\": 82, \"org\": 200}]"));
        script.put("data", data);
        List<JSONObject> out = Runner.run(script);
        // Org 100 comes first in the loop; the disabled subject is Org B's.
        assertEquals("“Org B”的科目为禁用状态，请修改。", last(out, "error").getString("error"));
        // Org 100 is checked first yet has nothing deleted, so the refusal comes before any change
        // for any chosen org.
        assertTrue(all(out, "deleted").isEmpty() && all(out, "service").isEmpty());
    }

    @Test
    public void importGoesOnPastARowWhoseOrgOrParentHasNoNumber() throws Exception {
        // Of four rows, the first and last give the org by name only, and the second gives the
        // parent by name only. The third names both by number.
        List<JSONObject> out = run("[100]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\"}",
            "[{\"import\": [{\"org\": {\"name\": \"Org A\"}, \"nd_dm\": \"2023\", \"number\": \"3001\", \"parent\": {\"number\": \"1001\"}},"
            + "{\"org\": {\"number\": \"A01\"}, \"nd_dm\": \"2023\", \"number\": \"3002\", \"parent\": {\"name\": \"Cash\"}},"
            + "{\"org\": {\"number\": \"A01\"}, \"nd_dm\": \"2023\", \"number\": \"1001.01\", \"parent\": {\"number\": \"1001\"}},"
            + "{\"org\": {\"name\": \"Org A\"}, \"nd_dm\": \"2023\", \"number\": \"3003\"}]}]");
        assertEquals(2, all(out, "importRefused").size());
        // The third row is saved under parent 1.
        assertEquals(1L, last(out, "saved").getJSONObject("row").getLongValue("parent"));
        assertEquals("[\"该组织不是核算组织。\"]", JSON.toJSONString(last(out, "imported").get("errors")));
    }

    @Test
    public void importOfMoreThan500RowsChecksTheRowsThatFollowARemovedOne() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Builds 501 rows, i from 0 to 500. i % 500 is 0 for i = 0 and i = 500, so the first and
        // last rows use C01, and the 499 rows between use A01 with numbers 5001 to 5499.
        for (int i = 0; i <= 500; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"org\": {\"number\": \"").append(i % 500 == 0 ? "C01" : "A01")
                .append("\"}, \"nd_dm\": \"2023\", \"number\": \"").append(5000 + i).append("\"}");
        }
        List<JSONObject> out = run("[100]", "{\"form\": \"tcvvt_clique_account\", \"kind\": \"bill\"}", "[{\"import\": [" + rows + "]}]");
        // Both C01 rows are refused, including the last one, which lies past the 500th row.
        assertEquals("[\"该组织不是核算组织。\",\"该组织不是核算组织。\"]", JSON.toJSONString(last(out, "imported").get("errors")));
        // The 501 rows less the two refused ones.
        assertEquals(499, last(out, "imported").getJSONArray("imported").size());
    }
}
