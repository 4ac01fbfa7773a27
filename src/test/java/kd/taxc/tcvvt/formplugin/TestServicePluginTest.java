/*
 * Drives the test-service form through the script in examples/test-service.json and checks the
 * bdtaxr_taxbureau_sbb records it leaves for org 100. A second test runs the same script without
 * its fifth step and expects an error with nothing saved.
 */
package kd.taxc.tcvvt.formplugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The test data generator (K5): the bureau declaration record of the org, template type and period
 * is replaced by one whose cells are the template's keys, numbered on from the amount.
 */
public class TestServicePluginTest {

    @Test
    public void generateReplacesTheBureauRecordWithTheTemplatesKeysAndTheAmount() throws Exception {
        Runner.run(JSON.parseObject(FileUtils.readFileToString(new File("examples/test-service.json"), StandardCharsets.UTF_8)));
        // Sorting by skssqq makes index 0 the earlier period and index 1 the later one.
        List<DynamicObject> rows = QueryServiceHelper.query("bdtaxr_taxbureau_sbb", "id,skssqq,billstatus,declaredata_tag",
            new QFilter[] {new QFilter("org", "=", 100L)}, "skssqq");
        assertEquals(2, rows.size());
        assertEquals(72L, rows.get(0).getLong("id"));
        assertEquals("C", rows.get(1).getString("billstatus"));
        // Parsing into a TreeMap sorts the tag keys, so the key list can be compared as text.
        TreeMap<String, String> tag = JSON.parseObject(rows.get(1).getString("declaredata_tag"), TreeMap.class);
        assertEquals("[tcvat_nsrxx#1#id, tcvvt_lrb#1#bqje, tcvvt_zcfzb#1#ncye, tcvvt_zcfzb#10#qmye, tcvvt_zcfzb#2#qmye]",
            tag.keySet().toString());
        // Removing the id cell checks its value and leaves only the numbered cells, whose values
        // are then compared as a sorted set.
        assertEquals("1246472639740903424", tag.remove("tcvat_nsrxx#1#id"));
        assertEquals("[101, 102, 103, 104]", new java.util.TreeSet<>(tag.values()).toString());
    }

    @Test
    public void generateWithoutAnOrgShowsTheErrorAndWritesNothing() throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/test-service.json"), StandardCharsets.UTF_8));
        // Drops the fifth step from the script's do list before running it.
        script.getJSONArray("do").remove(4);
        List<JSONObject> out = Runner.run(script);
        // Exactly one output entry may carry an error for the tcvvt_test_service form.
        assertEquals(1, out.stream().filter(o -> o.containsKey("error") && "tcvvt_test_service".equals(o.getString("form"))).count());
        // No output entry may report a save or a delete.
        assertEquals(0, out.stream().filter(o -> o.containsKey("saved") || o.containsKey("deleted")).count());
    }
}
