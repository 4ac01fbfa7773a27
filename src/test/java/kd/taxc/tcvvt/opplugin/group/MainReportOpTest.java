/*
 * Runs the declaration example scripts through host.Runner. It checks both the outputs and,
 * through QueryServiceHelper, the rows left in the store afterwards. The helpers read a script
 * file, list the values of one output kind, list a field of each saved row, and list every id of
 * an entity. Each returns List.toString text, so the tests compare whole lists in order. The ops
 * script is shared by two tests, and the import script is reused with one org's zero-declare
 * setting removed.
 */
package kd.taxc.tcvvt.opplugin.group;

import static org.junit.Assert.assertEquals;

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
 * The declaration list operations and licence gates (J1-J4) through the host stand-in, each by its
 * example script (data in examples/mainreport-data.json): the declaration list's delete and status
 * operations, the import list's licence check and the licence form.
 */
public class MainReportOpTest {

    private static List<JSONObject> run(String script) throws Exception {
        return Runner.run(JSON.parseObject(FileUtils.readFileToString(new File(script), StandardCharsets.UTF_8)));
    }

    /**
     * Takes each output of the kind by getString, joined as List.toString, or [] when there is
     * none.
     */
    private static String all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).map(o -> o.getString(kind))
            .collect(Collectors.toList()).toString();
    }

    /** A field of the saved declarations, in the order they were saved. */
    private static String saved(List<JSONObject> out, String field) {
        return out.stream().filter(o -> o.containsKey("saved")).map(o -> o.getJSONObject("row").getString(field))
            .collect(Collectors.toList()).toString();
    }

    /**
     * An empty filter array selects every row, so this shows what is left in the entity after the
     * run.
     */
    private static String ids(String entity) {
        return QueryServiceHelper.query(entity, "id", new QFilter[0]).stream().map(r -> r.getString("id"))
            .collect(Collectors.toList()).toString();
    }

    @Test
    public void deletingTwoDeclarationsRemovesTheirPeriodsRowsOnly() throws Exception {
        List<JSONObject> out = run("examples/mainreport-delete.json");
        // Each related table keeps only its row ending in 3, so the rows of the two deleted
        // declarations are gone.
        assertEquals("[43]", ids("tcvvt_message"));
        assertEquals("[53]", ids("tcvvt_main_account"));
        assertEquals("[63]", ids("tcvvt_main_detail"));
        assertEquals("[73]", ids("tcvvt_main_adjust"));
        assertEquals("[83]", ids("tcvvt_main_adjust_tp"));
        assertEquals("[93]", ids("tcvvt_finance_init_record"));
        // The declaration without an org is refused and stays.
        assertEquals("[FIN-NO-ORG：删除申报数据失败。]", all(out, "error"));
        assertEquals("[3, 11, 12, 13, 14, 15, 16, 17]", ids("tcvat_nsrxx"));
        // One mq output per deleted declaration, carrying its sbbid, 1 or 2.
        assertEquals("[1, 2]", out.stream().filter(o -> o.containsKey("mq")).map(o -> o.getString("sbbid"))
            .collect(Collectors.toList()).toString());
    }

    @Test
    public void statusOperationsRefuseTheWrongStatusAndMoveTheRightOne() throws Exception {
        List<JSONObject> out = run("examples/mainreport-ops.json");
        // The January and February 2024 period suffixes that the refusals end with.
        String period = " 一般企业_已执行 2024年01月01日-2024年01月31日，不符合条件。";
        String period2 = " 一般企业_已执行 2024年02月01日-2024年02月29日，不符合条件。";
        assertEquals("[数据已审核，请先取消审核：Org A" + period2 + ", 数据未提交，无法撤销提交：Org B" + period
            + ", 仅提交数据可审核：Org B" + period + ", Org B 2024年02月01日-2024年02月29日属期报表 “申报成功。”，不能反审核。"
            + ", 已审核的数据才能确认申报：Org B" + period + ", 申报方式为手工申报才能取消申报： Org B" + period2 + "]",
            all(out, "error"));
        // 11 is submitted, unsubmitted, submitted, audited and unaudited; 12 is applied and cancelled.
        assertEquals("[11, 11, 11, 11, 11, 12, 12]", saved(out, "id"));
        // The bill status and declare status of each save, in the same order as the ids above.
        assertEquals("[B, A, B, C, A, C, C]", saved(out, "billstatus"));
        assertEquals("[editing, editing, editing, editing, editing, declared, editing]", saved(out, "declarestatus"));
        // One sync service call is expected in the whole run.
        assertEquals("[taxc/tccit/MbksTaxbookSyncService.syncData]", all(out, "service"));
    }

    @Test
    public void aRefusalOfTheDeclarationServiceShowsItsFirstError() throws Exception {
        List<JSONObject> out = run("examples/mainreport-ops.json");
        // The last output is the message from the declaration service refusing declaration 15.
        assertEquals("Operation submit cannot run on declaration 15 in status .",
            out.get(out.size() - 1).getString("message"));
    }

    @Test
    public void theImportListRefusesAnOrgWithoutLicenceAndPassesAZeroDeclareOrg() throws Exception {
        List<JSONObject> out = run("examples/mainreport-import.json");
        // One org is refused for lack of a licence, and only declaration 11 is saved.
        assertEquals("[该组织未激活税务云专业许可。]", all(out, "error"));
        assertEquals("[11]", saved(out, "id"));
    }

    @Test
    public void theLicenceFormDoesNotOpen() throws Exception {
        List<JSONObject> out = run("examples/mainreport-licence.json");
        // Opening tcvvt_import_report is refused, and no opened output follows.
        assertEquals("[tcvvt_import_report]", all(out, "openRefused"));
        assertEquals("[]", all(out, "opened"));
    }

    @Test
    public void theImportListRefusesAnOrgWithNoZeroDeclareSetting() throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/mainreport-import.json"),
            StandardCharsets.UTF_8));
        // Org 200 (declaration 13) has no zero-declare setting at all.
        script.getJSONObject("appParams").getJSONObject("tcvvt").getJSONObject("zerodeclare").remove("200");
        // The outcome matches the unedited script: the org with no setting gets the same licence
        // refusal.
        List<JSONObject> out = Runner.run(script);
        assertEquals("[该组织未激活税务云专业许可。]", all(out, "error"));
        assertEquals("[11]", saved(out, "id"));
    }
}
