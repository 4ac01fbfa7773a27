/*
 * Tests the group roster list and bill, its sync dialog, the scheduled sync task and the app
 * parameters by driving Runner with scripts. run builds each script with permitted orgs 100 to
 * 600, current org 100, an optional form to open, the given app parameters and actions, and data
 * from qhjt-data.json. synced queries tcvvt_group rows whose datasource is sjtb and joins them as
 * sorted org:group pairs, so tests compare what was synced regardless of insert order. One test
 * holds the DLock named syncOrgData2QHJT on a second thread while the main thread runs a sync.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Large-group roster (E1-E6) through the host stand-in, as the runner plays the host.
 */
public class QhjtTest {

    private static List<JSONObject> run(String open, String actions, String appParams) throws Exception {
        // The open key is left out when open is null, so the script opens no form, as the
        // scheduled task test needs.
        JSONObject script = JSON.parseObject("{\"permOrgs\": [100, 200, 300, 400, 500, 600], \"org\": 100,"
            + (open == null ? "" : "\"open\": " + open + ",") + "\"appParams\": " + appParams + ", \"do\": " + actions + "}");
        script.put("data", JSON.parseObject(FileUtils.readFileToString(new File("examples/qhjt-data.json"),
            StandardCharsets.UTF_8)));
        return Runner.run(script);
    }

    private static List<JSONObject> all(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> o.containsKey(kind)).collect(Collectors.toList());
    }

    /**
     * Returns the most recent event with the key, or null when none was emitted, which the
     * assertNull checks rely on.
     */
    private static JSONObject last(List<JSONObject> out, String kind) {
        List<JSONObject> found = all(out, kind);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Synced rows of the group: "org:group" of each. */
    private static String synced() {
        // Sorting makes the text independent of row order, e.g. rows for orgs 200 and 100 in group
        // 50 always join as 100:50,200:50.
        return QueryServiceHelper.query("tcvvt_group", "nsrmc,jt_mc",
            new QFilter[] {new QFilter("datasource", "=", "sjtb")}).stream()
            .map(r -> r.getLong("nsrmc") + ":" + r.getLong("jt_mc")).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void listShowsEachRowsStatusFromItsDatesAndFiltersByIt() throws Exception {
        String list = "{\"form\": \"tcvvt_group\", \"kind\": \"list\"}";
        // Two filters run in turn; the first listData event shows each row's status from its
        // dates, e.g. row 21 ended 2020-12-31 and row 22 starts 2099-01-01, so both are 0 while
        // row 20 is 1.
        List<JSONObject> out = run(list, "[{\"filter\": {\"currentstatus\": [\"1\"]}}, {\"filter\": {\"currentstatus\": [\"0\"]}}]", "{}");
        List<JSONObject> shown = all(out, "listData");
        assertEquals("[{\"id\":20,\"nsrmc.name\":\"Org C\",\"jt_mc.groupname\":\"Group 1\",\"startdate\":\"2020-01-01\","
            + "\"currentstatus\":\"1\"},{\"id\":21,\"nsrmc.name\":\"Org F\",\"jt_mc.groupname\":\"Group 1\",\"startdate\":"
            + "\"2019-01-01\",\"enddate\":\"2020-12-31\",\"currentstatus\":\"0\"},{\"id\":22,\"nsrmc.name\":\"Org F\","
            + "\"jt_mc.groupname\":\"Group 1\",\"startdate\":\"2099-01-01\",\"currentstatus\":\"0\"}]",
            JSON.toJSONString(shown.get(0).get("rows")));
        // Status 1 keeps only row 20 and status 0 keeps rows 21 and 22.
        assertEquals("[20]", JSON.toJSONString(all(out, "list").get(1).get("rows")));
        assertEquals("[21,22]", JSON.toJSONString(all(out, "list").get(2).get("rows")));

        // The whjt operation opens tcvvt_qhjt with only btnok made visible.
        out = run(list, "[{\"op\": \"whjt\"}]", "{}");
        assertEquals("tcvvt_qhjt", last(out, "opened").getString("opened"));
        assertEquals("[\"btnok\"]", JSON.toJSONString(last(out, "visible").get("keys")));
    }

    @Test
    public void pickersOfferOnlyPermittedOrgsThatAreEnabledTaxpayers() throws Exception {
        List<JSONObject> out = run("{\"form\": \"tcvvt_group\", \"kind\": \"bill\"}", "[{\"f7\": \"nsrmc\"}]", "{}");
        // Org 600 is permitted yet missing from the picker, so the picker narrows beyond the
        // user's rights.
        assertEquals("[100,200,300,400,500]", JSON.toJSONString(last(out, "f7").get("rows")));
    }

    @Test
    public void syncDialogAddsTheGroupsNewTaxOrgsOnceAndRefreshesTheList() throws Exception {
        // One sync round: open the dialog, pick group 50, confirm and close the child; it runs
        // twice to show the second round adds nothing.
        String sync = "{\"op\": \"syncdata\"}, {\"set\": \"ssjt\", \"value\": 50}, {\"op\": \"sure\"}, {\"closeChild\": {}}";
        List<JSONObject> out = run("{\"form\": \"tcvvt_group\", \"kind\": \"list\"}", "[" + sync + "," + sync + "]", "{}");
        // Only orgs 100 and 200 end up synced to group 50, each once; the dialog returns success Y
        // and the list refreshes to five rows.
        assertEquals("100:50,200:50", synced());
        assertEquals("{\"success\":\"Y\"}", JSON.toJSONString(last(out, "closed").get("returnData")));
        assertEquals(5, last(out, "list").getJSONArray("rows").size());
    }

    @Test
    public void aSyncWhileAnotherHoldsTheLockTellsTheUserToRetryAndSyncsNothing() throws Exception {
        // held tells the main thread the lock is taken; done keeps the other thread holding it
        // until the assertions have run.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            DLock lock = DLock.create("syncOrgData2QHJT");
            // held is counted down only after tryLock, so the sync below starts while this thread
            // holds syncOrgData2QHJT.
            lock.tryLock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        other.start();
        held.await();
        try {
            List<JSONObject> out = run("{\"form\": \"tcvvt_syncqhjtdata_dialog\", \"kind\": \"form\"}",
                "[{\"set\": \"ssjt\", \"value\": 50}, {\"op\": \"sure\"}]", "{}");
            // The sync shows a retry tip rather than an error and writes no synced rows.
            assertEquals("数据同步中，请稍后重试。", last(out, "tip").getString("tip"));
            assertNull(last(out, "error"));
            assertEquals("", synced());
        } finally {
            done.countDown();
            other.join();
        }
    }

    @Test
    public void scheduledTaskSyncsOrgsWhoseAppParametersSwitchSyncOnWithTheirGroupOnce() throws Exception {
        String task = "{\"task\": \"kd.taxc.tcvvt.formplugin.task.QhjtCollectTask\", \"params\": {}}";
        // Runs the task twice with sync on for org 100 and off for 200, both pointing at group 51;
        // only 100:51 is synced, and only once.
        run(null, "[" + task + "," + task + "]", "{\"tcvvt\": {\"issyncnszt\": {\"100\": true, \"200\": false},"
            + "\"jtmc\": {\"100\": {\"id\": 51}, \"200\": {\"id\": 51}}}}");
        assertEquals("100:51", synced());
    }

    @Test
    public void saveRefusesAnOverlappingPeriodAndAPhoneOfNoRegionAndSavesGoodOnes() throws Exception {
        // Fills a row for org 300 in group 50 from 2021-01-01 and saves; then switches to org 100
        // and saves once per phone number.
        String fill = "{\"set\": \"nsrmc\", \"value\": 300}, {\"set\": \"jt_mc\", \"value\": 50},"
            + "{\"set\": \"startdate\", \"value\": \"2021-01-01\"}, {\"set\": \"quoofreview\", \"value\": \"1\"}, {\"op\": \"save\"}";
        StringBuilder phones = new StringBuilder();
        for (String phone : new String[] {"12345", "13912345678", "+852-91234567", "0912345678", "+852-", "+853-66123456"}) {
            phones.append(",{\"set\": \"cellphoneno\", \"value\": \"").append(phone).append("\"}, {\"op\": \"save\"}");
        }
        List<JSONObject> out = run("{\"form\": \"tcvvt_group\", \"kind\": \"bill\"}",
            "[" + fill + ", {\"set\": \"nsrmc\", \"value\": 100}" + phones + "]", "{}");
        List<JSONObject> errors = all(out, "error");
        assertEquals("有效期内已存在相同的“纳税人名称”，请修改。", errors.get(0).getString("error"));
        assertEquals("请输入正确的手机号码 。", errors.get(1).getString("error"));
        assertEquals("请输入正确的手机号码 。", errors.get(2).getString("error"));
        // Seven saves in all: the first is refused for an overlapping period, two phone saves are
        // refused, and four succeed.
        assertEquals(3, errors.size());
        assertEquals(4, all(out, "saved").size());
        DynamicObject row = QueryServiceHelper.queryOne("tcvvt_group", "cellphoneno", new QFilter[] {new QFilter("nsrmc", "=", 100L)});
        // Org 100 keeps the last phone set, so each later save overwrote the stored number.
        assertEquals("+853-66123456", row.getString("cellphoneno"));
    }

    @Test
    public void appParametersShowAndRequireTheGroupOnlyWhileSyncIsOnAndSaveRefusesSyncWithoutOne() throws Exception {
        // Switches sync on, saves without a group, sets group 50 and saves, then switches sync
        // off.
        List<JSONObject> out = run("{\"form\": \"tcvvt_args\", \"kind\": \"bill\"}", "[{\"set\": \"issyncnszt\", \"value\": true},"
            + "{\"op\": \"save\"}, {\"set\": \"jtmc\", \"value\": 50}, {\"op\": \"save\"}, {\"set\": \"issyncnszt\", \"value\": false}]", "{}");
        // The group field's visibility and requirement follow the switch across three events:
        // false, true, false.
        assertEquals("[false,true,false]", JSON.toJSONString(all(out, "visible").stream().map(o -> o.get("visible")).toArray()));
        assertEquals("[false,true,false]", JSON.toJSONString(all(out, "mustInput").stream().map(o -> o.get("mustInput")).toArray()));
        assertEquals("请按要求填写“所属集团”。", last(out, "error").getString("error"));
        assertEquals(1, all(out, "saved").size());
        // Only the save with a group succeeds, and turning sync off clears the group, so the last
        // value event's to is null.
        assertNull(last(out, "value").get("to"));
    }
}
